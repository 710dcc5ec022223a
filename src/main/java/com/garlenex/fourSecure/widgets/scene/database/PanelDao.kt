/*
 * Declares the queries on table_panel_entity that Room implements for the scene widgets. insert
 * replaces a conflicting row, rows are removed by entity or by widgetId, and findByWidgetId
 * returns the matching row or null.
 */
package com.garlenex.fourSecure.widgets.scene.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * The panel each scene widget belongs to (table_panel_entity), implemented by PanelDao_Impl.
 */
@Dao
interface PanelDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(panelEntity: PanelEntity)

    @Delete
    fun delete(panelEntity: PanelEntity)

    @Query("DELETE FROM table_panel_entity WHERE widgetId LIKE :widgetId")
    fun delete(widgetId: Int)

    @Query("SELECT * FROM table_panel_entity")
    fun getAll(): List<PanelEntity>

    @Query("SELECT * FROM table_panel_entity WHERE widgetId LIKE :widgetId")
    fun findByWidgetId(widgetId: Int): PanelEntity?
}
