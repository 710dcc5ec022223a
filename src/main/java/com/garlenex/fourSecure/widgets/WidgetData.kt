/*
 * Stores settings keyed by widget id and reads the remembered login. Mode settings live in one
 * Room database, and scene settings live in another, split into a panel row and scene rows per
 * widget id. Both databases are built lazily on first use and allow main-thread queries, so every
 * method here runs synchronously on the calling thread. The application instance must exist before
 * this object is first touched, because its context is captured at initialisation.
 */
package com.garlenex.fourSecure.widgets

import android.util.Log
import androidx.room.Room
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper
import com.garlenex.fourSecure.helpers.decryptedWithAES128
import com.garlenex.fourSecure.models.User
import com.garlenex.fourSecure.models.widgets.Scene
import com.garlenex.fourSecure.widgets.mode.database.ModeDatabase
import com.garlenex.fourSecure.widgets.mode.database.ModeEntity
import com.garlenex.fourSecure.widgets.scene.database.PanelEntity
import com.garlenex.fourSecure.widgets.scene.database.SceneDatabase
import com.garlenex.fourSecure.widgets.scene.database.SceneEntity
import com.google.gson.Gson

object WidgetData:WidgetDataInterface {

  private val TAG = WidgetData.javaClass.simpleName
  private val context = MyApplication.instance.applicationContext
  private val modeDB : ModeDatabase by lazy {
    Room.databaseBuilder(context, ModeDatabase::class.java, "widget_mode_data.db")
        .allowMainThreadQueries()
        .build()
  }

  private val sceneDB : SceneDatabase by lazy {
    Room.databaseBuilder(context, SceneDatabase::class.java, "widget_scene_data.db")
        .allowMainThreadQueries()
        .build()
  }
  var authToken: String = ""

  override fun isUserRemembered(): Boolean {
    return SharedPreferencesHelper(context).getIsUserRemembered(false)
  }

  override fun getLastLoginUser(): User {
    // The stored credential map is decrypted to JSON that maps user names to passwords; a null
    // decryption result becomes an empty string.
    val credentialMap = SharedPreferencesHelper(context).getCredentialMap("").decryptedWithAES128() ?: ""
    val credentialMapString = credentialMap
    @Suppress("UNCHECKED_CAST")
    var credentialMapHashMap = Gson().fromJson(credentialMapString, HashMap::class.java) as HashMap<String, String>?
    if (credentialMapHashMap !is HashMap<*, *>)
      credentialMapHashMap = null

    // A null parse result is replaced by an empty map, so the lookup below always has a map to
    // query.
    if (credentialMapHashMap == null)
      credentialMapHashMap = HashMap()

    val lastLoginUser = SharedPreferencesHelper(context).getLastLoginUserName("").decryptedWithAES128() ?: ""
    // A password is returned only when remembering is on and the map holds the last login name.
    // Otherwise both fields are blank; for example, a remembered user whose name is missing from
    // the map still gives User("", "").
    return if (isUserRemembered() && credentialMapHashMap!!.containsKey(lastLoginUser)) {
      val password = credentialMapHashMap!![lastLoginUser] ?: ""
      User(lastLoginUser, password)
    } else
      User("", "")
  }

  override fun saveModeConfig(widgetId : Int, panelMac : String, panelName : String, area : String) {
    val modeEntity = ModeEntity(widgetId, panelMac, panelName, area)
    val modeDao = modeDB.modeDao()
    modeDao.insert(modeEntity)
    // The log line reads the row back, which costs one extra query on each save.
    Log.d(TAG, "[Widget] Save mode config, entity = ${modeDao.findByWidgetId(widgetId)}")
  }

  override fun getModeConfig(widgetId : Int) : ModeEntity? {
    var modeEntity = modeDB.modeDao().findByWidgetId(widgetId)
    if (modeEntity != null)
      // Returns a new entity with the same four fields, so callers never hold the object the DAO
      // returned; a missing row stays null.
      modeEntity = ModeEntity(modeEntity.widgetId, modeEntity.panelMac, modeEntity.panelName, modeEntity.area)
    Log.d(TAG, "[Widget] Get mode config, entity = $modeEntity")
    return modeEntity
  }

  override fun deleteModeConfig(widgetId: Int) {
    modeDB.modeDao().delete(widgetId)
    Log.d(TAG, "[Widget] Delete mode config, widgetId = $widgetId")
  }

  override fun getPanelMac(widgetId: Int): String {
    val panelEntity : PanelEntity ?= sceneDB.panelDao().findByWidgetId(widgetId)
    // Gives an empty string when no panel row exists for the widget.
    return panelEntity?.panelMac ?: ""
  }

  override fun saveSceneConfig(widgetId : Int, panelMac : String, panelName: String, scenes : List<Scene>) {
    val temp = mutableListOf<SceneEntity>()
    scenes.forEach {
      temp.add(SceneEntity(widgetId, panelMac, panelName, it.name, it.sceneNumber.toInt(), it.sceneType))
    }
    // Delete runs before insert for both the panel row and the scene rows, so a save replaces what
    // was stored for the widget instead of adding to it.
    sceneDB.panelDao().apply {
      delete(widgetId)
      insert(PanelEntity(widgetId, panelMac))
    }

    val sceneDao = sceneDB.sceneDao()
    sceneDao.delete(widgetId)
    sceneDao.insert(*temp.toTypedArray())
    Log.d(TAG, "[Widget] Save scene config, entities = \n${sceneDao.findByWidgetIdAndPanelMac(widgetId, panelMac).joinToString("\n")}")
  }

  override fun getSceneConfig(widgetId : Int, panelMac: String) : List<SceneEntity> {
    val sceneEntities = sceneDB.sceneDao().findByWidgetIdAndPanelMac(widgetId, panelMac).toMutableList()
    val temp = mutableListOf<SceneEntity>()
    sceneEntities.forEach {
      temp.add(SceneEntity(it.widgetId, it.panelMac, it.panelName, it.sceneName, it.sceneNumber, it.sceneType))
    }

    // The copies replace the queried entities in place, and toList hands back a separate read-only
    // snapshot.
    sceneEntities.run {
      clear()
      addAll(temp)
    }
    Log.d(TAG, "[Widget] Get scene config, entities = \n${sceneEntities.joinToString("\n")}")
    return sceneEntities.toList()
  }

  override fun deleteSceneConfig(widgetId: Int) {
    sceneDB.apply {
      // Both tables are cleared for the widget, so a later getPanelMac for it returns an empty
      // string.
      panelDao().delete(widgetId)
      sceneDao().delete(widgetId)
    }
    Log.d(TAG, "[Widget] Delete scene config, widgetId = $widgetId")
  }

}
