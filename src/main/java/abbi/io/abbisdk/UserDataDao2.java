/*
 * Implements UserDataDao over a RoomDatabase for the wmUserData table, mapping its uid, key,
 * tableId, content and encrypted columns to LabeledValue. Writes go through the insert, replace
 * and update adapter classes, each wrapped in its own transaction. Reads bind nullable arguments
 * to pooled queries and copy cursor columns back into new LabeledValue objects. Every method first
 * asserts that the database is not inside a suspending transaction.
 */
package abbi.io.abbisdk;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The three write adapters each bind a LabeledValue to their own SQL statement and are built once
 * here from the same database.
 */
public final class UserDataDao2 implements UserDataDao {
  public final RoomDatabase database;

  public final EntityInsertionAdapter<LabeledValue> insertAdapter;

  public final EntityInsertionAdapter<LabeledValue> replaceAdapter;

  public final EntityDeletionOrUpdateAdapter<LabeledValue> updateAdapter;

  public UserDataDao2(RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new UserDataInsertAdapter(database);
    this.replaceAdapter = new UserDataReplaceAdapter(database);
    this.updateAdapter = new UserDataUpdateAdapter(database);
  }

  /**
   * With INSERT OR ABORT, a conflict throws out of insert, setTransactionSuccessful is skipped and
   * endTransaction rolls back.
   */
  @Override
  public void insert(LabeledValue labeledValue) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      insertAdapter.insert(labeledValue);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Matches the row by uid; the number of rows affected returned by handle is discarded, so a uid
   * with no row changes nothing and reports nothing.
   */
  @Override
  public void update(LabeledValue labeledValue) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      updateAdapter.handle(labeledValue);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * A null argument is bound as NULL, and since `key` = NULL is never true in SQL, it yields no
   * row and a null result.
   */
  @Override
  public LabeledValue getByKeyAndTableId(String key, String tableId) {
    final String _sql = "SELECT * FROM wmUserData WHERE `key` = ? AND `tableId` = ? LIMIT 1";
    // The statement comes from Room's pool with two argument slots and goes back in the finally
    // block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    _argIndex = 2;
    if (tableId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, tableId);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Column indexes are looked up by name, and a missing column throws instead of reading the
      // wrong data.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfTableId = CursorUtil.getColumnIndexOrThrow(_cursor, "tableId");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "encrypted");
      final LabeledValue _result;
      // Only the first row is read; when none matches, the method returns null rather than
      // throwing.
      if(_cursor.moveToFirst()) {
        final String _tmpK;
        if (_cursor.isNull(_cursorIndexOfKey)) {
          _tmpK = null;
        } else {
          _tmpK = _cursor.getString(_cursorIndexOfKey);
        }
        final String _tmpTableId;
        if (_cursor.isNull(_cursorIndexOfTableId)) {
          _tmpTableId = null;
        } else {
          _tmpTableId = _cursor.getString(_cursorIndexOfTableId);
        }
        final String _tmpContent;
        if (_cursor.isNull(_cursorIndexOfContent)) {
          _tmpContent = null;
        } else {
          _tmpContent = _cursor.getString(_cursorIndexOfContent);
        }
        final boolean _tmpEncrypted;
        final int _tmp;
        // encrypted is stored as an integer; any non-zero value reads as true.
        _tmp = _cursor.getInt(_cursorIndexOfEncrypted);
        _tmpEncrypted = _tmp != 0;
        _result = new LabeledValue(_tmpK,_tmpTableId,_tmpContent,_tmpEncrypted);
        // uid is set after construction because the constructor used here does not take it.
        _result.uid = _cursor.getInt(_cursorIndexOfUid);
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
   * Returns an empty list, never null, when no row matches; a null tableId matches nothing for the
   * same reason as above.
   */
  @Override
  public List<LabeledValue> getAllByTableId(String tableId) {
    final String _sql = "SELECT * FROM wmUserData WHERE `tableId` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (tableId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, tableId);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfTableId = CursorUtil.getColumnIndexOrThrow(_cursor, "tableId");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "encrypted");
      // Sized up front from the row count.
      final List<LabeledValue> _result = new ArrayList<LabeledValue>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LabeledValue _item;
        final String _tmpK;
        if (_cursor.isNull(_cursorIndexOfKey)) {
          _tmpK = null;
        } else {
          _tmpK = _cursor.getString(_cursorIndexOfKey);
        }
        final String _tmpTableId;
        if (_cursor.isNull(_cursorIndexOfTableId)) {
          _tmpTableId = null;
        } else {
          _tmpTableId = _cursor.getString(_cursorIndexOfTableId);
        }
        final String _tmpContent;
        if (_cursor.isNull(_cursorIndexOfContent)) {
          _tmpContent = null;
        } else {
          _tmpContent = _cursor.getString(_cursorIndexOfContent);
        }
        final boolean _tmpEncrypted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfEncrypted);
        _tmpEncrypted = _tmp != 0;
        _item = new LabeledValue(_tmpK,_tmpTableId,_tmpContent,_tmpEncrypted);
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Uses INSERT OR REPLACE, so a row that conflicts on a unique column is deleted and the new row
   * takes its place, all in one transaction.
   */
  @Override
  public void insertOrReplace(LabeledValue labeledValue) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      replaceAdapter.insert(labeledValue);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }
}
