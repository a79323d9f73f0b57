/*
 * Builds and opens the shared key/value database through Room. createOpenHelper supplies the
 * single WMData table, and onOpen binds the database and starts change tracking over it. wmDataDao
 * creates one WmDataDaoImpl on the first call and returns it afterwards.
 */
package abbi.io.abbisdk.db;

import abbi.io.abbisdk.WMDataDao;
import abbi.io.abbisdk.WmDataDaoImpl;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

/**
 * Written by hand in the shape Room's compiler would give (no annotation processor runs here).
 * Room.databaseBuilder(context, WMGlobalDatabase.class, name) finds this class by its name. The
 * WMData table has the columns WmDataDaoImpl and its adapters bind.
 */
public final class WMGlobalDatabase_Impl extends WMGlobalDatabase {
    public volatile WMDataDao wmDataDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Version 1, with one string as both identity hashes Room keeps in the file and checks on
        // later opens.
        RoomOpenHelper callback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Only uid is unique; `key` carries no unique constraint.
                db.execSQL("CREATE TABLE IF NOT EXISTS `WMData` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `key` TEXT, `value` TEXT)");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `WMData`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Stored before the tracker starts, since the tracker reads through it.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Any existing schema passes this check.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "wm_global_database_v1", "wm_global_database_v1");
        SupportSQLiteOpenHelper.Configuration helperConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(callback)
                .build();
        return config.sqliteOpenHelperFactory.create(helperConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, java.util.Set<String>>(0), "WMData");
    }

    @Override
    public void clearAllTables() {
        // Must run off the main thread. The delete runs in a transaction, then the log is
        // checkpointed and the file vacuumed once no outer transaction remains open.
        assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            db.execSQL("DELETE FROM `WMData`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public WMDataDao wmDataDao() {
        // Unlocked fast path; the check repeated under the lock keeps a single DAO instance when
        // threads race.
        if (wmDataDao != null) {
            return wmDataDao;
        }
        synchronized (this) {
            if (wmDataDao == null) {
                wmDataDao = new WmDataDaoImpl(this);
            }
            return wmDataDao;
        }
    }
}
