/*
 * Room insertion adapter that writes one PromotionContent as a row of the Promotion table and
 * aborts the statement on a constraint conflict.
 */
package abbi.io.abbisdk;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public class PromotionInsertionAdapter extends EntityInsertionAdapter<PromotionContent> {
    public PromotionInsertionAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    public String createQuery() {
        // nullif(?, 0) stores an index of 0 as NULL in uid, so an entity whose index is still 0
        // does not insert a literal 0 key.
        return "INSERT OR ABORT INTO `Promotion` (`uid`,`promotion_id`,`revision_id`,`context_id`,`content`) VALUES (nullif(?, 0),?,?,?,?)";
    }

    @Override
    public void bind(SupportSQLiteStatement statement, PromotionContent content) {
        // Bind positions follow the column list: index to uid, id to promotion_id, parentId to
        // revision_id, title to context_id, body to content.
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
    }
}
