/*
 * TaiseiaDatabaseHandler keeps one row per setting in a single table, found by mac, user,
 * device_id and mode together. There is no unique key on those columns, so callers read with
 * getTaiseiaSetting, call addSetting only when it returns null and call updateTaiseiaSetting
 * otherwise. Two adds for the same key make two rows, and a read returns the first one. Setpoint
 * and fan speed are stored and returned as text.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local SQLite store of the HVAC (Taiseia) screen: the setpoint and fan speed last chosen for each
 * mode of a device, per panel (mac) and app user. Every query takes its values as parameters.
 */
public final class TaiseiaDB {
    private TaiseiaDB() { }

    /** Setting of one mode: setpoint in °C (16..32), fan speed 0 (auto) .. 4. */
    public static class TaiseiaSetting {
        public String mac;
        public String user;
        public String deviceId;
        public String mode;
        /**
         * These are the values a new setting has before anything is stored: 25 °C and fan speed 0.
         */
        public String setpoint = "25";
        public String fanspeed = "0";

        public TaiseiaSetting(String mac, String user, String deviceId, String mode) {
            this.mac = mac;
            this.user = user;
            this.deviceId = deviceId;
            this.mode = mode;
        }
    }

    public static class TaiseiaDatabaseHandler extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "taiseiaManager";
        private static final int DATABASE_VERSION = 1;
        private static final String TABLE = "taiseia_settings";
        private static final String[] COLUMNS = { "mac", "user", "device_id", "mode", "setpoint", "fanspeed" };
        private static final String WHERE = "mac=? AND user=? AND device_id=? AND mode=?";

        public TaiseiaDatabaseHandler(Context context) { super(context, DATABASE_NAME, null, DATABASE_VERSION); }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // id is the only key; every other column is plain TEXT, so numbers come back as
            // strings.
            db.execSQL("CREATE TABLE " + TABLE + "(id INTEGER PRIMARY KEY, mac TEXT, user TEXT, device_id TEXT, mode TEXT, setpoint TEXT, fanspeed TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading drops the table, so stored settings are lost on a version change.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }

        /**
         * All six columns are put, so an update also rewrites the four key columns with the same
         * values they were matched by.
         */
        private static ContentValues values(TaiseiaSetting s) {
            ContentValues v = new ContentValues();
            v.put("mac", s.mac);
            v.put("user", s.user);
            v.put("device_id", s.deviceId);
            v.put("mode", s.mode);
            v.put("setpoint", s.setpoint);
            v.put("fanspeed", s.fanspeed);
            return v;
        }

        /** The stored setting of the mode, or null when none is stored yet. */
        public TaiseiaSetting getTaiseiaSetting(String mac, String user, String deviceId, String mode) {
            SQLiteDatabase db = getReadableDatabase();
            // Columns come back in COLUMNS order, which the indexes 0..5 below rely on. The cursor
            // is closed when the block ends, including on return.
            try (Cursor c = db.query(TABLE, COLUMNS, WHERE, new String[] { mac, user, deviceId, mode }, null, null, null)) {
                // No matching row returns null.
                if (!c.moveToFirst()) return null;
                TaiseiaSetting s = new TaiseiaSetting(c.getString(0), c.getString(1), c.getString(2), c.getString(3));
                s.setpoint = c.getString(4);
                s.fanspeed = c.getString(5);
                return s;
            }
        }

        public void addSetting(TaiseiaSetting setting) {
            // insert does not look for an existing row with the same key.
            getWritableDatabase().insert(TABLE, null, values(setting));
        }

        public void updateTaiseiaSetting(TaiseiaSetting setting) {
            // Updates every row matching all four keys; when none is stored it changes nothing,
            // and the setting is not saved.
            getWritableDatabase().update(TABLE, values(setting), WHERE,
                    new String[] { setting.mac, setting.user, setting.deviceId, setting.mode });
        }
    }
}
