/*
 * Checks SecureStore before and after its encrypted preferences are initialised. Until then,
 * reading gives an empty list and writing gives SECURE_STORE_ESP_ERROR. Without the
 * AndroidKeyStore provider, init gives SECURE_STORE_EXCEPTION. Once the provider is installed,
 * init succeeds and the stored key reads back as uppercase hex.
 */
package fr.minetor.pro.billeo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Security;
import java.util.Arrays;
import java.util.Collections;

import stubs.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {
  @Test
  public void keepsTheDeviceIdAndTheKeyInHexOnceInitialised() {
    assertEquals(Collections.emptyList(), SecureStore.readFromKeyStore());
    assertEquals(SecureStore.SECURE_STORE_ESP_ERROR, SecureStore.writeToKeyStore("device-1", new byte[] {1}));
    // Removing the provider makes the next init fail, before the install below puts one back.
    Security.removeProvider("AndroidKeyStore");
    assertEquals(SecureStore.SECURE_STORE_EXCEPTION, SecureStore.initEncryptedSharedPreferences(RuntimeEnvironment.getApplication()));
    AndroidKeyStoreStandIn.install();

    assertEquals(SecureStore.SECURE_STORE_OK, SecureStore.initEncryptedSharedPreferences(RuntimeEnvironment.getApplication()));
    // After init but before any write, the read gives two nulls rather than an empty list.
    assertEquals(Arrays.asList(null, null), SecureStore.readFromKeyStore());
    assertEquals(SecureStore.SECURE_STORE_OK, SecureStore.writeToKeyStore("device-1", new byte[] {0x0A, (byte) 0xFF, 0x00}));

    // The bytes 0x0A, 0xFF and 0x00 read back as "0AFF00", two digits for each byte, keeping the
    // leading zero.
    assertEquals(Arrays.asList("device-1", "0AFF00"), SecureStore.readFromKeyStore());
  }

  @Test
  public void hexFormsUseTwoUppercaseDigitsForEveryByte() {
    assertEquals("", Utils.stringFromBytes(new byte[0]));
    // 0x80 is -128 as a Java byte, yet it is expected as "80", not as a negative value.
    assertEquals("007F80FF", Utils.stringFromBytes(new byte[] {0x00, 0x7F, (byte) 0x80, (byte) 0xFF}));
  }
}
