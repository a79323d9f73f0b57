/*
 * Exposes the native engine to JavaScript as the BilleoEngine module. callApi hands a task to
 * TaskRunner. The task checks for arm64-v8a support, initializes the native context when needed
 * and forwards the request string to the native API. The result string or the exception message
 * goes back through the success or error callback. Each initialization attempt also registers a
 * card-event callback that re-emits event codes to JavaScript as READER_EVENT. The context, the
 * init result and the task runner are static and shared by every module instance.
 */
package fr.minetor.pro.billeo;

import android.os.Build;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.IllegalViewOperationException;

import java.util.Arrays;

public class BilleoEngineModule extends ReactContextBaseJavaModule {
    private static final String BILLEO_ENGINE_LOG_TAG = "BilleoModule";
    /**
     * Static so the card-event callback can reach the JS event emitter; holds the context of the
     * most recently constructed module.
     */
    public static ReactApplicationContext context;
    /**
     * -1 until initJniContext returns 0; any non-zero value makes the next call try initialization
     * again.
     */
    private static Integer initLibResult = -1;
    private static TaskRunner taskRunner = new TaskRunner();

    public BilleoEngineModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    private void initBilleoEngineJniIfNecessary()
    {
        // only when the library has not been initialized successfully yet
        if (initLibResult != 0)
        {
            // init jni libs
            initLibResult = BilleoEngineJni.initJniContext(getReactApplicationContext());
            // hexadecimal form of the result code
            Integer.toHexString(initLibResult);
            // Runs after every initialization attempt, including failed ones, so each retry
            // registers the callback again.
            startEventCardListener();
        }
    }

    @ReactMethod
    public void callApi(String request, final Callback successCallback, final Callback errorCallback) {
        try {
            taskRunner.executeAsync(() -> {
                // The check comes before any BilleoEngineJni call, so this path never loads the
                // native library on such devices; the error JSON goes to the success callback.
                if (!Arrays.asList(Build.SUPPORTED_ABIS).contains("arm64-v8a")) {
                    return "{\"type\": \"Error\", \"result\": { \"type\": \"UnsupportedArch\", \"message\": \"unsupported architecture\"}}";
                }
                initBilleoEngineJniIfNecessary();
                return BilleoEngineJni.gv_CallApi(request);
            }, new TaskRunner.Callback<String>() {
                @Override
                public void onComplete(String result) {
                    successCallback.invoke(result);
                }
                @Override
                public void onError(Exception e) {
                    errorCallback.invoke(e.getMessage());
                }
            });
        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(e.getMessage());
        }
    }

    public void startEventCardListener() {
        BilleoEngineJni.gv_SetEventCardCallback(new BilleoEngineJni.EventCardCallback() {
            @Override
            public void eventCard(int code) {
                WritableMap event = new WritableNativeMap();
                event.putInt("code", code);
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("READER_EVENT", event);
            }
        });
    }

    @Override
    public String getName() {
        return "BilleoEngine";
    }
}
