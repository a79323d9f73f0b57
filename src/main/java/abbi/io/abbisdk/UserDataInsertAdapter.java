/*
 * Builds the INSERT OR ABORT statement that UserDataDao2.insert runs, binding LabeledValue fields
 * by position; a constraint conflict aborts that statement.
 */
package abbi.io.abbisdk;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public class UserDataInsertAdapter extends EntityInsertionAdapter<LabeledValue> {
    public UserDataInsertAdapter(RoomDatabase roomDatabase) {
        super(roomDatabase);
    }

    @Override
    public String createQuery() {
        // nullif(?, 0) turns a uid of 0 into NULL, so 0 acts as a 'no id yet' marker instead of a
        // stored key.
        return "INSERT OR ABORT INTO `WMUserData` (`uid`,`key`,`tableId`,`content`,`encrypted`) VALUES (nullif(?, 0),?,?,?,?)";
    }

    @Override
    public void bind(SupportSQLiteStatement stmt, LabeledValue value) {
        // Bind indexes 1 to 5 follow the column list; null strings are bound as SQL NULL and
        // encrypted as 1 or 0.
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
        stmt.bindLong(5, value.encrypted ? 1 : 0);
    }
}
