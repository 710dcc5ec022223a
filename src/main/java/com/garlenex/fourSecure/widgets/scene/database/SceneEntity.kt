/*
 * Immutable record linking a widget id and panel to one numbered, typed scene.
 */
package com.garlenex.fourSecure.widgets.scene.database

data class SceneEntity(val widgetId  : Int, val panelMac: String, val panelName : String, val sceneName : String, val sceneNumber:Int, val sceneType: String)
