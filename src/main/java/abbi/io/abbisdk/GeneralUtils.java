/*
 * Groups unrelated helpers: number rounding, distances and sums, a root-view tag counter, a React
 * Native gesture hook, a wrapper for zzib values, and a factory that turns JSON items into element
 * objects. Instances also serve as a Clock that reads the system clocks directly, as a Transformer
 * that casts values to byte arrays, and as a zzdu. The three static instances hold no state of
 * their own, so any of them behaves the same. The only shared mutable state is the tag counter,
 * which is guarded by synchronization.
 */
package abbi.io.abbisdk;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.datatransport.Transformer;
import com.google.android.gms.common.util.Clock;
import com.google.android.gms.internal.measurement.zzib;
import com.google.android.gms.internal.measurement.zzic;
import com.google.android.gms.internal.measurement.zzid;
import com.google.android.gms.internal.measurement.zzpb;
import com.google.android.gms.measurement.internal.zzdu;
import com.google.android.gms.measurement.internal.zzdx;
import com.google.android.gms.measurement.internal.zzdy;

import java.io.Serializable;

import org.json.JSONObject;

public class GeneralUtils implements Clock, Transformer, zzdu {

    public static GeneralUtils DEFAULT;

    /**
     * Tags start at 1 and go up by 10, so successive calls return 1, 11, 21 and so on across all
     * callers.
     */
    public static int sNextRootViewTag = 1;

    public static final byte[] PNG_SIGNATURE_BYTES = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};

    public static final GeneralUtils INSTANCE = new GeneralUtils();

    public static final GeneralUtils TRANSFORMER_INSTANCE = new GeneralUtils();

    public static final GeneralUtils CLOCK_INSTANCE = new GeneralUtils();

    /**
     * Rounds half away from zero: 2.5f becomes 3 and -2.5f becomes -3, while -2.4f becomes -2
     * because the int cast truncates toward zero.
     */
    public static int round(float value) {
        return (int)(value + (value < 0 ? -0.5f : 0.5f));
    }

    /**
     * Synchronized so that two threads never receive the same tag; the current value is returned
     * and the counter moves on afterwards.
     */
    public static synchronized int getNextRootViewTag() {
        int tag = sNextRootViewTag;
        sNextRootViewTag += 10;
        return tag;
    }

    /**
     * Tells the React Native root view that contains this view that a native child has started
     * handling the touch gesture.
     */
    public static void notifyNativeGestureStarted(View view, MotionEvent ev) {
        com.facebook.react.uimanager.RootViewUtil.getRootView(view).onChildStartedNativeGesture(view, ev);
    }

    /**
     * Squares and sums in int arithmetic before the square root; for example, (0,0) to (3,4) gives
     * sqrt(25) = 5. A difference above about 46340 in either axis overflows the int sum.
     */
    public static float distance(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        return distance;
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        return distance;
    }

    /**
     * An empty array gives 0, a null array throws, and a sum past Integer.MAX_VALUE wraps around.
     */
    public static int sum(int[] array) {
        int result = 0;
        for (int anArray : array) {
            result += anArray;
        }
        return result;
    }

    /**
     * Values that are already a zzid or zzic are returned as they are, so nothing is wrapped
     * twice. Otherwise a Serializable value goes into zzic and any other value into zzid.
     */
    public static zzib wrapForTransport(zzib object) {
        if (!(object instanceof zzid) && !(object instanceof zzic)) {
            return (object instanceof Serializable) ? new zzic(object) : new zzid(object);
        } else {
            return object;
        }
    }

    /**
     * The Clock methods forward straight to the platform clocks: wall time and nanoTime from
     * System, and boot-relative elapsed time and this thread's CPU time from SystemClock.
     */
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public long nanoTime() {
        return System.nanoTime();
    }

    public long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    public long currentThreadTimeMillis() {
        return SystemClock.currentThreadTimeMillis();
    }

    /**
     * Chooses the element class from "type", and for groups from "groupType". For example, a group
     * with groupType "carousel" gives StyleConfig, an unknown group type gives GroupWidget, type
     * "input" gives InputQuestion, and any other type gives a plain ElementData. A missing key
     * reads as an empty string, so an item with no type also becomes ElementData.
     */
    public static ElementData createItem(JSONObject data, String itemId) {
        String type = data.optString("type");

        if (type != null) {
            if (type.equals("group")) {
                String groupType = data.optString("groupType");

                if (groupType != null) {
                    switch (groupType) {
                        case "carousel":
                            return new StyleConfig(data, itemId);
                        case "survey-item":
                            return new MandatoryGroupWidget(data, itemId);
                        case "onboarding-list-item":
                            return new DoneStyledElement(data, itemId);
                        default:
                            return new GroupWidget(data, itemId);
                    }
                }

                return null;
            }
            return type.equals("input") ? new InputQuestion(data, itemId) : new ElementData(data,
                    itemId);
        }
        return null;
    }

    @Override
    public Object zza() {
        zzdx<Long> identityKey = zzdy.zza;
        return zzpb.zza.zza().zzc();
    }

    /**
     * Casts the input to byte[]: null passes through as null, and any non-byte-array input throws
     * ClassCastException.
     */
    @Override
    public Object apply(Object obj) {
        return (byte[]) obj;
    }
}
