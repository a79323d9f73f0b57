/*
 * Registers one BilleoEngineModule for each React context it is given, and no view managers;
 * MainApplication includes it in its package list.
 */
package fr.minetor.pro.billeo;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Exposes the card engine module bound to the given context and no custom views.
 */
public class BilleoEnginePackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A new module is built for each context and holds that context.
    return Arrays.<NativeModule>asList(new BilleoEngineModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
