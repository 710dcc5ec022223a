/*
 * Builds and checks the SQLite schema behind ModeDatabase and hands out its DAO. createOpenHelper
 * wraps a RoomOpenHelper whose delegate creates table_mode_entity and Room's master table on first
 * open. The delegate drops the table on a destructive migration and, on each open, compares the
 * live table with the expected columns before the database is used. The invalidation tracker
 * watches table_mode_entity. modeDao returns one ModeDao_Impl, built on the first request and
 * shared by all later callers.
 */
package com.garlenex.fourSecure.widgets.mode.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database holding the mode widget table. It hands out one lazily created ModeDao.
 */
public final class ModeDatabase_Impl extends ModeDatabase {
  /**
   * volatile so that a DAO published by one thread inside the lock is seen fully built by threads
   * that read it outside the lock in modeDao.
   */
  private volatile ModeDao _modeDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's 1 is the schema version and matches version = 1 in ModeDatabase's @Database
    // annotation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // widgetId alone is the primary key, which is what lets ModeDao's INSERT OR REPLACE
        // overwrite a widget's existing row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `table_mode_entity` (`widgetId` INTEGER NOT NULL, `panel_mac` TEXT NOT NULL, `panel_name` TEXT NOT NULL, `area` TEXT NOT NULL, PRIMARY KEY(`widgetId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the schema identity under row id 42; RoomOpenHelper receives the same identity
        // string below and compares it with the stored value when the file is opened.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9fc356416d06b4b92ff7bc0cb199e658')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the entity table is dropped; registered callbacks are then told that the migration
        // was destructive and the rows are gone.
        _db.execSQL("DROP TABLE IF EXISTS `table_mode_entity`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set and the invalidation tracker started on this connection before user
        // callbacks run, so those callbacks see a database that is already tracked.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Before a migration, Room's full-text sync triggers are dropped; this schema itself
        // defines no FTS tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsTableModeEntity = new HashMap<String, TableInfo.Column>(4);
        // Each expected column gives its name, SQL type, not-null flag, position in the primary
        // key (1 for widgetId, 0 for columns outside the key) and no default value.
        _columnsTableModeEntity.put("widgetId", new TableInfo.Column("widgetId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableModeEntity.put("panel_mac", new TableInfo.Column("panel_mac", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableModeEntity.put("panel_name", new TableInfo.Column("panel_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableModeEntity.put("area", new TableInfo.Column("area", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTableModeEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTableModeEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTableModeEntity = new TableInfo("table_mode_entity", _columnsTableModeEntity, _foreignKeysTableModeEntity, _indicesTableModeEntity);
        final TableInfo _existingTableModeEntity = TableInfo.read(_db, "table_mode_entity");
        // Any difference in columns, types, nullability, key position, foreign keys or indices
        // fails validation; the result carries both table descriptions so the mismatch can be read
        // in the error.
        if (! _infoTableModeEntity.equals(_existingTableModeEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "table_mode_entity(com.garlenex.fourSecure.widgets.mode.database.ModeEntity).\n"
                  + " Expected:\n" + _infoTableModeEntity + "\n"
                  + " Found:\n" + _existingTableModeEntity);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "9fc356416d06b4b92ff7bc0cb199e658", "b17cebf3879d9f6fc37e385f9bd83862");
    // The helper is built for the file named in the configuration, with the callback above,
    // through the open-helper factory chosen by the database builder.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // table_mode_entity is the only table registered with the tracker; no shadow tables or views
    // depend on it.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "table_mode_entity");
  }

  /**
   * Must not run on the main thread. Deletes every row in one transaction, then checkpoints the
   * write-ahead log and runs VACUUM, which SQLite cannot run inside an open transaction; the
   * inTransaction check guards against that case.
   */
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `table_mode_entity`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The full checkpoint moves logged pages into the main file before VACUUM rebuilds the file
      // to give back the freed space.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // ModeDao needs no converters, so the map pairs it with an empty list.
    _typeConvertersMap.put(ModeDao.class, ModeDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public ModeDao modeDao() {
    // Double-checked locking: the outer check skips the lock once the DAO exists, and the inner
    // check stops two threads that both saw null from each building a DAO.
    if (_modeDao != null) {
      return _modeDao;
    } else {
      synchronized(this) {
        if(_modeDao == null) {
          _modeDao = new ModeDao_Impl(this);
        }
        return _modeDao;
      }
    }
  }
}
