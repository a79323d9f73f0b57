package abbi.io.abbisdk;

import android.database.Cursor;

/**
 * Access to the `WMData` key/value table of the global database, served to other apps by
 * WMContentProvider. Implemented by WmDataDaoImpl.
 */
public interface WMDataDao {
    Cursor queryByKey(String key);

    void insert(NamedValue data);

    void update(NamedValue data);

    NamedValue findByKey(String key);
}
