package com.garlenex.fourSecure.widgets.scene.database

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Room database of the scene widgets (file widget_scene_data.db). Its implementation is
 * SceneDatabase_Impl, which Room.databaseBuilder finds by name.
 */
@Database(entities = [PanelEntity::class, SceneEntity::class], version = 1)
abstract class SceneDatabase : RoomDatabase() {
    abstract fun sceneDao(): SceneDao
    abstract fun panelDao(): PanelDao
}
