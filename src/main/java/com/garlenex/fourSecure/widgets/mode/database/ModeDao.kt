package com.garlenex.fourSecure.widgets.mode.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * The panel and area each mode widget shows (table_mode_entity), implemented by ModeDao_Impl.
 */
@Dao
interface ModeDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(modeEntity: ModeEntity)

    @Query("SELECT * FROM table_mode_entity WHERE widgetId LIKE :widgetId")
    fun findByWidgetId(widgetId: Int): ModeEntity?

    @Query("DELETE FROM table_mode_entity WHERE widgetId LIKE :widgetId")
    fun delete(widgetId: Int)
}
