/*
 * Implements ModeDao over table_mode_entity: insert writes one ModeEntity with INSERT OR REPLACE,
 * delete removes the rows for a widgetId through one shared prepared statement, and findByWidgetId
 * reads the first matching row back into a ModeEntity. Writes run inside a Room transaction that
 * commits only when setTransactionSuccessful ran before endTransaction. Each path releases its
 * pooled statement or cursor in a finally block, so it can be reused after a failure.
 */
package com.garlenex.fourSecure.widgets.mode.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

/**
 * Data access for table_mode_entity. The table is keyed by widgetId alone, so each widget has at
 * most one row.
 */
public final class ModeDao_Impl implements ModeDao {
  private final RoomDatabase __db;

  /**
   * Builds the insert statement once and binds each ModeEntity into it; because the SQL is INSERT
   * OR REPLACE, inserting a widgetId that already has a row overwrites that row instead of
   * failing.
   */
  private final EntityInsertionAdapter<ModeEntity> __insertionAdapterOfModeEntity;

  /**
   * One compiled DELETE shared across calls: acquire hands the statement out and release returns
   * it, so every delete must release it even when the update throws.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public ModeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfModeEntity = new EntityInsertionAdapter<ModeEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `table_mode_entity` (`widgetId`,`panel_mac`,`panel_name`,`area`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ModeEntity value) {
        // Parameters are 1-based and follow the INSERT column order: widgetId, panel_mac,
        // panel_name, area. A null field is bound as SQL NULL instead of being passed to
        // bindString.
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
        if (value.getArea() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getArea());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM table_mode_entity WHERE widgetId LIKE ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final ModeEntity modeEntity) {
    // The assertion rejects a blocking call made from inside a suspending Room transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfModeEntity.insert(modeEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final int widgetId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // The widget id is bound as a long into the single placeholder before the transaction begins.
    _stmt.bindLong(_argIndex, widgetId);
    __db.beginTransaction();
    try {
      // Deleting a widgetId that has no row changes nothing and raises no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public ModeEntity findByWidgetId(final int widgetId) {
    final String _sql = "SELECT * FROM table_mode_entity WHERE widgetId LIKE ?";
    // Takes a pooled query with one argument slot; it is returned to the pool in the finally block
    // after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, widgetId);
    __db.assertNotSuspendingTransaction();
    // Runs the query with no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indices are looked up by name once, so reading does not depend on the column order
      // of SELECT *, and a missing column throws instead of filling the wrong field.
      final int _cursorIndexOfWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetId");
      final int _cursorIndexOfPanelMac = CursorUtil.getColumnIndexOrThrow(_cursor, "panel_mac");
      final int _cursorIndexOfPanelName = CursorUtil.getColumnIndexOrThrow(_cursor, "panel_name");
      final int _cursorIndexOfArea = CursorUtil.getColumnIndexOrThrow(_cursor, "area");
      final ModeEntity _result;
      // Returns null when no row has this widgetId.
      if(_cursor.moveToFirst()) {
        final int _tmpWidgetId;
        _tmpWidgetId = _cursor.getInt(_cursorIndexOfWidgetId);
        final String _tmpPanelMac;
        // Each text column is checked for SQL NULL first, so a NULL value reaches ModeEntity as
        // null.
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
        final String _tmpArea;
        if (_cursor.isNull(_cursorIndexOfArea)) {
          _tmpArea = null;
        } else {
          _tmpArea = _cursor.getString(_cursorIndexOfArea);
        }
        // Constructor arguments follow ModeEntity's parameter order: widgetId, panel mac, panel
        // name, area.
        _result = new ModeEntity(_tmpWidgetId,_tmpPanelMac,_tmpPanelName,_tmpArea);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Runs on both the found and not-found paths, so a lookup for a missing widget still frees
      // the cursor and the pooled query.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * ModeDao uses no type converters; ModeDatabase_Impl reports this empty list for ModeDao in
   * getRequiredTypeConverters.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
