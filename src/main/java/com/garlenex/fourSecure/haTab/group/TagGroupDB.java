/*
 * Two database handlers share one SQLite database through `OpenHelper`, whose `onCreate` makes
 * both tables. Each call opens the database and closes it again with try-with-resources. Rows are
 * found by their key columns in a WHERE clause; the tables have no unique constraint on those
 * columns. `getTag` and `getUser` return null when no row matches, which tells a caller to add
 * rather than update. An add never checks for an existing row, so adding the same key twice leaves
 * two rows, and reads then use the first. All values are stored as TEXT.
 */
package com.garlenex.fourSecure.haTab.group;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local SQLite stores kept per panel (mac) and app user: the last control settings of each tag
 * group (TagGroup, used by the group list's quick controls and the group detail), and the
 * healthcare user chosen for each medical device (HealthUser, keyed by panel, area and zone).
 * Every query takes its values as parameters.
 */
public final class TagGroupDB {
    /**
     * The class is only a holder for its nested types and is never instantiated.
     */
    private TagGroupDB() { }

    /** Last settings of one group. Levels are seek bar steps (0..10); temperatures are hundredths. */
    public static class TagGroup {
        public String mac;
        public String user;
        public String groupId;
        /**
         * These defaults apply to new objects only. A row read from the database replaces each of
         * them, even with null when the column is NULL. Temperatures are in hundredths: `radiator`
         * "2100" is 21.00.
         */
        public String dimmer = "10";
        public String hue_hue = "0";
        public String hue_sat = "0";
        public String hue_color = "0";
        public String hue_bright = "10";
        public String shutter = "10";
        public String radiator = "2100";
        /** 0 Auto, 1 Cool, 2 Heat, 3 Away. */
        public String thermostat_mode = "0";
        public String thermostat_cool = "2600";
        public String thermostat_heat = "2000";
        public String thermostat_cool_away = "2800";
        public String thermostat_heat_away = "1600";

        /**
         * Every setting keeps its default until it is assigned.
         */
        public TagGroup(String mac, String user, String groupId) {
            this.mac = mac;
            this.user = user;
            this.groupId = groupId;
        }
    }

    /** The user (0-based user_id) whose readings a medical device row shows. */
    public static class HealthUser {
        public String mac;
        public String area;
        public String zone;
        public String user_id;

        public HealthUser(String mac, String area, String zone) {
            // Defaults to user "0", the first user.
            this(mac, area, zone, "0");
        }

        public HealthUser(String mac, String area, String zone, String userId) {
            this.mac = mac;
            this.area = area;
            this.zone = zone;
            this.user_id = userId;
        }

        public String getUser_id() { return user_id; }
    }

    private static final String DATABASE_NAME = "tagGroupsManager";
    /**
     * Raising the version runs `onUpgrade`, which drops both tables, so every stored setting and
     * user choice is lost.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_TAGS = "tag_groups";
    private static final String TABLE_USERS = "health_users";

    /**
     * This order must match the data array in `values()` and the `getString` indexes in `getTag`;
     * a column added in one place has to be added in all three.
     */
    private static final String[] TAG_COLUMNS = { "mac", "user", "group_id", "dimmer", "hue_hue", "hue_sat",
            "hue_color", "hue_bright", "shutter", "radiator", "thermostat_mode", "thermostat_cool",
            "thermostat_heat", "thermostat_cool_away", "thermostat_heat_away" };
    /**
     * The order matches the `HealthUser` constructor arguments used in `getUser`.
     */
    private static final String[] USER_COLUMNS = { "mac", "area", "zone", "user_id" };

    /** One database holds both tables. */
    static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) { super(context, DATABASE_NAME, null, DATABASE_VERSION); }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds "CREATE TABLE tag_groups(id INTEGER PRIMARY KEY, mac TEXT, user TEXT, ...)"
            // with one TEXT column for each name in `TAG_COLUMNS`.
            StringBuilder tags = new StringBuilder("CREATE TABLE " + TABLE_TAGS + "(id INTEGER PRIMARY KEY");
            for (String c : TAG_COLUMNS) tags.append(", ").append(c).append(" TEXT");
            db.execSQL(tags.append(")").toString());
            // This table is written out by hand and must stay in step with `USER_COLUMNS`.
            db.execSQL("CREATE TABLE " + TABLE_USERS + "(id INTEGER PRIMARY KEY, mac TEXT, area TEXT, zone TEXT, user_id TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TAGS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
            onCreate(db);
        }
    }

    public static class TagGroupsDatabaseHandler extends OpenHelper {
        public TagGroupsDatabaseHandler(Context context) { super(context); }

        /**
         * A group's row is matched on panel, user and group ID together.
         */
        private static final String WHERE = "mac=? AND user=? AND group_id=?";

        private static ContentValues values(TagGroup t) {
            ContentValues v = new ContentValues();
            String[] data = { t.mac, t.user, t.groupId, t.dimmer, t.hue_hue, t.hue_sat, t.hue_color, t.hue_bright,
                    t.shutter, t.radiator, t.thermostat_mode, t.thermostat_cool, t.thermostat_heat,
                    t.thermostat_cool_away, t.thermostat_heat_away };
            // Columns and values are paired by index; both arrays hold 15 entries.
            for (int i = 0; i < TAG_COLUMNS.length; i++) v.put(TAG_COLUMNS[i], data[i]);
            return v;
        }

        /** The stored settings of the group, or null when none are stored yet. */
        public TagGroup getTag(String mac, String user, String groupId) {
            // Try-with-resources closes the cursor and then the database, even when reading
            // throws.
            try (SQLiteDatabase db = getReadableDatabase();
                 Cursor c = db.query(TABLE_TAGS, TAG_COLUMNS, WHERE, new String[] { mac, user, groupId }, null, null, null)) {
                // With no match the result is null; with several matches only the first row is
                // read.
                if (!c.moveToFirst()) return null;
                // Indexes 0 to 14 follow the `TAG_COLUMNS` order of the query.
                TagGroup t = new TagGroup(c.getString(0), c.getString(1), c.getString(2));
                t.dimmer = c.getString(3);
                t.hue_hue = c.getString(4);
                t.hue_sat = c.getString(5);
                t.hue_color = c.getString(6);
                t.hue_bright = c.getString(7);
                t.shutter = c.getString(8);
                t.radiator = c.getString(9);
                t.thermostat_mode = c.getString(10);
                t.thermostat_cool = c.getString(11);
                t.thermostat_heat = c.getString(12);
                t.thermostat_cool_away = c.getString(13);
                t.thermostat_heat_away = c.getString(14);
                return t;
            }
        }

        public void addTag(TagGroup tag) {
            // The row is inserted without looking for one with the same key.
            try (SQLiteDatabase db = getWritableDatabase()) { db.insert(TABLE_TAGS, null, values(tag)); }
        }

        public void updateTag(TagGroup tag) {
            // When no row matches the key, nothing changes, so a group must be added before it can
            // be updated.
            try (SQLiteDatabase db = getWritableDatabase()) { db.update(TABLE_TAGS, values(tag), WHERE, new String[] { tag.mac, tag.user, tag.groupId }); }
        }

        public void deleteTag(String mac, String user, String groupId) {
            // Every row with the key is removed, duplicates included.
            try (SQLiteDatabase db = getWritableDatabase()) { db.delete(TABLE_TAGS, WHERE, new String[] { mac, user, groupId }); }
        }
    }

    public static class HealthUsersDatabaseHandler extends OpenHelper {
        public HealthUsersDatabaseHandler(Context context) { super(context); }

        /**
         * A device's row is matched on panel, area and zone.
         */
        private static final String WHERE = "mac=? AND area=? AND zone=?";

        private static ContentValues values(HealthUser u) {
            ContentValues v = new ContentValues();
            v.put("mac", u.mac);
            v.put("area", u.area);
            v.put("zone", u.zone);
            v.put("user_id", u.user_id);
            return v;
        }

        /** The user stored for the device, or null when none is stored yet. */
        public HealthUser getUser(String mac, String area, String zone) {
            try (SQLiteDatabase db = getReadableDatabase();
                 Cursor c = db.query(TABLE_USERS, USER_COLUMNS, WHERE, new String[] { mac, area, zone }, null, null, null)) {
                if (!c.moveToFirst()) return null;
                // Only the first matching row is read, in `USER_COLUMNS` order.
                return new HealthUser(c.getString(0), c.getString(1), c.getString(2), c.getString(3));
            }
        }

        public void addUser(HealthUser user) {
            // The row is inserted without looking for one with the same key.
            try (SQLiteDatabase db = getWritableDatabase()) { db.insert(TABLE_USERS, null, values(user)); }
        }

        public void updateUser(HealthUser user) {
            // When no row matches the key, nothing changes.
            try (SQLiteDatabase db = getWritableDatabase()) { db.update(TABLE_USERS, values(user), WHERE, new String[] { user.mac, user.area, user.zone }); }
        }
    }
}
