/*
 * Collects static helpers around one main path: handleNotificationIntent reads a notification
 * intent, rebuilds NotificationModel and press-action models from its extras, and posts
 * NotificationEvent and sticky events on the EventBusHolder bus after recording the application
 * context in ValueConverter. The remaining methods stand alone: Base64 encoding, 32-bit reads,
 * animator timing, function dispatch over zzal, a per-library cache and a pointer-type mapping.
 * getCache lazily creates the static cache under the class lock.
 */
package app.notifications.support;

import abbi.io.abbisdk.la;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.MotionEvent;

import androidx.core.app.NotificationManagerCompat;

import app.notifee.core.event.NotificationEvent;
import app.notifee.core.model.NotificationAndroidPressActionModel;
import app.notifee.core.model.NotificationModel;

import com.google.android.gms.internal.measurement.zzai;
import com.google.android.gms.internal.measurement.zzal;
import com.google.android.gms.internal.measurement.zzap;
import com.google.android.gms.internal.measurement.zzat;
import com.google.android.gms.internal.measurement.zzg;
import com.google.android.gms.internal.measurement.zznf;
import com.google.android.gms.internal.mlkit_vision_face.zzkr;
import com.google.android.gms.internal.mlkit_vision_face.zzla;
import com.google.android.gms.internal.mlkit_vision_face.zzlk;
import com.google.android.gms.measurement.internal.zzdu;
import com.google.android.gms.measurement.internal.zzdx;
import com.google.android.gms.measurement.internal.zzdy;

import java.util.List;
import java.util.Objects;

public class NotificationReceiverHelper implements zzdu {
    /**
     * getCache creates this on first use and reads it under the class lock.
     */
    public static zzlk cache;
    public static final NotificationReceiverHelper INSTANCE = new NotificationReceiverHelper();

