/*
 * Mutable holder for geofence settings: string enable flags and scene lists for enter and exit,
 * plus an exit arm-alert flag.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

data class GeofenceSettingData(var enterEnable: String,
                               var enterScenes: ArrayList<String>,
                               var exitEnable: String, var exitScenes: ArrayList<String>,
                               var exitArmAlertEnable: String)
