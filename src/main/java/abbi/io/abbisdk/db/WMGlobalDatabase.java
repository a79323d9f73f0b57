package abbi.io.abbisdk.db;

import abbi.io.abbisdk.WMDataDao;

import androidx.room.RoomDatabase;

/**
 * Database shared through WMContentProvider: one key/value table (WMData). Room builds
 * WMGlobalDatabase_Impl.
 */
public abstract class WMGlobalDatabase extends RoomDatabase {
    public abstract WMDataDao wmDataDao();
}
