package abbi.io.abbisdk;

import java.util.List;

/**
 * Access to the `WMUserData` table, which keeps each stored preference file of a user as one
 * row (key = file name, tableId = user file, content = JSON text). Implemented by UserDataDao2.
 */
public interface UserDataDao {
    void insert(LabeledValue labeledValue);

    void update(LabeledValue labeledValue);

    LabeledValue getByKeyAndTableId(String key, String tableId);

    List<LabeledValue> getAllByTableId(String tableId);

    void insertOrReplace(LabeledValue labeledValue);
}
