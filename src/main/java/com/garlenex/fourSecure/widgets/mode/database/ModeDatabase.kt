package com.garlenex.fourSecure.widgets.mode.database

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Room database of the mode widgets (file widget_mode_data.db). Its implementation is
 * ModeDatabase_Impl, which Room.databaseBuilder finds by name.
 */
@Database(entities = [ModeEntity::class], version = 1)
abstract class ModeDatabase : RoomDatabase() {
    abstract fun modeDao(): ModeDao
}
