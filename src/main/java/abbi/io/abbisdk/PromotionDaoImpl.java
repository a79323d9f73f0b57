/*
 * Room data-access implementation for the promotion table. Writes go through the insertion and
 * update adapters inside a transaction that is marked successful only after the adapter call
 * returns, so an exception ends the transaction without committing. Reads acquire a pooled
 * RoomSQLiteQuery, bind the promotion id or NULL, and read the cursor, then close the cursor and
 * release the query in a finally block. deleteNotIn builds its SQL on each call because the
 * placeholder count follows the list size.
 */
package abbi.io.abbisdk;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class PromotionDaoImpl implements PromotionDao {
    public final RoomDatabase database;
    public final EntityDeletionOrUpdateAdapter<PromotionContent> deleteOrUpdateAdapter;
    public final EntityInsertionAdapter<PromotionContent> insertAdapter;

    public PromotionDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new PromotionInsertionAdapter(database);
        this.deleteOrUpdateAdapter = new PromotionUpdateAdapter(database);
    }

    @Override
    public void insert(PromotionContent promotion) {
        // Room's guard against calling this blocking method from inside a suspending transaction;
        // it runs before the transaction opens.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.insertAdapter.insert(promotion);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void update(PromotionContent content) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // handle() binds the entity and runs the UPDATE keyed on its uid; a uid that matches
            // no row changes nothing.
            this.deleteOrUpdateAdapter.handle(content);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public List<PromotionContent> getByPromotionId(String promotionId) {
        // LIMIT 1 keeps the list to at most one row, and it is empty when nothing matches; a null
        // id binds NULL, and since promotion_id = NULL is never true in SQL, that case also yields
        // an empty list.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM promotion WHERE promotion_id = ? LIMIT 1", 1);
        if (promotionId == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, promotionId);
        }
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, acquire, false, null);
        try {
            // Columns are looked up by name so the mapping does not depend on the SELECT * column
            // order; a missing column throws.
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(cursor, "promotion_id");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(cursor, "revision_id");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(cursor, "context_id");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(cursor, "content");
            ArrayList arrayList = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                // Columns map to the constructor as promotion_id, revision_id, context_id,
                // content; uid is not a constructor argument and goes into index afterwards.
                PromotionContent promotionContent = new PromotionContent(cursor.isNull(columnIndexOrThrow2) ? null : cursor.getString(columnIndexOrThrow2), cursor.isNull(columnIndexOrThrow3) ? null : cursor.getString(columnIndexOrThrow3), cursor.isNull(columnIndexOrThrow4) ? null : cursor.getString(columnIndexOrThrow4), cursor.isNull(columnIndexOrThrow5) ? null : cursor.getString(columnIndexOrThrow5));
                promotionContent.index = cursor.getInt(columnIndexOrThrow);
                arrayList.add(promotionContent);
            }
            return arrayList;
        } finally {
            cursor.close();
            acquire.release();
        }
    }

    @Override
    public String getContextId(String promotionId) {
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT context_id FROM promotion WHERE `promotion_id` = ? LIMIT 1", 1);
        if (promotionId == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, promotionId);
        }
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, acquire, false, null);
        try {
            // Returns null both when no row matches and when the matched context_id is NULL, so
            // callers cannot tell the two apart.
            return cursor.moveToFirst() ? cursor.isNull(0) ? null : cursor.getString(0) : null;
        } finally {
            cursor.close();
            acquire.release();
        }
    }

    @Override
    public void deleteNotIn(List<String> promoIds) {
        this.database.assertNotSuspendingTransaction();
        StringBuilder newStringBuilder = StringUtil.newStringBuilder();
        newStringBuilder.append("DELETE FROM promotion WHERE promotion_id NOT IN (");
        // One placeholder per id: three ids give NOT IN (?,?,?), bound in list order starting at
        // index 1.
        StringUtil.appendPlaceholders(newStringBuilder, promoIds.size());
        newStringBuilder.append(")");
        SupportSQLiteStatement compileStatement = this.database.compileStatement(newStringBuilder.toString());
        int i = 1;
        for (String str : promoIds) {
            if (str == null) {
                compileStatement.bindNull(i);
            } else {
                compileStatement.bindString(i, str);
            }
            i++;
        }
        this.database.beginTransaction();
        try {
            // Deletes the rows whose promotion_id matches none of the bound ids, in one
            // transaction.
            compileStatement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }
}
