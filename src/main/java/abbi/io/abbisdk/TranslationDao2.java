/*
 * Implements TranslationDao over Room for the wmtranslation table, holding ImpressionRow values.
 * insert and deleteAll each run inside a transaction that commits only when
 * setTransactionSuccessful is reached. getByContextId runs a one-parameter SELECT and copies each
 * cursor row into a new ImpressionRow. The insert SQL and the shared delete statement come from
 * TranslationInsertAdapter and TranslationDeleteStatement, both built once in the constructor.
 */
package abbi.io.abbisdk;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO to insert, query and delete rows of the wmtranslation table
 */
public final class TranslationDao2 implements TranslationDao {
    public final RoomDatabase database;
    public final EntityInsertionAdapter<ImpressionRow> insertAdapter;
    public final SharedSQLiteStatement deleteStatement;

    public TranslationDao2(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new TranslationInsertAdapter(database);
        this.deleteStatement = new TranslationDeleteStatement(database);
    }

    @Override
    public void insert(ImpressionRow row) {
        // Room's check that this thread is not inside a suspending (coroutine) transaction, where
        // these blocking calls are not allowed.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();

        try {
            // An exception here skips setTransactionSuccessful, so endTransaction rolls the insert
            // back and the exception propagates.
            this.insertAdapter.insert(row);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        this.database.assertNotSuspendingTransaction();
        // The statement is borrowed before the transaction and given back in finally, so Room can
        // reuse it.
        SupportSQLiteStatement stmt = this.deleteStatement.acquire();
        this.database.beginTransaction();

        try {
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteStatement.release(stmt);
        }
    }

    @Override
    public List<ImpressionRow> getByContextId(String contextId) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM wmtranslation WHERE `contextId` = ?", 1);
        // A null id binds SQL NULL, and `contextId = NULL` matches no row, so the result is an
        // empty list.
        if (contextId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, contextId);
        }

        this.database.assertNotSuspendingTransaction();
        List<ImpressionRow> rows = null;
        Cursor cursor = DBUtil.query(this.database, query, false,null);

        try {
            // Throws if the table lacks one of these columns, before any row is read.
            int contextIdIdx = CursorUtil.getColumnIndexOrThrow(cursor, "contextId");
            int keyIdx = CursorUtil.getColumnIndexOrThrow(cursor, "key");
            int valueIdx = CursorUtil.getColumnIndexOrThrow(cursor, "value");
            rows = new ArrayList<>(cursor.getCount());

            while(cursor.moveToNext()) {
                String tmpContextId;
                if (cursor.isNull(contextIdIdx)) {
                    tmpContextId = null;
                } else {
                    tmpContextId = cursor.getString(contextIdIdx);
                }

                String tmpKey;
                if (cursor.isNull(keyIdx)) {
                    tmpKey = null;
                } else {
                    tmpKey = cursor.getString(keyIdx);
                }

                String tmpVal;
                if (cursor.isNull(valueIdx)) {
                    tmpVal = null;
                } else {
                    tmpVal = cursor.getString(valueIdx);
                }

                ImpressionRow item = new ImpressionRow(tmpContextId, tmpKey, tmpVal);
                rows.add(item);
            }
        } finally {
            // The cursor is closed and the query returned to Room's pool even when reading fails.
            cursor.close();
            query.release();
        }

        return rows;
    }
}
