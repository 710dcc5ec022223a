/*
 * Stores and queries SceneEntity rows in table_scene_entity, whose primary key is the pair
 * widgetId and scene_number, so one widget can hold several scenes told apart by number. Writes go
 * through three statements built once in the constructor. An insert-or-replace is shared by the
 * varargs and List inserts, a delete matches the key pair, and a second delete clears every scene
 * of one widgetId. Each write runs in its own begin, setTransactionSuccessful, end transaction.
 * The two reads map cursor rows to new SceneEntity objects column by column, turning SQL NULL text
 * into null fields.
 */
package com.garlenex.fourSecure.widgets.scene.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SceneDao_Impl implements SceneDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SceneEntity> __insertionAdapterOfSceneEntity;

  private final EntityDeletionOrUpdateAdapter<SceneEntity> __deletionAdapterOfSceneEntity;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public SceneDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // OR REPLACE means an entity whose (widgetId, scene_number) pair is already stored replaces
    // that row. For example, inserting widget 5 scene 2 twice leaves one row holding the second
    // entity's names and type.
    this.__insertionAdapterOfSceneEntity = new EntityInsertionAdapter<SceneEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `table_scene_entity` (`widgetId`,`panel_mac`,`panel_name`,`scene_name`,`scene_number`,`scene_type`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SceneEntity value) {
        // Bind positions follow the INSERT column list: 1 widgetId, 2 panel_mac, 3 panel_name, 4
        // scene_name, 5 scene_number, 6 scene_type. The two ints are bound with bindLong, and each
        // text field is null-checked so that null becomes SQL NULL.
        stmt.bindLong(1, value.getWidgetId());
        if (value.getPanelMac() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPanelMac());
        }
        if (value.getPanelName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPanelName());
        }
        if (value.getSceneName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSceneName());
        }
        stmt.bindLong(5, value.getSceneNumber());
        if (value.getSceneType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSceneType());
        }
      }
    };
    // Removes exactly one scene, because both key columns must match. For example, entity
    // (widgetId 5, scene_number 2) removes scene 2 of widget 5 and leaves that widget's other
    // scenes in place.
    this.__deletionAdapterOfSceneEntity = new EntityDeletionOrUpdateAdapter<SceneEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `table_scene_entity` WHERE `widgetId` = ? AND `scene_number` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SceneEntity value) {
        stmt.bindLong(1, value.getWidgetId());
        stmt.bindLong(2, value.getSceneNumber());
      }
    };
    // Unlike the entity delete above, this removes all scenes of one widget at once. The statement
    // is compiled once and shared, so every acquire in delete(int) is paired with a release.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM table_scene_entity WHERE widgetId LIKE ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final SceneEntity... sceneEntity) {
    // Every entity in the array is written inside one transaction, so a failure partway through
    // rolls back the rows already written. An empty array writes no rows.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSceneEntity.insert(sceneEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final List<SceneEntity> sceneEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSceneEntity.insert(sceneEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final SceneEntity sceneEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes by the entity's widgetId and scene_number only; if no stored row has that pair,
      // nothing changes and no error is raised.
      __deletionAdapterOfSceneEntity.handle(sceneEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final int widgetId) {
    __db.assertNotSuspendingTransaction();
    // The widgetId is bound before the transaction opens. The release in finally returns the
    // shared statement even when executeUpdateDelete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, widgetId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public List<SceneEntity> getAll() {
    final String _sql = "SELECT * FROM table_scene_entity";
    // Zero bind arguments. Both the cursor and the pooled query object are released in finally,
    // whatever happens while mapping rows.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The six column indices are resolved by name once, before the loop. A schema lacking any of
      // them throws instead of mapping wrong fields.
      final int _cursorIndexOfWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetId");
      final int _cursorIndexOfPanelMac = CursorUtil.getColumnIndexOrThrow(_cursor, "panel_mac");
      final int _cursorIndexOfPanelName = CursorUtil.getColumnIndexOrThrow(_cursor, "panel_name");
      final int _cursorIndexOfSceneName = CursorUtil.getColumnIndexOrThrow(_cursor, "scene_name");
      final int _cursorIndexOfSceneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "scene_number");
      final int _cursorIndexOfSceneType = CursorUtil.getColumnIndexOrThrow(_cursor, "scene_type");
      // Pre-sized to the row count. An empty table gives an empty list, never null.
      final List<SceneEntity> _result = new ArrayList<SceneEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SceneEntity _item;
        final int _tmpWidgetId;
        _tmpWidgetId = _cursor.getInt(_cursorIndexOfWidgetId);
        final String _tmpPanelMac;
        if (_cursor.isNull(_cursorIndexOfPanelMac)) {
          _tmpPanelMac = null;
        } else {
          _tmpPanelMac = _cursor.getString(_cursorIndexOfPanelMac);
        }
        final String _tmpPanelName;
        if (_cursor.isNull(_cursorIndexOfPanelName)) {
          _tmpPanelName = null;
        } else {
          _tmpPanelName = _cursor.getString(_cursorIndexOfPanelName);
        }
        final String _tmpSceneName;
        if (_cursor.isNull(_cursorIndexOfSceneName)) {
          _tmpSceneName = null;
        } else {
          _tmpSceneName = _cursor.getString(_cursorIndexOfSceneName);
        }
        final int _tmpSceneNumber;
        // scene_number is read with getInt like widgetId, so it takes no null check. Only the four
        // text columns go through the isNull branch.
        _tmpSceneNumber = _cursor.getInt(_cursorIndexOfSceneNumber);
        final String _tmpSceneType;
        if (_cursor.isNull(_cursorIndexOfSceneType)) {
          _tmpSceneType = null;
        } else {
          _tmpSceneType = _cursor.getString(_cursorIndexOfSceneType);
        }
        // Constructor arguments must stay in this order: widgetId, panelMac, panelName, sceneName,
        // sceneNumber, sceneType. Swapping two Strings would still compile but store values in the
        // wrong fields.
        _item = new SceneEntity(_tmpWidgetId,_tmpPanelMac,_tmpPanelName,_tmpSceneName,_tmpSceneNumber,_tmpSceneType);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<SceneEntity> findByWidgetIdAndPanelMac(final int widgetId, final String panelMac) {
    // Both filters must hold, so the result is every scene of that widget recorded under that
    // panel mac.
    final String _sql = "SELECT * FROM table_scene_entity WHERE widgetId LIKE ? AND panel_mac LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, widgetId);
    _argIndex = 2;
    // A null panelMac is bound as SQL NULL rather than being passed to bindString.
    if (panelMac == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, panelMac);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetId");
      final int _cursorIndexOfPanelMac = CursorUtil.getColumnIndexOrThrow(_cursor, "panel_mac");
      final int _cursorIndexOfPanelName = CursorUtil.getColumnIndexOrThrow(_cursor, "panel_name");
      final int _cursorIndexOfSceneName = CursorUtil.getColumnIndexOrThrow(_cursor, "scene_name");
      final int _cursorIndexOfSceneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "scene_number");
      final int _cursorIndexOfSceneType = CursorUtil.getColumnIndexOrThrow(_cursor, "scene_type");
      // The mapping below repeats getAll's. No matching rows gives an empty list, never null.
      final List<SceneEntity> _result = new ArrayList<SceneEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SceneEntity _item;
        final int _tmpWidgetId;
        _tmpWidgetId = _cursor.getInt(_cursorIndexOfWidgetId);
        final String _tmpPanelMac;
        if (_cursor.isNull(_cursorIndexOfPanelMac)) {
          _tmpPanelMac = null;
        } else {
          _tmpPanelMac = _cursor.getString(_cursorIndexOfPanelMac);
        }
        final String _tmpPanelName;
        if (_cursor.isNull(_cursorIndexOfPanelName)) {
          _tmpPanelName = null;
        } else {
          _tmpPanelName = _cursor.getString(_cursorIndexOfPanelName);
        }
        final String _tmpSceneName;
        if (_cursor.isNull(_cursorIndexOfSceneName)) {
          _tmpSceneName = null;
        } else {
          _tmpSceneName = _cursor.getString(_cursorIndexOfSceneName);
        }
        final int _tmpSceneNumber;
        _tmpSceneNumber = _cursor.getInt(_cursorIndexOfSceneNumber);
        final String _tmpSceneType;
        if (_cursor.isNull(_cursorIndexOfSceneType)) {
          _tmpSceneType = null;
        } else {
          _tmpSceneType = _cursor.getString(_cursorIndexOfSceneType);
        }
        _item = new SceneEntity(_tmpWidgetId,_tmpPanelMac,_tmpPanelName,_tmpSceneName,_tmpSceneNumber,_tmpSceneType);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reports no type converters, because every column maps directly to int or String.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
