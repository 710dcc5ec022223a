/*
 * Keeps device bindings in a local SQLite table. Each row ties a panel MAC, a user id and a device
 * MAC to the device's name, device id, low-battery value, model, manufacturer and firmware
 * version. addBind removes any existing row for the same panel and device MAC before inserting,
 * and updateBind rewrites a row in place. Every reader builds BRPDBindData from columns 1 to 9 of
 * the shared projection, so the projection order and the constructor's argument order must stay in
 * step. The table is created on first open and is dropped and recreated whenever the schema
 * version changes.
 */
package com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class BRPDDatabaseHandler(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Index 0 is the row id, which no reader uses. Every reader fetches columns by position
     * (getString(1) through getString(9)), so inserting or reordering names here shifts every
     * field passed to BRPDBindData.
     */
    private val projections = arrayOf(
        KEY_ID, KEY_PANEL_MAC,
        KEY_USER_ID, KEY_MAC, KEY_NAME,
        KEY_DEVICE_ID, KEY_LOW_BATTERY, KEY_MODEL,
        KEY_MANUFACTURER, KEY_FIRMWARE_VERSION)

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        // The id column is an INTEGER PRIMARY KEY that is never supplied on insert, so SQLite
        // assigns it. There is no uniqueness constraint on panel_mac, user_id or mac, so only the
        // delete in addBind keeps duplicates out.
        val BIND_TABLE = "CREATE TABLE " + TABLE_BINDS + "(" + KEY_ID + " INTEGER PRIMARY KEY," +
            KEY_PANEL_MAC + " TEXT," + KEY_USER_ID + " TEXT," +
            KEY_MAC + " TEXT," + KEY_NAME + " TEXT," +
            KEY_DEVICE_ID + " TEXT," + KEY_LOW_BATTERY + " INTEGER," +
            KEY_MODEL + " TEXT," + KEY_MANUFACTURER + " TEXT," + KEY_FIRMWARE_VERSION + " TEXT)"

        sqLiteDatabase.execSQL(BIND_TABLE)
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Stored bindings are not migrated: moving from version 2 to 3, for example, leaves an
        // empty table.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS $TABLE_BINDS")
        onCreate(sqLiteDatabase)
    }

    fun addBind(bind_data: BRPDBindData) { //binding new device
        // The delete matches only panel MAC and device MAC, not user id. Binding a device
        // therefore replaces any other user's binding of that device on the same panel. As long as
        // every insert goes through here, each panel/device pair has at most one row.
        deleteAllBindByMac(bind_data.panelMac, bind_data.mac) // delete existing before insert new binding data

        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_PANEL_MAC, bind_data.panelMac)
        values.put(KEY_USER_ID, bind_data.user_id)
        values.put(KEY_MAC, bind_data.mac) // Device Mac
        values.put(KEY_NAME, bind_data.name) // Device Name
        values.put(KEY_DEVICE_ID, bind_data.device_id)
        values.put(KEY_LOW_BATTERY, bind_data.lowB)
        values.put(KEY_MODEL, bind_data.model)
        values.put(KEY_MANUFACTURER, bind_data.manufacturer)
        values.put(KEY_FIRMWARE_VERSION, bind_data.firmwareVersion)

        db.insert(TABLE_BINDS, null, values)
        // Later calls to readableDatabase or writableDatabase open the connection again.
        db.close() // Closing database connection
    }

    fun getBindDatas(panelMac: String, user_id: String): ArrayList<BRPDBindData> {
        val binds = ArrayList<BRPDBindData>()

        val db = this.readableDatabase

        val cursor = db.query(TABLE_BINDS, projections, KEY_PANEL_MAC + "=? AND " + KEY_USER_ID + "=?",
            arrayOf(panelMac, user_id), null, null, null, null)

        // When nothing matches, the list comes back empty rather than null.
        if (cursor.count > 0) {
            cursor.moveToFirst()
            do {
                // Column 6 (low_battery) is stored as INTEGER and is read with getInt. All other
                // columns are read as strings.
                val bindData = BRPDBindData(cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5),
                    cursor.getInt(6), cursor.getString(7), cursor.getString(8), cursor.getString(9))
                binds.add(bindData)
            } while (cursor.moveToNext())
        }

        cursor.close()
        return binds
    }

    fun getBindByMac(panelMac: String, user_id: String, mac: String): BRPDBindData? { //search binding by device mac

        val db = this.readableDatabase

        var bindData: BRPDBindData? = null
        val cursor = db.query(TABLE_BINDS, projections ,
            KEY_PANEL_MAC + "=? AND " + KEY_USER_ID + "=? AND " + KEY_MAC + "=?",
            arrayOf(panelMac, user_id, mac), null, null, null, null)

        // A result is built only when exactly one row matches. Zero rows, or duplicate rows
        // inserted without addBind, both return null.
        if (cursor.count == 1) {
            cursor.moveToFirst()
            bindData = BRPDBindData(cursor.getString(1), cursor.getString(2),
                cursor.getString(3), cursor.getString(4), cursor.getString(5),
                cursor.getInt(6), cursor.getString(7), cursor.getString(8), cursor.getString(9))
        }

        cursor.close()
        return bindData
    }

    fun getBindByUserID(panelMac: String, user_id: String): BRPDBindData? { //search binding by user id

        val db = this.readableDatabase

        var bindData: BRPDBindData? = null

        val cursor = db.query(TABLE_BINDS, projections,
            KEY_PANEL_MAC + "=? AND " + KEY_USER_ID + "=?",
            arrayOf(panelMac, user_id), null, null, null, null)

        // This uses the same filter as getBindDatas. If a user has two devices bound on one panel,
        // the count is 2 and the method returns null.
        if (cursor.count == 1) {
            cursor.moveToFirst()
            bindData = BRPDBindData(cursor.getString(1), cursor.getString(2),
                cursor.getString(3), cursor.getString(4), cursor.getString(5),
                cursor.getInt(6), cursor.getString(7), cursor.getString(8), cursor.getString(9))
        }

        cursor.close()
        return bindData
    }

    /**
     * This is true only when getBindByDeviceID finds exactly one row, so two rows sharing the
     * device id also give false.
     */
    fun isBindwithDeviceID(panelMac: String, user_id: String, device_id: String): Boolean {
        var ret_val = false

        val bindData = getBindByDeviceID(panelMac, user_id, device_id)

        if (bindData != null)
            ret_val = true

        return ret_val
    }

    fun getBindByDeviceID(panelMac: String, user_id: String, device_id: String): BRPDBindData? { //search binding by device id

        val db = this.readableDatabase

        var bindData: BRPDBindData? = null

        val cursor = db.query(TABLE_BINDS, projections,
        KEY_PANEL_MAC + "=? AND " + KEY_USER_ID + "=? AND " + KEY_DEVICE_ID + "=?",
            arrayOf(panelMac, user_id, device_id), null, null, null, null)

        if (cursor.count == 1) {
            cursor.moveToFirst()
            bindData = BRPDBindData(cursor.getString(1), cursor.getString(2),
                cursor.getString(3), cursor.getString(4), cursor.getString(5),
                cursor.getInt(6), cursor.getString(7), cursor.getString(8), cursor.getString(9))
        }

        cursor.close()
        return bindData
    }

    /**
     * There is no user filter here. Because addBind keeps at most one row per panel and device
     * MAC, a single match is the normal case.
     */
    fun getBindByDeviceMac(panelMac: String, device_mac: String): BRPDBindData? { //search binding by device mac

        val db = this.readableDatabase

        var bindData: BRPDBindData? = null

        val cursor = db.query(TABLE_BINDS, projections,
            "$KEY_PANEL_MAC=? AND $KEY_MAC=?", arrayOf(panelMac, device_mac), null, null, null, null)

        if (cursor.count == 1) {
            cursor.moveToFirst()
            bindData = BRPDBindData(cursor.getString(1), cursor.getString(2),
                cursor.getString(3), cursor.getString(4), cursor.getString(5),
                cursor.getInt(6), cursor.getString(7), cursor.getString(8), cursor.getString(9))
        }

        cursor.close()
        return bindData
    }

    /**
     * This searches across all panels. If the same user has the device bound on two panels, the
     * count is 2 and null comes back, even though a panel MAC was asked for.
     */
    fun getPanelMacByBindDevice(user_id: String, device_mac: String): BRPDBindData? { //search binding by user id and device mac

        val db = this.readableDatabase

        var bindData: BRPDBindData? = null

        val cursor = db.query(TABLE_BINDS, projections,
        KEY_USER_ID + "=? AND " + KEY_MAC + "=?",
        arrayOf(user_id, device_mac), null, null, null, null)

        if (cursor.count == 1) {
            cursor.moveToFirst()
            bindData = BRPDBindData(cursor.getString(1), cursor.getString(2),
                cursor.getString(3), cursor.getString(4), cursor.getString(5),
                cursor.getInt(6), cursor.getString(7), cursor.getString(8), cursor.getString(9))
        }

        cursor.close()
        return bindData
    }

    fun updateBind(bind_data: BRPDBindData): Int {
        val db = this.writableDatabase

        val values = ContentValues()
        values.put(KEY_PANEL_MAC, bind_data.panelMac)
        values.put(KEY_USER_ID, bind_data.user_id)
        values.put(KEY_MAC, bind_data.mac) // Device Mac
        values.put(KEY_NAME, bind_data.name) // Device Name
        values.put(KEY_DEVICE_ID, bind_data.device_id)
        values.put(KEY_LOW_BATTERY, bind_data.lowB)
        values.put(KEY_MODEL, bind_data.model)
        values.put(KEY_MANUFACTURER, bind_data.manufacturer)
        values.put(KEY_FIRMWARE_VERSION, bind_data.firmwareVersion)

        // The row is located by the panel MAC, user id and MAC of the object passed in, so this
        // cannot change those three fields. It returns the number of rows changed, which is 0 when
        // no such binding exists; nothing is inserted in that case.
        val ren = db.update(TABLE_BINDS, values, KEY_PANEL_MAC + "=? AND " + KEY_USER_ID + " = ? AND " +
                KEY_MAC + " = ?", arrayOf(bind_data.panelMac, bind_data.user_id, bind_data.mac))
        return ren
    }

    /**
     * The lookup only decides whether the delete runs. The result is true whether or not a row was
     * removed, so callers cannot use it to tell that a binding existed.
     */
    fun deleteBind(panelMac: String, user_id: String, mac: String): Boolean {
        val db = this.readableDatabase

        val cursor = db.query(TABLE_BINDS, projections,  KEY_PANEL_MAC + "=? AND " + KEY_USER_ID + "=? AND " + KEY_MAC + "=?",
            arrayOf(panelMac, user_id, mac), null, null, null, null)
        if (cursor.moveToFirst()) {
            db.delete(TABLE_BINDS, KEY_PANEL_MAC + "=? AND " + KEY_USER_ID + "=? AND " + KEY_MAC + "=?",
                arrayOf(panelMac, user_id, mac))
        }
        cursor.close()
        return true
    }

    /**
     * This matches every user's binding of the device on the panel. addBind relies on that to
     * clear the panel/device pair before inserting.
     */
    fun deleteAllBindByMac(panelMac: String, mac: String): Boolean {
        val db = this.readableDatabase

        val cursor = db.query(TABLE_BINDS, projections,  KEY_PANEL_MAC + "=? AND " + KEY_MAC + "=?", arrayOf(panelMac, mac), null, null, null, null)
        if (cursor.moveToFirst()) {
            db.delete(TABLE_BINDS,
                KEY_PANEL_MAC + "=? AND " + KEY_MAC + "=?", arrayOf(panelMac, mac))
        }

        cursor.close()
        return true
    }

    companion object {
        val DATABASE_NAME = "brpd_db"
        /**
         * Changing this number makes onUpgrade run on existing installs, which wipes all stored
         * bindings.
         */
        val DATABASE_VERSION = 3

        // Bind Table
        val TABLE_BINDS = "brpd_binding"
        val KEY_ID = "id"
        val KEY_PANEL_MAC = "panel_mac"
        val KEY_USER_ID = "user_id"
        val KEY_MAC = "mac"
        val KEY_NAME = "name"
        val KEY_DEVICE_ID = "device_id"
        val KEY_LOW_BATTERY = "low_battery"
        val KEY_MODEL = "model"
        val KEY_MANUFACTURER = "manufacturer"
        val KEY_FIRMWARE_VERSION = "firmware_version"
    }

}
