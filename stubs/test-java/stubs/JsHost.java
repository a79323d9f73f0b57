// Stand-in for the JavaScript side of React Native, which does not run on this host: a React context
// that records the device events native modules emit to JavaScript.
package stubs;

import android.content.Context;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JsHost extends ReactApplicationContext {
  /** Each emitted event as {name, data}. */
  public final List<Object[]> events = new CopyOnWriteArrayList<>();

  public JsHost(Context context) {
    super(context);
  }

  @Override
  public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
    if (moduleInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
      return super.getJSModule(moduleInterface);
    }
    return moduleInterface.cast(Proxy.newProxyInstance(moduleInterface.getClassLoader(),
        new Class<?>[] {moduleInterface}, (proxy, method, args) -> {
          if (method.getName().equals("emit")) {
            events.add(args);
          }
          return null;
        }));
  }
}
