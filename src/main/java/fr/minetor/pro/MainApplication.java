/*
 * Sets up the app's React Native host: it lists the packages whose native modules JavaScript can
 * call, names index as the entry module, and keeps the legacy bridge because the new-architecture
 * flag is false. With that flag false, the TurboModule delegate builder and the JSI package both
 * return null, so the Fabric setup inside them is never reached. onCreate() sets the TurboModule
 * feature flag to match and initialises SoLoader, which must happen before React Native loads its
 * native libraries.
 */
package fr.minetor.pro;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.JSIModuleProvider;
import com.facebook.react.bridge.JSIModuleSpec;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.config.ReactFeatureFlags;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.react.fabric.CoreComponentsRegistry;
import com.facebook.react.fabric.FabricJSIModuleProvider;
import com.facebook.react.fabric.ReactNativeConfig;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManagerRegistry;
import com.facebook.soloader.SoLoader;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import fr.minetor.pro.billeo.BilleoEnginePackage;
import fr.minetor.pro.newarchitecture.components.MainComponentsRegistry;
import fr.minetor.pro.newarchitecture.modules.MainApplicationTurboModuleManagerDelegate;

public class MainApplication extends Application implements ReactApplication {
  /** The new architecture is off: MainActivity keeps the legacy renderer. */
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // With developer support off, no dev menu or packager connection is used, and JavaScript is
      // loaded from the bundle shipped with the app.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // The core React Native package, the Billeo engine package and the RNSynoTorSdk package. A
      // module not listed here cannot be reached from JavaScript.
      return Arrays.<ReactPackage>asList(new MainReactPackage(), new BilleoEnginePackage(), new com.synotor.RNSynoTorSdkPackage());
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }

    @Override
    protected ReactPackageTurboModuleManagerDelegate.Builder getReactPackageTurboModuleManagerDelegateBuilder() {
      // Returning null keeps TurboModules off, in line with the feature flag set in onCreate().
      if (!IS_NEW_ARCHITECTURE_ENABLED) {
        return null;
      }
      return new ReactPackageTurboModuleManagerDelegate.Builder() {
        @Override
        protected ReactPackageTurboModuleManagerDelegate build(ReactApplicationContext context, List<ReactPackage> packages) {
          return new MainApplicationTurboModuleManagerDelegate(context, packages);
        }
      };
    }

    @Override
    protected JSIModulePackage getJSIModulePackage() {
      if (!IS_NEW_ARCHITECTURE_ENABLED) {
        return null;
      }
      return (reactApplicationContext, jsContext) -> Collections.<JSIModuleSpec>singletonList(new JSIModuleSpec<UIManager>() {
        @Override
        public JSIModuleType getJSIModuleType() {
          return JSIModuleType.UIManager;
        }

        @Override
        public JSIModuleProvider<UIManager> getJSIModuleProvider() {
          // Registers the core and app-specific Fabric components, then hands the view managers of
          // the running instance to the Fabric UI manager provider.
          ComponentFactory componentFactory = new ComponentFactory();
          CoreComponentsRegistry.register(componentFactory);
          MainComponentsRegistry.register(componentFactory);
          ReactInstanceManager reactInstanceManager = getReactInstanceManager();
          ViewManagerRegistry viewManagerRegistry =
              new ViewManagerRegistry(reactInstanceManager.getOrCreateViewManagers(reactApplicationContext));
          return new FabricJSIModuleProvider(reactApplicationContext, componentFactory,
              ReactNativeConfig.DEFAULT_CONFIG, viewManagerRegistry);
        }
      });
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set before any React instance is created, so the flag agrees with the null delegate builder
    // the host returns.
    ReactFeatureFlags.useTurboModules = IS_NEW_ARCHITECTURE_ENABLED;
    SoLoader.init(this, /* native exopackage */ false);
  }
}