    /**
     * Intents without a "notification" extra are ignored; event type 0, the default when the type
     * extra is absent, returns after the context is recorded, as do types other than 1 and 2,
     * while types 1 and 2 each post a NotificationEvent of that type.
     */
    public static void handleNotificationIntent(Context context, Intent intent) {
        if (!intent.hasExtra("notification")) return;

        // Stores the application context, not the caller's, and only while none is set yet.
        if (ValueConverter.appContext == null) {
            ValueConverter.setAppContext(context.getApplicationContext());
        }

        int type = intent.getIntExtra("notifee_event_type", 0);

        if (type == 0) {
            return;
        }

        if (type == 1) {
            Bundle originModelBundle = intent.getBundleExtra("notification");
            if (originModelBundle == null)
                return;

            NotificationModel notificationModel = new NotificationModel(originModelBundle);

            Bundle actionModelBundle = intent.getBundleExtra("pressAction");
            NotificationAndroidPressActionModel actionModel = null;

            // The event bundle holds the press action re-serialized through its model, or stays
            // empty when the intent had none.
            Bundle bundle = new Bundle();
            if (actionModelBundle != null) {
                actionModel = NotificationAndroidPressActionModel.fromBundle(actionModelBundle);
                bundle.putBundle("pressAction", actionModel.toBundle());
            }

            NotificationEvent eventNotifee =
                    new NotificationEvent(1, notificationModel, bundle);
            EventBusHolder.post(eventNotifee);

            if (actionModel != null) {
                String componentToLoad = actionModel.getMainComponent();

                // Sticky posts are kept by the bus, so subscribers that register later still
                // receive the latest PressActionEvent and MainComponentEvent.
                EventBusHolder.postSticky(new PressActionEvent(notificationModel, bundle));

                if (componentToLoad != null) {
                    EventBusHolder.postSticky(new MainComponentEvent(componentToLoad));
                    return;
                }
            }
        } else if (type == 2) {
            Bundle originModelBundle = intent.getBundleExtra("notification");
            Bundle actionModelBundle = intent.getBundleExtra("pressAction");

            // Both extras are required here, unlike type 1 where the press action is optional.
            if (originModelBundle == null || actionModelBundle == null)
                return;

            NotificationModel notificationModel = new NotificationModel(originModelBundle);
            NotificationAndroidPressActionModel actionModel =
                    NotificationAndroidPressActionModel.fromBundle(actionModelBundle);

            Bundle bundle = new Bundle();
            bundle.putBundle("pressAction", actionModel.toBundle());

            Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);

            // Reply text, when present under the receiver key, is copied into the event bundle as
            // a String under "input".
            if (remoteInput != null) {
                CharSequence input =
                        remoteInput.getCharSequence(
                                "app.notifee.core.ReceiverService.REMOTE_INPUT_RECEIVER_KEY");
                if (input != null) bundle.putString("input", input.toString());
            }

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // The notification is cancelled before the event is posted; a missing id extra falls
            // back to 0.
            int id = intent.getIntExtra("notification_id", 0);
            notificationManager.cancel(id);

            NotificationEvent eventNotifee =
                    new NotificationEvent(2, notificationModel, bundle);
            EventBusHolder.post(eventNotifee);
        }
    }

    public static String encodeUrlSafeNoPadding(byte[] input) {
        return input == null ? null : Base64.encodeToString(input, 11);
    }

    /**
     * Masking each byte with 0xFF prevents sign extension; bytes 01 02 03 04 give 0x01020304
     * big-endian and 0x04030201 little-endian, and a start past length minus 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int getInt32(byte[] data, int start, boolean bigEndian) {
        if (bigEndian) {
            return ((data[start] & 0xFF) << 24) |
                    ((data[start + 1] & 0xFF) << 16) |
                    ((data[start + 2] & 0xFF) << 8) |
                    (data[start + 3] & 0xFF);
        } else {
            return data[start] & 0xFF |
                    ((data[start + 1] & 0xFF) << 8) |
                    ((data[start + 2] & 0xFF) << 16) |
                    ((data[start + 3] & 0xFF) << 24);
        }
    }

    public static void playTogether(AnimatorSet animatorSet, List<Animator> items) {
        // Children with delay 100 ms plus duration 200 ms and delay 0 plus 250 ms give a span of
        // 300 ms; an empty list gives 0.
        long totalDuration = 0L;
        for (int i = 0, n = items.size(); i < n; i++) {
            Animator item = items.get(i);
            totalDuration = Math.max(totalDuration, item.getStartDelay() + item.getDuration());
        }

        // Add a blank animator spanning the total duration to the same set
        ValueAnimator anim = ValueAnimator.ofInt(0, 0);
        anim.setDuration(totalDuration);
        // This mutates the caller's list, which must therefore support add and afterwards holds
        // the extra animator first.
        items.add(0, anim);

        animatorSet.playTogether(items);
    }

    /** Invokes a function in this object on the specified parameters. */
    public static zzap invokeFunction(
            zzal module,
            zzap function,
            zzg evaluator,
            List<zzap> args) {

        // The cast throws ClassCastException unless function is a zzat, whose zza field supplies
        // the name looked up.
        String funcName = ((zzat) function).zza;

        // A name known to the module wins over the built-in hasOwnProperty, but it must resolve to
        // a zzai or an IllegalArgumentException follows.
        if (module.zzt(funcName)) {
            function = module.zzf(funcName);
            if (function instanceof zzai) {
                return ((zzai) function).zza(evaluator, args);
            }
            throw new IllegalArgumentException(
                    String.format("%s is not a function", funcName));
        }

        if ("hasOwnProperty".equals(funcName)) {
            la.zzh("hasOwnProperty", 1, args);
            // Only the first argument counts, evaluated through the evaluator; zzap.zzk is
            // returned when the module knows the resulting key, zzap.zzl otherwise.
            String key = evaluator.zzb(args.get(0)).zzi();
            return module.zzt(key) ? zzap.zzk : zzap.zzl;
        }

        throw new IllegalArgumentException(
                String.format("Object has no function %s", funcName));
    }

    /**
     * The key always pairs libraryName with TRUE and 1, so entries differ only by name; a null
     * name throws NullPointerException with "Null libraryName".
     */
    public static zzla getCache(String libraryName) {
        synchronized (NotificationReceiverHelper.class) {
            Objects.requireNonNull(libraryName, "Null libraryName");
            Boolean enableFirelog = Boolean.TRUE;
            Integer firelogEventType = 1;
            if (libraryName == null || enableFirelog == null || firelogEventType == null) {
                StringBuilder missing = new StringBuilder();
                if (libraryName == null) {
                    missing.append(" libraryName");
                }
                if (enableFirelog == null) {
                    missing.append(" enableFirelog");
                }
                if (firelogEventType == null) {
                    missing.append(" firelogEventType");
                }
                String properties = String.valueOf(missing);
                throw new IllegalStateException(new StringBuilder(properties.length() + 28)
                        .append("Missing required properties:").append(properties).toString());
            }
            zzkr cacheKey = new zzkr(libraryName, enableFirelog, firelogEventType);
            synchronized (NotificationReceiverHelper.class) {
                // Check and lookup both run under the class lock, so concurrent first calls create
                // a single zzlk.
                if (cache == null) {
                    cache = new zzlk();
                }
                return (zzla) cache.get(cacheKey);
            }
        }
    }

    @Override
    public Object zza() {
        zzdx<Long> flag = zzdy.zza;
        return (int) zznf.zza.zza().zzf();
    }

    /**
     * Any tool type besides finger, stylus and mouse, such as TOOL_TYPE_ERASER, yields an empty
     * string.
     */
    public static String getW3CPointerType(int toolType) {
        switch (toolType) {
            case MotionEvent.TOOL_TYPE_FINGER:
                return "touch";
            case MotionEvent.TOOL_TYPE_STYLUS:
                return "pen";
            case MotionEvent.TOOL_TYPE_MOUSE:
                return "mouse";
        }
        return "";
    }
}
