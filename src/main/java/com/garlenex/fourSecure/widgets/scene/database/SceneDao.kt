/*
 * Declares the scene widget queries on table_scene_entity. Both insert forms replace any row that
 * conflicts on the key, deletes go by entity or by widgetId, and reads return either every row or
 * the rows stored for one widget and panel.
 */
package com.garlenex.fourSecure.widgets.scene.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Scenes saved for each scene widget (table_scene_entity), implemented by SceneDao_Impl.
 */
@Dao
interface SceneDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg sceneEntity: SceneEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(sceneEntity: List<SceneEntity>)

    @Delete
    fun delete(sceneEntity: SceneEntity)

    @Query("DELETE FROM table_scene_entity WHERE widgetId LIKE :widgetId")
    fun delete(widgetId: Int)

    @Query("SELECT * FROM table_scene_entity")
    fun getAll(): List<SceneEntity>

    @Query("SELECT * FROM table_scene_entity WHERE widgetId LIKE :widgetId AND panel_mac LIKE :panelMac")
    fun findByWidgetIdAndPanelMac(widgetId: Int, panelMac: String): List<SceneEntity>
}
