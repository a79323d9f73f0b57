/*
 * Binds to the native getvitaleengine library, which is loaded when the class initializes, through
 * static entry points for context setup, string API calls and card-event callbacks.
 */
package fr.minetor.pro.billeo;

import android.content.Context;

public class BilleoEngineJni {
    static{
        System.loadLibrary("getvitaleengine");
    }

    public interface EventCardCallback {
       public void eventCard(int code);
    }
    public static native int initJniContext(Context context);

    public static native String gv_CallApi(final String message);

    public static native void gv_SetEventCardCallback(EventCardCallback callback);
}
