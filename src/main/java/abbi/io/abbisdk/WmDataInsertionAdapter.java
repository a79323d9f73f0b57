/*
 * Binds a NamedValue into Room's insert statement for WMData: index, name and value in that order,
 * with null strings bound as SQL NULL.
 */
package abbi.io.abbisdk;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public class WmDataInsertionAdapter extends EntityInsertionAdapter<NamedValue> {
    public WmDataInsertionAdapter(RoomDatabase __db) {
        super(__db);
    }

    @Override
    public String createQuery() {
        // nullif(?, 0) passes an index of 0 as NULL rather than 0; OR ABORT fails the statement on
        // a constraint violation.
        return "INSERT OR ABORT INTO `WMData` (`uid`,`key`,`value`) VALUES (nullif(?, 0),?,?)";
    }

    @Override
    public void bind(SupportSQLiteStatement stmt, NamedValue value) {
        stmt.bindLong(1, value.index);
        if (value.name == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, value.name);
        }
        if (value.value == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindString(3, value.value);
        }
    }
}
