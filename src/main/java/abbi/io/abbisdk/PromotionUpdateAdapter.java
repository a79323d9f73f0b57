/*
 * Room update adapter that rewrites every column of the Promotion row whose uid equals the
 * entity's index, aborting on a constraint conflict.
 */
package abbi.io.abbisdk;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public class PromotionUpdateAdapter extends EntityDeletionOrUpdateAdapter<PromotionContent> {
    public PromotionUpdateAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    public String createQuery() {
        return "UPDATE OR ABORT `Promotion` SET `uid` = ?,`promotion_id` = ?,`revision_id` = ?,`context_id` = ?,`content` = ? WHERE `uid` = ?";
    }

    @Override
    public void bind(SupportSQLiteStatement statement, PromotionContent content) {
        // Fields bind in the same order and to the same columns as in PromotionInsertionAdapter:
        // index, id, parentId, title, body.
        statement.bindLong(1, content.index);
        if (content.id == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, content.id);
        }
        if (content.parentId == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, content.parentId);
        }
        if (content.title == null) {
            statement.bindNull(4);
        } else {
            statement.bindString(4, content.title);
        }
        if (content.body == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, content.body);
        }
        // index is bound again as the WHERE key, so uid is set to the value it already has; an
        // index with no matching row updates nothing.
        statement.bindLong(6, content.index);
    }
}
