package abbi.io.abbisdk.db;

import abbi.io.abbisdk.PromotionDao;
import abbi.io.abbisdk.TranslationDao;
import abbi.io.abbisdk.UserDataDao;

import androidx.room.RoomDatabase;

/**
 * The SDK's local Room database: per-user stored preference files (WMUserData), campaign
 * translations (WMTranslation) and cached campaigns (Promotion). Room builds WMDatabase_Impl.
 */
public abstract class WMDatabase extends RoomDatabase {
    public abstract UserDataDao storageDao();

    public abstract TranslationDao promoMapDao();

    public abstract PromotionDao promotionDao();
}
