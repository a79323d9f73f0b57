/*
 * Supplies Room's insert SQL for the WMTranslation table and binds an ImpressionRow's contextId,
 * key and value to parameters 1–3, binding NULL for each null field. SQLite table names ignore
 * case, so this is the table TranslationDao2 queries as wmtranslation.
 */
package abbi.io.abbisdk;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Insert query of wmtranslation
 */
public class TranslationInsertAdapter extends EntityInsertionAdapter {
    public TranslationInsertAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    public String createQuery() {
        return "INSERT OR ABORT INTO `WMTranslation` (`contextId`,`key`,`value`) VALUES (?,?,?)";
    }

    @Override
    public void bind(SupportSQLiteStatement statement, Object item) {
        // Any item that is not an ImpressionRow throws ClassCastException here.
        ImpressionRow row = (ImpressionRow)item;
        if (row.contextId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, row.contextId);
        }

        if (row.key == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, row.key);
        }

        if (row.value == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, row.value);
        }
    }
}
