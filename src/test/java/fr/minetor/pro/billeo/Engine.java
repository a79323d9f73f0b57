package fr.minetor.pro.billeo;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import stubs.JsHost;
import stubs.ShadowWritableNativeMap;

import org.robolectric.shadow.api.Shadow;

import com.facebook.react.bridge.WritableMap;

/** Reaches the card engine module as the app joins it: through the host's package list. */
public final class Engine {
  private Engine() {
  }

  public static BilleoEngineModule module(JsHost js) {
    ReactApplication app = (ReactApplication) RuntimeEnvironment.getApplication();
    for (ReactPackage reactPackage : app.getReactNativeHost().getReactInstanceManager().getPackages()) {
      if (reactPackage instanceof BilleoEnginePackage) {
        for (NativeModule module : reactPackage.createNativeModules(js)) {
          if (module.getName().equals("BilleoEngine")) {
            return (BilleoEngineModule) module;
          }
        }
      }
    }
    throw new AssertionError("no BilleoEngine module among the host's packages");
  }

  /** Calls callApi as JavaScript does; returns "ok: <result>" or "error: <message>". */
  public static String callApi(BilleoEngineModule module, String request, String... abis) throws Exception {
    ShadowBuild.setSupportedAbis(abis);
    CompletableFuture<String> outcome = new CompletableFuture<>();
    module.callApi(request, args -> outcome.complete("ok: " + args[0]), args -> outcome.complete("error: " + args[0]));
    return outcome.get(10, TimeUnit.SECONDS);
  }

  /** Starts the engine on an arm64 device, so that its card event listener is set. */
  public static JsHost started() throws Exception {
    JsHost js = new JsHost(RuntimeEnvironment.getApplication());
    callApi(module(js), "{}", "arm64-v8a");
    return js;
  }

  /** The codes of the READER_EVENTs JavaScript received. */
  public static List<Integer> readerEvents(JsHost js) {
    List<Integer> codes = new ArrayList<>();
    for (Object[] event : js.events) {
      if ("READER_EVENT".equals(event[0])) {
        ShadowWritableNativeMap map = Shadow.extract((WritableMap) event[1]);
        codes.add((Integer) map.values().get("code"));
      }
    }
    return codes;
  }
}
