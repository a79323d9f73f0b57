package com.synotor;

import android.app.Application;

import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONArray;
import org.json.JSONObject;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.AuthCache;

/**
 * JavaScript's side of the SDK: each method hands the call to the ABBI facade.
 */
public class RNSynoTorSdkModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;

    public RNSynoTorSdkModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "RNSynoTorSdk";
    }

    @ReactMethod
    public void start(String appKey, String secretKey) {
        // A JavaScript host is a hybrid app: its web views get the JS bridge, and its screens,
        // laid out late by JavaScript, are mapped again after a layout change.
        AuthCache.debugEnabled = true;
        ABBI.start((Application) reactContext.getApplicationContext(), appKey, secretKey);
    }

    @ReactMethod
    public void setUserId(String userId) {
        ABBI.setUserId(userId);
    }

    /**
     * The value keeps its JavaScript type: text, number, boolean, object (as JSON) or null.
     */
    @ReactMethod
    public void setUserAttribute(String key, Dynamic value) {
        ABBI.setUserAttribute(key, toJava(value));
    }

    @ReactMethod
    public void setPrivateUserAttributes(ReadableMap attributes) {
        if (attributes != null) {
            ABBI.setPrivateUserAttributes(attributes.toHashMap());
        }
    }

    private static Object toJava(Dynamic value) {
        if (value == null || value.isNull()) {
            return null;
        }
        switch (value.getType()) {
            case Boolean:
                return value.asBoolean();
            case Number:
                return value.asDouble();
            case String:
                return value.asString();
            case Map:
                return new JSONObject(value.asMap().toHashMap());
            case Array:
                return new JSONArray(value.asArray().toArrayList());
            default:
                return null;
        }
    }
}
