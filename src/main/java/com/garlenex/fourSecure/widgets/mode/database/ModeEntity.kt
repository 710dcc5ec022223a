/*
 * Plain data record pairing a widget id with a panel's MAC, name and area.
 */
package com.garlenex.fourSecure.widgets.mode.database

data class ModeEntity(
    val widgetId: Int,
    val panelMac: String,
    val panelName: String,
    val area: String
)
