/*
 * Keeps a device ID and an authentication key in encrypted shared preferences, backed by an
 * AES-256-GCM master key from the Android keystore. initEncryptedSharedPreferences must succeed
 * before reads or writes do anything. Until then, readFromKeyStore returns an empty list and
 * writeToKeyStore returns SECURE_STORE_ESP_ERROR. The key bytes are stored as an uppercase hex
 * string.
 */
package fr.minetor.pro.billeo;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.util.ArrayList;
import java.util.Arrays;

public class SecureStore {

  public static final String LOG_TAG = "SecureStore";

  public static final int SECURE_STORE_OK = 0;
  public static final int SECURE_STORE_EXCEPTION = 1;
  public static final int SECURE_STORE_ESP_ERROR = 2;

  private static final String AUTHENTICATION_KEY_SHARED_PREFS_KEY = "AUTHENTICATION_KEY";
  private static final String DEVICE_ID_SHARED_PREFS_KEY = "DEVICE_ID";

  /**
   * Stays null if creation fails, so a later init call tries again.
   */
  private static SharedPreferences encryptedSharedPrefs = null;
  private static final String ENCRYPTED_SHARED_PREFS_NAME = "ENCRYPTED_SHARED_PREFS";

  public static int initEncryptedSharedPreferences(Context context) {
    if (encryptedSharedPrefs != null) {
      return SECURE_STORE_OK;
    }
    try {
      String keyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);

      encryptedSharedPrefs =
            EncryptedSharedPreferences.create(
                    ENCRYPTED_SHARED_PREFS_NAME,
                    keyAlias,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    } catch (Exception e) {
        // Every failure during key or preferences creation collapses into this one code.
        return SECURE_STORE_EXCEPTION;
    }
    return SECURE_STORE_OK;
  }

  public static ArrayList<String> readFromKeyStore() {
    if (encryptedSharedPrefs == null)
      return new ArrayList(0);      
    // Either value is null if it was never written; the list always holds the device ID first,
    // then the key.
    String device_id = encryptedSharedPrefs.getString(DEVICE_ID_SHARED_PREFS_KEY, null);
    String auth_key = encryptedSharedPrefs.getString(AUTHENTICATION_KEY_SHARED_PREFS_KEY, null);
    return new ArrayList(Arrays.asList(device_id, auth_key));
  }

  public static int writeToKeyStore(String deviceId, byte[] encodedAuthenticationKey) {
    if (encryptedSharedPrefs == null)
      return SECURE_STORE_ESP_ERROR;      
    // convert encoded key (bytes) to String
    String authenticationKey = Utils.stringFromBytes(encodedAuthenticationKey);
    // store them
    encryptedSharedPrefs
            .edit()
            .putString(DEVICE_ID_SHARED_PREFS_KEY, deviceId)
            .putString(AUTHENTICATION_KEY_SHARED_PREFS_KEY, authenticationKey)
            .apply();
    return SECURE_STORE_OK;
  }
}
