/*
 * Builds the UPDATE OR ABORT statement that UserDataDao2.update runs: all five columns are
 * overwritten on the row whose uid matches the object's.
 */
package abbi.io.abbisdk;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public class UserDataUpdateAdapter extends EntityDeletionOrUpdateAdapter<LabeledValue> {
    public UserDataUpdateAdapter(RoomDatabase roomDatabase) {
        super(roomDatabase);
    }

    @Override
    public String createQuery() {
        // The six placeholders are the five new values followed by the uid used in the WHERE
        // clause.
        return "UPDATE OR ABORT `WMUserData` SET `uid` = ?,`key` = ?,`tableId` = ?,`content` = ?,`encrypted` = ? WHERE `uid` = ?";
    }

    @Override
    public void bind(SupportSQLiteStatement stmt, LabeledValue value) {
        boolean encrypted;
        stmt.bindLong(1, (long) value.uid);
        if (value.key == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, value.key);
        }
        if (value.tableId == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindString(3, value.tableId);
        }
        if (value.content == null) {
            stmt.bindNull(4);
        } else {
            stmt.bindString(4, value.content);
        }
        if (value.encrypted) {
            encrypted = true;
        } else {
            encrypted = false;
        }
        // Stored as 1 or 0, the same encoding the DAO reads back as non-zero for true.
        stmt.bindLong(5, encrypted ? 1 : 0);
        // Same uid as index 1, so the row keeps its id and a uid with no matching row updates
        // nothing.
        stmt.bindLong(6, (long) value.uid);
    }
}
