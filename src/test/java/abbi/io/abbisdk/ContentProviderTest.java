/*
 * Writes, reads and updates rows through the application's ContentResolver, submitting every call
 * to one background executor and awaiting it. It then reads the same keys through the SDK's user
 * attributes. A row is looked up by passing its key as the selection string and reading the value
 * column. The app definition turns global storage on, and the test waits until the SDK has loaded
 * it before using the provider.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;

import abbi.io.abbisdk.api.WMContentProvider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SdkServer;

/**
 * The global storage (WMContentProvider, declared in the manifest): rows written and read by key
 * through a ContentResolver as another app does (off the main thread, as a binder call comes), and
 * read by the SDK's user attributes when the app definition turns global storage on.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {
  /**
   * A single thread, so the calls run one after another in the order they are submitted.
   */
  final ExecutorService binder = Executors.newSingleThreadExecutor();

  <T> T offMain(Callable<T> call) throws Exception {
    // Blocks until the result arrives. A call still running after 10 seconds fails with a
    // TimeoutException, and an exception thrown inside surfaces as an ExecutionException.
    return binder.submit(call).get(10, TimeUnit.SECONDS);
  }

  static String value(ContentResolver resolver, String key) {
    // The key goes in the selection argument, with no projection or arguments. Only the first row
    // is read, and a key with no row gives null.
    try (Cursor cursor = resolver.query(WMContentProvider.CONTENT_URI, null, key, null, null)) {
      return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("value")) : null;
    }
  }

  @Test
  public void rowsAreInsertedQueriedAndUpdatedByKeyAndReadByTheSdk() throws Exception {
    SdkServer server = new SdkServer();
    server.addApp("app-key", new JSONObject("{\"enabled\":true,\"__ctx__\":{\"app\":{\"global_storage\":{\"enabled\":true}}}}"));
    SdkHarness.start(server, "app-key", "secret");
    SdkHarness.await("app definition", () -> AppInspector.getInstance().remoteConfig != null);
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    ContentValues values = new ContentValues();
    values.put("tier", "gold");
    values.put("region", "north");
    // One ContentValues carries both keys, and each is read back on its own below.
    offMain(() -> resolver.insert(WMContentProvider.CONTENT_URI, values));
    assertEquals("gold", offMain(() -> value(resolver, "tier")));
    assertEquals("north", offMain(() -> value(resolver, "region")));
    assertEquals(null, offMain(() -> value(resolver, "missing")));

    ContentValues update = new ContentValues();
    update.put("tier", "platinum");
    // "missing" has no row, so this entry checks that an update does not create one.
    update.put("missing", "x");
    offMain(() -> resolver.update(WMContentProvider.CONTENT_URI, update, null, null));
    assertEquals("platinum", offMain(() -> value(resolver, "tier")));
    // An update only changes rows that exist.
    assertEquals(null, offMain(() -> value(resolver, "missing")));

    // The SDK's attributes return the provider's current value: platinum after the update, not the
    // inserted gold.
    assertEquals("platinum", offMain(() -> UserData.getInstance().userAttributes.getAttribute("tier")));
    assertEquals("north", offMain(() -> UserData.getInstance().userAttributes.getAttribute("region")));
  }
}
