// Stand-in for React Native's native map, whose library (reactnativejni) does not exist for this host:
// a Robolectric shadow that keeps the puts in a Java map.
package stubs;

import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
public class ShadowWritableNativeMap {
  private final Map<String, Object> values = new HashMap<>();

  @Implementation
  protected void __constructor__() {
  }

  @Implementation
  protected void putInt(String key, int value) {
    values.put(key, value);
  }

  public Map<String, Object> values() {
    return values;
  }
}
