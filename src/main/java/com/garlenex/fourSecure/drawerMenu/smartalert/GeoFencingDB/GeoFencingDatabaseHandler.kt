/*
 * Keeps one geofence row per user in a local SQLite table. addGeofencing writes a GeoFencingData
 * with replace-on-conflict, and getGeoDatasByUserId reads it back by user id through the fixed
 * projection. Because user_id is the primary key, a second write for the same user overwrites the
 * first rather than adding a duplicate.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingDB

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLite store of the phone-side geofence settings, one row per user.
 */
class GeoFencingDatabaseHandler(context: Context?) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Column order fixes the cursor indices read in getGeoDatasByUserId.
     */
    private val projections = arrayOf(
        KEY_USER_ID, KEY_PANEL_MAC, KEY_USER_NAME,
        KEY_LAT, KEY_LONG, KEY_RADIUS,
        KEY_ENABLE, KEY_METHOD, KEY_STATUS)

    /**
     * Runs only when the database has no schema yet; the user_id primary key limits the table to
     * one row per user.
     */
    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        val GEOFENCING_TABLE = "CREATE TABLE " + TABLE_GEOFENCING + "(" +
            KEY_USER_ID + " TEXT PRIMARY KEY," + KEY_PANEL_MAC + " TEXT," + KEY_USER_NAME + " TEXT," +
            KEY_LAT + " REAL," + KEY_LONG + " REAL," + KEY_RADIUS + " REAL," +
            KEY_ENABLE + " INTEGER," + KEY_METHOD + " INTEGER," + KEY_STATUS + " INTEGER)"

        sqLiteDatabase.execSQL(GEOFENCING_TABLE)
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change drops the table, so every stored geofence is lost and the table
        // starts empty.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS $TABLE_GEOFENCING")
        onCreate(sqLiteDatabase)
    }

    /**
     * Stores the record, replacing any earlier record of the same user.
     */
    fun addGeofencing(data: GeoFencingData) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_USER_ID, data.userId)
        values.put(KEY_PANEL_MAC, data.panelMac)
        values.put(KEY_USER_NAME, data.userName)
        values.put(KEY_LAT, data.lat)
        values.put(KEY_LONG, data.long)
        values.put(KEY_RADIUS, data.radius)
        // The enable flag is stored as the int that GeoFencingData holds (1 on, 0 off).
        values.put(KEY_ENABLE, data.isEnable())
        values.put(KEY_METHOD, data.method)
        values.put(KEY_STATUS, data.status)

        // With CONFLICT_REPLACE, an existing row with the same user_id is deleted and this one is
        // inserted; the returned row id is not checked.
        db.insertWithOnConflict(TABLE_GEOFENCING, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        // The connection is closed after every write; the next call to writableDatabase opens it
        // again.
        db.close()
    }

    /**
     * Returns the user's record, or null when none is stored.
     */
    fun getGeoDatasByUserId(userId: String): GeoFencingData? {
        val db = this.readableDatabase

        var geoData: GeoFencingData? = null
        // The user id is bound as a selection argument rather than built into the SQL text.
        val cursor = db.query(TABLE_GEOFENCING, projections, "$KEY_USER_ID=?",
            arrayOf(userId), null, null, null, null)

        // moveToFirst is false when no row matches, which leaves geoData null; the primary key
        // means at most one row can match.
        if (cursor.moveToFirst()) {
            geoData = GeoFencingData(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                cursor.getFloat(3), cursor.getFloat(4), cursor.getFloat(5),
                cursor.getInt(6), cursor.getInt(7), cursor.getInt(8))
        }
        cursor.close()

        return geoData
    }

    companion object {
        /**
         * Raising this value makes onUpgrade run, which discards the stored rows.
         */
        private const val DATABASE_VERSION = 1
        private const val DATABASE_NAME = "geofencing_db"
        private const val TABLE_GEOFENCING = "geofencing"

        private const val KEY_USER_ID = "user_id"
        private const val KEY_PANEL_MAC = "panel_mac"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_LAT = "lat"
        private const val KEY_LONG = "long"
        private const val KEY_RADIUS = "radius"
        private const val KEY_ENABLE = "enable"
        private const val KEY_METHOD = "method"
        private const val KEY_STATUS = "status"
    }
}
