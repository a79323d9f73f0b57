// Stand-in for the device that hosts the app under Robolectric: it puts SoLoader in test mode (React
// Native's native libraries don't exist for this host) and installs the AndroidKeyStore stand-in,
// then starts MainApplication as the device would.
package stubs;

import com.facebook.soloader.SoLoader;

import fr.minetor.pro.MainApplication;

public class HostApplication extends MainApplication {
  @Override
  public void onCreate() {
    SoLoader.setInTestMode();
    AndroidKeyStoreStandIn.install();
    super.onCreate();
  }
}
