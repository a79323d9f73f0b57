package abbi.io.abbisdk;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Permission checks used while collecting device data.
 */
public class PermissionUtils {

    /**
     * True when the app holds the permission. A null context or a failed check gives false.
     */
    public static boolean hasPermission(Context context, String permission) {
        try {
            return context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            SynoTorLog.error("failed to check permission " + permission + " " + e.getMessage());
            return false;
        }
    }
}
