/*
 * Encrypts and decrypts strings with AES keys held in the Android keystore, writing each result as
 * Base64 parts joined by ']'. The constructor opens the keystore, builds the CBC fallback and,
 * given a context, loads or creates the GCM key in secretKey. encryptString and decryptString try
 * AES-GCM with that key first, and when it yields nothing they use the fallback's AES-CBC/PKCS7
 * key stored under a second alias. Both forms store the IV first and the ciphertext second, so
 * decryption tells them apart only by trying GCM first. Most failures are logged and come back as
 * null results.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

public class KeyStoreCipher {
    /**
     * Opened once in the constructor; if that fails it stays null and the GCM key lookups skip.
     */
    public KeyStore keyStore;
    /**
     * The GCM key under ALIAS; it stays null without a context or on failure, and encryptGcm then
     * fails and returns null.
     */
    public SecretKey secretKey;
    /**
     * Created right after the keystore loads, so it is null whenever opening the keystore throws.
     */
    public FallbackCipher fallback;

    public KeyStoreCipher(Context context) {
        try {

            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // load(null) opens the Android keystore, which takes no stream or password.
            keyStore.load(null);

            fallback = new FallbackCipher();
        }
        catch (Exception e) {
            SynoTorLog.error(e.toString());
        }

        try {
            if(context != null) {
                // Without a context no GCM key is loaded, so GCM calls fail and strings go through
                // the fallback.
                loadOrCreateKey(context);
            }
        }
        catch (Exception e) {
            SynoTorLog.error(e.toString());
        }
    }

    /**
     * Parts of one encrypted value; tag is set only when parsed from a three-part string, never by
     * encryptGcm.
     */
    public static class CipherPayload {
        public byte[] iv;
        public byte[] data;
        public byte[] tag;

        public CipherPayload() {
            iv = null;
            data = null;
            tag = null;
        }
    }

    public final byte[] decryptGcm(CipherPayload _payload) {
        byte[] res = null;

        if(_payload != null && _payload.data != null) {
            try {
                Cipher cipher = Cipher.getInstance(AES_GCM);
                // 128 is the tag length in bits; the JCA GCM cipher carries the tag at the end of
                // data, and a wrong key or altered data fails the tag check, is logged and returns
                // null.
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, _payload.iv));
                res = cipher.doFinal(_payload.data);
            }
            catch (Exception e) {
                SynoTorLog.error(e.toString());
            }
        }

        return res;
    }

    public String decryptString(String _data) throws Exception {
        String res = null;

        if(_data != null && _data.length() > 0) {
            CipherPayload payload = new CipherPayload();
            // ']' is matched as a literal bracket. At least two parts are needed; a single part
            // throws ArrayIndexOutOfBoundsException to the caller.
            String[] components = _data.split(PARAM_SEPARATOR);
            payload.iv = base64Decode(components[0]);
            payload.data = base64Decode(components[1]);

            if(components.length > 2)
            {
                payload.tag = base64Decode(components[2]);
            }

            byte[] byteArrayRes = null;

            try {
                byteArrayRes = decryptGcm(payload);
            }
            catch (Exception ex)
            {
                SynoTorLog.error(ex.toString());
            }


            // A null GCM result, from a bad tag, a wrong key or no key, falls through to CBC with
            // the same IV and data.
            if(byteArrayRes != null) {
                res = new String(byteArrayRes, 0, byteArrayRes.length, "UTF-8");
            }
            else if(fallback != null) {
                try {
                    Cipher cipher = Cipher.getInstance(fallback.transformation);
                    // CBC needs the 16-byte IV saved at encryption; a 12-byte GCM IV here makes
                    // init throw, which is logged and leaves null.
                    cipher.init(Cipher.DECRYPT_MODE, fallback.getOrCreateKey(), new IvParameterSpec(payload.iv));
                    byteArrayRes = cipher.doFinal(payload.data);
                    // An empty plaintext counts as failure and yields null.
                    if(byteArrayRes != null && byteArrayRes.length > 0) {
                        res = new String(byteArrayRes, 0, byteArrayRes.length, "UTF-8");
                    }
                }
                catch (Exception ex) {
                    SynoTorLog.error(ex.getMessage());
                }
            }

        }

        return res;
    }
    public String encryptString(String _data) throws Exception {
        String res = null;

        if(_data != null && _data.length() > 0) {
            byte[] bytes = _data.getBytes("UTF-8");
            CipherPayload payload = null;

            try {
                payload = encryptGcm(bytes);
            }
            catch (Exception ex) {
                SynoTorLog.error(ex.getLocalizedMessage());
            }


            if(payload != null) {
                // GCM output becomes "iv]data", since encryptGcm leaves tag null.
                res = joinPayload(payload);
            }
            else if(fallback != null) {
                bytes = _data.getBytes("UTF-8");
                try {
                    Cipher cipher = Cipher.getInstance(fallback.transformation);
                    // The fallback key requires randomized encryption, so no IV is passed; the
                    // cipher picks one and getIV reads it back for storage.
                    cipher.init(Cipher.ENCRYPT_MODE, fallback.getOrCreateKey());
                    byte[] iv = cipher.getIV();
                    byte[] byteArrayRes = null;

                    byteArrayRes = cipher.doFinal(bytes);

                    if(byteArrayRes != null && iv != null) {
                        res = base64Encode(iv) + PARAM_SEPARATOR + base64Encode(byteArrayRes);
                    }
                } catch (Exception ex) {
                    SynoTorLog.error(ex.getMessage());
                }
            }
        }

        return res;
    }

    public final CipherPayload encryptGcm(byte[] _data) {
        CipherPayload res = null;

        if(_data != null && _data.length > 0) {
            // 12 random bytes is the standard GCM IV length, and a fresh IV per call keeps IVs
            // from repeating under one key.
            byte[] iv = new byte[12];
            SecureRandom random = new SecureRandom();
            random.nextBytes(iv);

            try {
                Cipher cipher = Cipher.getInstance(AES_GCM);
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));

                CipherPayload payload = new CipherPayload();

                // getIV returns the IV given to init, so payload.iv equals iv.
                payload.iv = cipher.getIV();
                payload.data = cipher.doFinal(_data);
                res = payload;
            }
            catch (Exception ex)
            {
                SynoTorLog.error("offline" + ex.toString());
            }
        }

        return res;
    }

    public final void loadOrCreateKey(Context context) {

        try {
            // The key is generated only when the alias is absent, so an existing key is kept.
            if(keyStore != null && !keyStore.containsAlias(ALIAS)) {
                // Create new key if needed
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                // Allows only GCM without padding, and turns off required randomized encryption so
                // that the caller-chosen IV in encryptGcm is accepted.
                keyGenerator.init(new KeyGenParameterSpec.Builder(
                        ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setCertificateSubject(new X500Principal("CN = Secured Preference Store, O = Devliving Online"))
                        .setCertificateSerialNumber(BigInteger.ONE)
                        .setKeySize(256)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(false)
                        .build()
                );
                keyGenerator.generateKey();
            }
        }
        catch (Exception e) {
            SynoTorLog.error(e.toString());
        }


        //Load the secret key from the Android Key Store
        try {
            // Loads whatever SecretKey sits under ALIAS, even if generation above failed.
            if(keyStore != null && keyStore.containsAlias(ALIAS) && keyStore.getKey(ALIAS, null) instanceof SecretKey) {
                secretKey = (SecretKey) keyStore.getKey(ALIAS, null);
            }
        } catch (Exception e) {
            SynoTorLog.error(e.toString());
        }
    }

    /**
     * Inner class, so it shares the outer keyStore; supplies the CBC key under its own alias.
     */
    public class FallbackCipher {

        /**
         * Evaluates to AES/CBC/PKCS7Padding.
         */
        public final String transformation =  String.format("%s/%s/%s", KeyProperties.KEY_ALGORITHM_AES, KeyProperties.BLOCK_MODE_CBC, KeyProperties.ENCRYPTION_PADDING_PKCS7);

        public final SecretKey getOrCreateKey() {
            SecretKey res = null;
            try {
                KeyStore ks = keyStore;
                if (ks != null) {
                    KeyStore.Entry entry = ks.getEntry("wm_aes_secret", null);
                    if (entry != null) {
                        // The cast expects a secret-key entry; any other entry type throws, is
                        // logged, and a new key is generated under the same alias.
                        SecretKey secretKey = ((KeyStore.SecretKeyEntry) entry).getSecretKey();

                        if (secretKey != null) {
                            return secretKey;
                        }
                    }
                }
            }
            catch (Exception ex) {
                SynoTorLog.error(ex.getMessage());
            }

            // No stored key could be read, so create one
            try {
                // A key generated here replaces any entry already under that alias.
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyGenerator.init(new KeyGenParameterSpec.Builder(
                        "wm_aes_secret",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setUserAuthenticationRequired(false)
                        .setRandomizedEncryptionRequired(true)
                        .build());

                res = keyGenerator.generateKey();
            }
            catch (Exception ex) {
                SynoTorLog.error(ex.getMessage());
            }

            // Null when generation also fails; Cipher.init then throws, and the caller logs it and
            // returns null.
            return res;
        }
    }

    public static byte[] base64Decode(String _data) {
        // Invalid Base64 throws IllegalArgumentException, which decryptString does not catch.
        return Base64.decode(_data, Base64.NO_WRAP);
    }

    public static String base64Encode(final byte[] _data) {
        // NO_WRAP keeps the output on one line, and the Base64 alphabet has no ']', so no part
        // contains the separator.
        return Base64.encodeToString(_data, Base64.NO_WRAP);
    }

    public final String joinPayload(CipherPayload _payload) {
        String res = null;
        // Needs both iv and data, else returns null; _payload itself must not be null.
        if(_payload.data != null && _payload.iv != null) {
            if(_payload.tag != null) {
                res = base64Encode(_payload.iv) + PARAM_SEPARATOR + base64Encode(_payload.data) + PARAM_SEPARATOR + base64Encode(_payload.tag);
            }
            else {
                res = base64Encode(_payload.iv) + PARAM_SEPARATOR + base64Encode(_payload.data);
            }
        }

        return res;
    }

    /**
     * Alias of the GCM key, separate from the fallback's alias.
     */
    private static final String ALIAS = "sps_aes_key";
    private static final String AES_GCM = "AES/GCM/NoPadding";
    private static final String PARAM_SEPARATOR = "]";
}
