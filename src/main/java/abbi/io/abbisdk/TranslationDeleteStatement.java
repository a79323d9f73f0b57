package abbi.io.abbisdk;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

/**
 * Shared statement that deletes all rows of the wmtranslation table
 */
public class TranslationDeleteStatement extends SharedSQLiteStatement {
    public TranslationDeleteStatement(RoomDatabase database) {
        super(database);
    }

    @Override
    public String createQuery() {
        // No WHERE clause, so every row is removed. SQLite table names ignore case, so this is the
        // same table the insert writes to.
        return "DELETE FROM wmtranslation";
    }
}
