/*
 * Extends React Native's package-based TurboModule delegate with native initHybrid and
 * canCreateTurboModule, and loads the helloworld_appmodules library when first asked.
 */
package fr.minetor.pro.newarchitecture.modules;

import com.facebook.jni.HybridData;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import java.util.List;

public class MainApplicationTurboModuleManagerDelegate extends ReactPackageTurboModuleManagerDelegate {

    public static volatile boolean sIsSoLibraryLoaded;

    public MainApplicationTurboModuleManagerDelegate(
            ReactApplicationContext reactApplicationContext, List<ReactPackage> packages) {
        super(reactApplicationContext, packages);
    }

    @Override
    public native HybridData initHybrid();

    @Override
    public synchronized void maybeLoadOtherSoLibraries() {
        // The flag is static and set only after loadLibrary returns, so later calls on any
        // instance skip loading, and a failed load leaves it false so the next call tries again.
        if (!sIsSoLibraryLoaded) {
            SoLoader.loadLibrary("helloworld_appmodules");
            sIsSoLibraryLoaded = true;
        }
    }

    public native boolean canCreateTurboModule(String s);
}
