/*
 * Hosts the React Native app in an Android activity. It mounts the JavaScript component named by
 * getMainComponentName in a root view with Fabric turned off, and initializes SoLoader after the
 * activity is created.
 */
package fr.minetor.pro;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.facebook.soloader.SoLoader;

public class MainActivity extends ReactActivity {
  @Override
  public ReactActivityDelegate createReactActivityDelegate() {
    return new MainActivityDelegate(this, getMainComponentName());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Passing null instead of savedInstanceState keeps the superclass from receiving restored
    // state, so a recreated activity starts fresh.
    super.onCreate(null);
    SoLoader.init(this, /* native exopackage */ false);
  }

  public static class MainActivityDelegate extends ReactActivityDelegate {
    public MainActivityDelegate(ReactActivity activity, String mainComponentName) {
      super(activity, mainComponentName);
    }

    @Override
    public ReactRootView createRootView() {
      ReactRootView reactRootView = new ReactRootView(getContext());
      // Fabric off: this root view renders with the non-Fabric renderer.
      reactRootView.setIsFabric(false);
      return reactRootView;
    }
  }

  @Override
  public String getMainComponentName() {
    // Must match the component name registered on the JavaScript side.
    return "MinetorDoctor";
  }
}
