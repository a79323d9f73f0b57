/*
 * Binds a NamedValue into Room's update statement for WMData, rewriting key and value of the row
 * whose uid equals its index.
 */
package abbi.io.abbisdk;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public class WmDataUpdateAdapter extends EntityDeletionOrUpdateAdapter<NamedValue> {
    public WmDataUpdateAdapter(RoomDatabase __db) {
        super(__db);
    }

    @Override
    public String createQuery() {
        return "UPDATE OR ABORT `WMData` SET `uid` = ?,`key` = ?,`value` = ? WHERE `uid` = ?";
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
        // The WHERE uid gets the same index as the first binding, so uid itself never changes; an
        // index matching no row changes nothing.
        stmt.bindLong(4, value.index);
    }
}
