/*
 * Builds and opens the SDK's local SQLite database through Room and hands out its three DAOs.
 * createOpenHelper gives Room's open helper the three table definitions to create. onOpen binds
 * the opened database to this instance and starts change tracking over the same three table names.
 * Each DAO getter creates its DAO on the first call and returns that same instance afterwards.
 * clearAllTables empties all three tables off the main thread.
 */
package abbi.io.abbisdk.db;

import abbi.io.abbisdk.PromotionDao;
import abbi.io.abbisdk.PromotionDaoImpl;
import abbi.io.abbisdk.TranslationDao;
import abbi.io.abbisdk.TranslationDao2;
import abbi.io.abbisdk.UserDataDao;
import abbi.io.abbisdk.UserDataDao2;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

/**
 * Written by hand in the shape Room's compiler would give (no annotation processor runs here).
 * Room.databaseBuilder(context, WMDatabase.class, name) finds this class by its name. The tables
 * have the columns the DAO implementations bind.
 */
public final class WMDatabase_Impl extends WMDatabase {
    /**
     * Created lazily by the getters below; volatile so a thread that reads a non-null DAO also
     * sees it fully constructed.
     */
    public volatile UserDataDao userDataDao;
    public volatile TranslationDao translationDao;
    public volatile PromotionDao promotionDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Schema version 1. The same string is given as identity hash and legacy hash, which Room
        // keeps with the database and compares on later opens.
        RoomOpenHelper callback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `WMUserData` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `key` TEXT, `tableId` TEXT, `content` TEXT, `encrypted` INTEGER NOT NULL)");
                // The composite primary key allows one row per context id and key pair; the other
                // two tables are keyed only by an autoincrement uid.
                db.execSQL("CREATE TABLE IF NOT EXISTS `WMTranslation` (`contextId` TEXT NOT NULL, `key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`contextId`, `key`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `Promotion` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `promotion_id` TEXT, `revision_id` TEXT, `context_id` TEXT, `content` TEXT)");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `WMUserData`");
                db.execSQL("DROP TABLE IF EXISTS `WMTranslation`");
                db.execSQL("DROP TABLE IF EXISTS `Promotion`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The database is stored before the tracker starts because the tracker and
                // RoomDatabase's query methods run through it.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Reports any schema as valid, so this check never stops Room from opening the
                // file.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "wm_database_v1", "wm_database_v1");
        SupportSQLiteOpenHelper.Configuration helperConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(callback)
                .build();
        return config.sqliteOpenHelperFactory.create(helperConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // These names must match the created tables for change tracking; the empty maps declare no
        // shadow tables and no views.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, java.util.Set<String>>(0),
                "WMUserData", "WMTranslation", "Promotion");
    }

    @Override
    public void clearAllTables() {
        assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            // All three deletes share one transaction, so on a failure no table is left emptied on
            // its own.
            beginTransaction();
            db.execSQL("DELETE FROM `WMUserData`");
            db.execSQL("DELETE FROM `WMTranslation`");
            db.execSQL("DELETE FROM `Promotion`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
            // After the transaction ends, the checkpoint flushes the write-ahead log and VACUUM
            // shrinks the file; VACUUM is skipped while an outer transaction is still open, since
            // SQLite cannot vacuum inside one.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public UserDataDao storageDao() {
        // The unlocked read serves the common case, and the second check under the lock stops two
        // racing threads from creating two DAOs.
        if (userDataDao != null) {
            return userDataDao;
        }
        synchronized (this) {
            if (userDataDao == null) {
                userDataDao = new UserDataDao2(this);
            }
            return userDataDao;
        }
    }

    @Override
    public TranslationDao promoMapDao() {
        if (translationDao != null) {
            return translationDao;
        }
        synchronized (this) {
            if (translationDao == null) {
                translationDao = new TranslationDao2(this);
            }
            return translationDao;
        }
    }

    @Override
    public PromotionDao promotionDao() {
        if (promotionDao != null) {
            return promotionDao;
        }
        synchronized (this) {
            if (promotionDao == null) {
                promotionDao = new PromotionDaoImpl(this);
            }
            return promotionDao;
        }
    }
}
