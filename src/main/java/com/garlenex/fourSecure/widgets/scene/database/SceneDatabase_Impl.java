/*
 * Builds the Room database that holds table_panel_entity and table_scene_entity, and lazily hands
 * out one SceneDao_Impl and one PanelDao_Impl per database instance. createOpenHelper plugs a
 * RoomOpenHelper delegate into the configured SQLite open-helper factory. On first creation the
 * delegate runs the CREATE TABLE statements and records a schema identity string. On open it
 * stores the database handle and starts the invalidation tracker. On validation it compares the
 * live tables with the expected column layout. Registered callbacks are notified on create, on
 * open and on destructive migration.
 */
package com.garlenex.fourSecure.widgets.scene.database;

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

public final class SceneDatabase_Impl extends SceneDatabase {
  /**
   * volatile so that a DAO assigned inside the synchronized block in sceneDao is seen fully built
   * by threads that read it on the unlocked fast path.
   */
  private volatile SceneDao _sceneDao;

  private volatile PanelDao _panelDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) declares schema version 1. The first string passed after the delegate is the
    // same identity string that createAllTables writes into room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS keeps these statements from failing when a table is already present. Every
        // column is NOT NULL, and the scene table's composite key lets one widgetId appear once
        // per scene_number.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `table_panel_entity` (`widgetId` INTEGER NOT NULL, `panel_mac` TEXT NOT NULL, PRIMARY KEY(`widgetId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `table_scene_entity` (`widgetId` INTEGER NOT NULL, `panel_mac` TEXT NOT NULL, `panel_name` TEXT NOT NULL, `scene_name` TEXT NOT NULL, `scene_number` INTEGER NOT NULL, `scene_type` TEXT NOT NULL, PRIMARY KEY(`widgetId`, `scene_number`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the identity string passed to RoomOpenHelper below, so later opens can compare
        // the stored schema identity against it.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '741a2992ef3be0778cb0dbd2a9065871')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Both tables are dropped before callbacks hear about the destructive migration.
        // mCallbacks is null-checked because no callbacks may have been registered.
        _db.execSQL("DROP TABLE IF EXISTS `table_panel_entity`");
        _db.execSQL("DROP TABLE IF EXISTS `table_scene_entity`");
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
        // The handle is stored and the invalidation tracker initialised before the callbacks run,
        // so a callback that touches the database finds the tracker ready.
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
        // Sync triggers are removed before any migration step alters tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column gives name, type, not-null flag, primary-key position (0 for non-key
        // columns) and default. widgetId is key position 1 here; in the scene table widgetId is 1
        // and scene_number is 2, matching PRIMARY KEY(widgetId, scene_number).
        final HashMap<String, TableInfo.Column> _columnsTablePanelEntity = new HashMap<String, TableInfo.Column>(2);
        _columnsTablePanelEntity.put("widgetId", new TableInfo.Column("widgetId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTablePanelEntity.put("panel_mac", new TableInfo.Column("panel_mac", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTablePanelEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTablePanelEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTablePanelEntity = new TableInfo("table_panel_entity", _columnsTablePanelEntity, _foreignKeysTablePanelEntity, _indicesTablePanelEntity);
        // Reads the table as it exists on disk. Any difference in columns, types, nullness or key
        // order fails validation, and the message shows both the expected and the found layout.
        final TableInfo _existingTablePanelEntity = TableInfo.read(_db, "table_panel_entity");
        if (! _infoTablePanelEntity.equals(_existingTablePanelEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "table_panel_entity(com.garlenex.fourSecure.widgets.scene.database.PanelEntity).\n"
                  + " Expected:\n" + _infoTablePanelEntity + "\n"
                  + " Found:\n" + _existingTablePanelEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsTableSceneEntity = new HashMap<String, TableInfo.Column>(6);
        _columnsTableSceneEntity.put("widgetId", new TableInfo.Column("widgetId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableSceneEntity.put("panel_mac", new TableInfo.Column("panel_mac", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableSceneEntity.put("panel_name", new TableInfo.Column("panel_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableSceneEntity.put("scene_name", new TableInfo.Column("scene_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableSceneEntity.put("scene_number", new TableInfo.Column("scene_number", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableSceneEntity.put("scene_type", new TableInfo.Column("scene_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTableSceneEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTableSceneEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTableSceneEntity = new TableInfo("table_scene_entity", _columnsTableSceneEntity, _foreignKeysTableSceneEntity, _indicesTableSceneEntity);
        final TableInfo _existingTableSceneEntity = TableInfo.read(_db, "table_scene_entity");
        if (! _infoTableSceneEntity.equals(_existingTableSceneEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "table_scene_entity(com.garlenex.fourSecure.widgets.scene.database.SceneEntity).\n"
                  + " Expected:\n" + _infoTableSceneEntity + "\n"
                  + " Found:\n" + _existingTableSceneEntity);
        }
        // Reached only when both tables match their expected layout.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "741a2992ef3be0778cb0dbd2a9065871", "bd0fc5dea011af41a8f122ea85d58fc6");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Empty maps are passed because the schema has no shadow tables or views. The tracker watches
    // the two named tables, so writes to them notify observers.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "table_panel_entity","table_scene_entity");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, because it blocks while deleting, checkpointing and
    // vacuuming.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `table_panel_entity`");
      _db.execSQL("DELETE FROM `table_scene_entity`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint moves the deletions into the main
      // database file. VACUUM cannot run inside a transaction, so it is skipped while one is still
      // open, for example one begun by the caller.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Both DAOs contribute empty lists, so no converter classes need to be provided.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(SceneDao.class, SceneDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PanelDao.class, PanelDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public SceneDao sceneDao() {
    // Double-checked locking: the unlocked read serves the common case, and the re-check under the
    // lock ensures that two racing threads create only one SceneDao_Impl.
    if (_sceneDao != null) {
      return _sceneDao;
    } else {
      synchronized(this) {
        if(_sceneDao == null) {
          _sceneDao = new SceneDao_Impl(this);
        }
        return _sceneDao;
      }
    }
  }

  @Override
  public PanelDao panelDao() {
    // Same pattern as sceneDao, guarding against two threads each creating a PanelDao_Impl.
    if (_panelDao != null) {
      return _panelDao;
    } else {
      synchronized(this) {
        if(_panelDao == null) {
          _panelDao = new PanelDao_Impl(this);
        }
        return _panelDao;
      }
    }
  }
}
