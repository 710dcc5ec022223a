/*
 * Declares the storage contract for widget settings: the remembered login, one mode entry per
 * widget id, and a panel MAC with a scene list per widget id. Default empty strings let callers
 * save a configuration with only the widget id, but scenes must still be passed.
 */
package com.garlenex.fourSecure.widgets

import com.garlenex.fourSecure.models.User
import com.garlenex.fourSecure.models.widgets.Scene
import com.garlenex.fourSecure.widgets.mode.database.ModeEntity
import com.garlenex.fourSecure.widgets.scene.database.SceneEntity

interface WidgetDataInterface {
  fun isUserRemembered(): Boolean
  fun getLastLoginUser(): User
  fun saveModeConfig(widgetId : Int, panelMac : String = "", panelName : String = "", area : String = "")
  fun getModeConfig(widgetId : Int) : ModeEntity?
  fun deleteModeConfig(widgetId: Int)
  fun getPanelMac(widgetId: Int): String
  fun saveSceneConfig(widgetId : Int, panelMac: String = "", panelName: String = "", scenes : List<Scene>)
  fun getSceneConfig(widgetId : Int, panelMac : String) : List<SceneEntity>
  fun deleteSceneConfig(widgetId: Int)
}
