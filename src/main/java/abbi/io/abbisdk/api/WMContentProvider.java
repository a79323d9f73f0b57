/*
 * Exposes a Room-backed key/value table through an Android content provider at a fixed content
 * URI. onCreate opens the database with the application context when one is registered, else with
 * the provider's own context; query, insert and update then go through the DAO and do nothing when
 * it was never created.
 */
package abbi.io.abbisdk.api;

import abbi.io.abbisdk.ApplicationHolder;
import abbi.io.abbisdk.AppInspector;
import abbi.io.abbisdk.NamedValue;
import abbi.io.abbisdk.SynoTorLog;
import abbi.io.abbisdk.WMDataDao;
import abbi.io.abbisdk.db.WMGlobalDatabase;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.room.Room;

public class WMContentProvider extends ContentProvider {
    public static final Uri CONTENT_URI = createContentUri("abbi.io.abbisdk.abbi.io.abbisdk.api.WMContentProvider");
    /**
     * Stays null when onCreate found no context, which turns every data call into a no-op.
     */
    public WMDataDao mWmDataDao;

    public static Uri createContentUri(String authority) {
        return Uri.parse(new StringBuilder()
          .append("content://")
          .append(authority)
          .append("/wmData")
          .toString());
    }

    @Override
    public boolean onCreate() {

        Context context = null;
        Application app = ApplicationHolder.getApplication();

        if (app != null) {
            context = app.getApplicationContext();
        } else {
            // Providers are created before the Application, so ABBI.start has not run yet.
            context = getContext();
        }

        if (context != null) {
            WMGlobalDatabase db = Room.databaseBuilder(context, WMGlobalDatabase.class, "synotorGlobal").build();
            mWmDataDao = db.wmDataDao();
        }
        // Returns true even when no DAO was built, so the provider still counts as loaded.
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor c = null;

        if (mWmDataDao != null) {
            // The selection string is used as the key; uri, projection, selection args and sort
            // order are ignored.
            c = mWmDataDao.queryByKey(selection);
        }

        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        try {
            if (values != null && mWmDataDao != null) {
                for (String key : values.keySet()) {
                    // Each key becomes its own row with its value read as a string; the method
                    // returns null rather than a row URI.
                    mWmDataDao.insert(new NamedValue(key, values.getAsString(key)));
                }
            }
        } catch (Exception e) {
            // Keys handled before the failing one stay inserted.
            SynoTorLog.error("failed to insert value " + e.getMessage());
        }

        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        int count = 0;
        try {
            if (values != null && mWmDataDao != null) {
                for (String key : values.keySet()) {
                    // Keys with no stored row are skipped and not counted, so two keys with one
                    // already stored return 1.
                    NamedValue namedValue = mWmDataDao.findByKey(key);
                    if (namedValue != null) {
                        namedValue.value = values.getAsString(key);
                        mWmDataDao.update(namedValue);
                        count++;
                    }
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to update value " + e.getMessage());
        }

        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

}
