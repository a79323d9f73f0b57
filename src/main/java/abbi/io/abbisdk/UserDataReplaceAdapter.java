/*
 * Builds the INSERT OR REPLACE statement that UserDataDao2.insertOrReplace runs, binding
 * LabeledValue fields by position in the same way as the insert adapter.
 */
package abbi.io.abbisdk;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public class UserDataReplaceAdapter extends EntityInsertionAdapter<LabeledValue> {
    public UserDataReplaceAdapter(RoomDatabase roomDatabase) {
        super(roomDatabase);
    }

    @Override
    public String createQuery() {
        // On a conflict with an existing row, SQLite deletes that row before inserting. As in the
        // insert adapter, a uid of 0 becomes NULL through nullif.
        return "INSERT OR REPLACE INTO `WMUserData` (`uid`,`key`,`tableId`,`content`,`encrypted`) VALUES (nullif(?, 0),?,?,?,?)";
    }

    @Override
    public void bind(SupportSQLiteStatement stmt, LabeledValue value) {
        // Indexes 1 to 5 follow the column list; encrypted is stored as 1 or 0.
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
