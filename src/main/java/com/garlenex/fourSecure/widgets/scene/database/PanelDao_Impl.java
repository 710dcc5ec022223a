/*
 * Persists PanelEntity rows in table_panel_entity through the RoomDatabase passed to the
 * constructor, mapping the widgetId and panel_mac columns to and from PanelEntity objects. The
 * constructor builds three reusable statements: an insert-or-replace, a delete keyed on an
 * entity's widgetId, and a delete taking a bare widgetId. Each write method wraps its statement in
 * a begin, setTransactionSuccessful, end sequence. Both reads run a SELECT and build new entities
 * from the cursor. Every method first asserts that it is not inside a suspending transaction, so
 * all calls block until the database work finishes.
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

public final class PanelDao_Impl implements PanelDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PanelEntity> __insertionAdapterOfPanelEntity;

  private final EntityDeletionOrUpdateAdapter<PanelEntity> __deletionAdapterOfPanelEntity;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public PanelDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Because of OR REPLACE, inserting an entity whose widgetId is already stored overwrites that
    // row instead of failing, so insert also serves as an update. widgetId is the table's primary
    // key.
    this.__insertionAdapterOfPanelEntity = new EntityInsertionAdapter<PanelEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `table_panel_entity` (`widgetId`,`panel_mac`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PanelEntity value) {
        stmt.bindLong(1, value.getWidgetId());
        // A null panel mac is bound as SQL NULL rather than being passed to bindString.
        if (value.getPanelMac() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPanelMac());
        }
      }
    };
    // Matches only on widgetId, so the panel_mac held in the entity passed to delete plays no part
    // in which row is removed.
    this.__deletionAdapterOfPanelEntity = new EntityDeletionOrUpdateAdapter<PanelEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `table_panel_entity` WHERE `widgetId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PanelEntity value) {
        stmt.bindLong(1, value.getWidgetId());
      }
    };
    // Compiled once and shared between calls through acquire and release. This is why delete(int)
    // must hand the statement back in its finally block.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM table_panel_entity WHERE widgetId LIKE ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final PanelEntity panelEntity) {
    // The transaction makes the write all-or-nothing. setTransactionSuccessful is reached only if
    // insert returns normally; otherwise endTransaction rolls the change back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPanelEntity.insert(panelEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final PanelEntity panelEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the entity's widgetId and runs the delete. An entity with no matching row
      // deletes nothing and raises no error.
      __deletionAdapterOfPanelEntity.handle(panelEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final int widgetId) {
    __db.assertNotSuspendingTransaction();
    // Arguments are bound before the transaction opens. Releasing in finally returns the shared
    // statement even when the delete throws, so the next caller can acquire it.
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
  public List<PanelEntity> getAll() {
    final String _sql = "SELECT * FROM table_panel_entity";
    // Zero bind arguments. The pooled query object is released in finally, together with the
    // cursor, even if mapping a row throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, outside the loop. A missing column throws
      // here instead of silently reading the wrong field.
      final int _cursorIndexOfWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetId");
      final int _cursorIndexOfPanelMac = CursorUtil.getColumnIndexOrThrow(_cursor, "panel_mac");
      // Sized to the row count. An empty table yields an empty list, never null.
      final List<PanelEntity> _result = new ArrayList<PanelEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PanelEntity _item;
        final int _tmpWidgetId;
        _tmpWidgetId = _cursor.getInt(_cursorIndexOfWidgetId);
        final String _tmpPanelMac;
        if (_cursor.isNull(_cursorIndexOfPanelMac)) {
          _tmpPanelMac = null;
        } else {
          _tmpPanelMac = _cursor.getString(_cursorIndexOfPanelMac);
        }
        _item = new PanelEntity(_tmpWidgetId,_tmpPanelMac);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PanelEntity findByWidgetId(final int widgetId) {
    final String _sql = "SELECT * FROM table_panel_entity WHERE widgetId LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, widgetId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetId");
      final int _cursorIndexOfPanelMac = CursorUtil.getColumnIndexOrThrow(_cursor, "panel_mac");
      final PanelEntity _result;
      // Only the first matching row is mapped; since widgetId is the primary key, at most one row
      // can match. The method returns null when no row matches.
      if(_cursor.moveToFirst()) {
        final int _tmpWidgetId;
        _tmpWidgetId = _cursor.getInt(_cursorIndexOfWidgetId);
        final String _tmpPanelMac;
        if (_cursor.isNull(_cursorIndexOfPanelMac)) {
          _tmpPanelMac = null;
        } else {
          _tmpPanelMac = _cursor.getString(_cursorIndexOfPanelMac);
        }
        _result = new PanelEntity(_tmpWidgetId,_tmpPanelMac);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reports no type converters, because widgetId maps directly to int and panel_mac to String.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
