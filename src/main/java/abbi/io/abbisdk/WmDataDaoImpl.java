/*
 * Room data access for a key/value table: lookups by key return either a raw cursor or a
 * NamedValue, and writes go through the insertion and update adapters inside a transaction.
 */
package abbi.io.abbisdk;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

public final class WmDataDaoImpl implements WMDataDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<NamedValue> __insertionAdapterOfWMData;

  public final EntityDeletionOrUpdateAdapter<NamedValue> __updateAdapterOfWMData;

  public WmDataDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWMData = new WmDataInsertionAdapter(__db);
    this.__updateAdapterOfWMData = new WmDataUpdateAdapter(__db);
  }

  @Override
  public Cursor queryByKey(String key) {
    final String _sql = "SELECT * FROM wmData WHERE `key` = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
	Cursor res = __db.query(_statement, null);
	return res;
  }

  @Override
  public void insert(NamedValue data) {
    // Fails if called inside a suspending transaction. The write commits only if the adapter
    // returns normally; an exception skips setTransactionSuccessful, so endTransaction rolls back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfWMData.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(NamedValue data) {
    // Same transaction pattern as insert; only the row whose uid equals the value's index changes.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfWMData.handle(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public NamedValue findByKey(String key) {
    final String _sql = "SELECT * FROM wmData WHERE `key` = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    __db.assertNotSuspendingTransaction();
    final NamedValue _result;
    Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Throws if the result lacks any of the uid, key or value columns.
      final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      // LIMIT 1 gives at most one row; with none the method returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpValue;
        if (_cursor.isNull(_cursorIndexOfValue)) {
          _tmpValue = null;
        } else {
          _tmpValue = _cursor.getString(_cursorIndexOfValue);
        }
        _result = new NamedValue(_tmpName, _tmpValue);
        final int _tmpIndex;
        _tmpIndex = _cursor.getInt(_cursorIndexOfIndex);
        // The uid is set after construction, since the constructor takes only name and value.
        _result.index = _tmpIndex;
      } else {
        _result = null;
      }
    } finally {
      // Closing the cursor and releasing the pooled statement run even when mapping throws.
      _cursor.close();
      _statement.release();
    }
    return _result;
  }
}
