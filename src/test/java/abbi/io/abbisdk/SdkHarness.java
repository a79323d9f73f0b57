package abbi.io.abbisdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.synotor.RNSynoTorSdkModule;
import com.synotor.RNSynoTorSdkPackage;

import fr.minetor.pro.MainActivity;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.JsHost;
import stubs.SdkServer;

/**
 * Starts the SDK as the app does, against the server stand-in. A test class:
 * <pre>
 *   SdkServer server = new SdkServer();          // then server.addApp(key, definition), addCampaign(..)
 *   SdkHarness sdk = SdkHarness.start(server, key, secret);  // MainActivity up, then start() as JS calls it
 *   sdk.await("session started", () -> !server.events("session_started").isEmpty());
 * </pre>
 * Start at most once per test class, in one test method: each class runs in a JVM of its own, but the
 * tests of a class share the SDK's singletons while Robolectric gives each test a new Application and
 * main looper, so a second start in the same class is refused by ABBI. SDK_LOG=1 in the environment
 * prints the SDK's log.
 */
public final class SdkHarness {
  public static final long TIMEOUT_MS = 20000;

  public final SdkServer server;
  public final ActivityController<MainActivity> activity;
  public final RNSynoTorSdkModule module;

  private SdkHarness(SdkServer server, ActivityController<MainActivity> activity, RNSynoTorSdkModule module) {
    this.server = server;
    this.activity = activity;
    this.module = module;
  }

  /** Points the SDK at the server, starts MainActivity, then the SDK through the host's module. */
  public static SdkHarness start(SdkServer server, String appKey, String secret) {
    server.pointSdkAtIt();
    if (System.getenv("SDK_LOG") != null) {
      SynoTorLog.enabled = true;
      ShadowLog.stream = System.out;
    }
    ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
    RNSynoTorSdkModule module = module();
    module.start(appKey, secret);
    return new SdkHarness(server, activity, module);
  }

  /** The SDK's module, taken from the host's package list as React Native does. */
  public static RNSynoTorSdkModule module() {
    ReactApplication app = (ReactApplication) RuntimeEnvironment.getApplication();
    JsHost js = new JsHost(RuntimeEnvironment.getApplication());
    for (ReactPackage reactPackage : app.getReactNativeHost().getReactInstanceManager().getPackages()) {
      if (reactPackage instanceof RNSynoTorSdkPackage) {
        for (NativeModule module : reactPackage.createNativeModules(js)) {
          if (module instanceof RNSynoTorSdkModule) {
            return (RNSynoTorSdkModule) module;
          }
        }
      }
    }
    throw new AssertionError("no RNSynoTorSdk module among the host's packages");
  }

  /**
   * Runs the main looper's tasks and waits until condition holds; fails after TIMEOUT_MS. The
   * looper clock moves on with real time, so delayed posts (the campaign decider's 1 s passes on its
   * worker thread, delayed main-thread tasks) come due as on a device.
   */
  public static void await(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + TIMEOUT_MS;
    while (true) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for: " + what);
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Waits until the server has received at least count events of this type, and returns them. */
  public List<JSONObject> awaitEvents(String type, int count) {
    await(count + " " + type + " event(s)", () -> server.events(type).size() >= count);
    return server.events(type);
  }

  /** The posted events of this type. */
  public List<JSONObject> events(String type) {
    return server.events(type);
  }
}
