/*
 * Static helpers: a shared application context that NotificationReceiverHelper fills,
 * AssertionError checks, converters from zzgt entities and plain Java values into zzap trees, a
 * per-library cache and a factory picking a w8 by type code. Both converters recurse, converting
 * children before building the parent; the cache field is created lazily under the class lock.
 */
package app.notifications.support;

import abbi.io.abbisdk.b3;
import abbi.io.abbisdk.f4;
import abbi.io.abbisdk.f9;
import abbi.io.abbisdk.j6;
import abbi.io.abbisdk.o6;
import abbi.io.abbisdk.p2;
import abbi.io.abbisdk.q8;
import abbi.io.abbisdk.w8;
import abbi.io.abbisdk.y9;

import android.content.Context;

import app.notifee.core.Logger;

import com.google.android.gms.internal.measurement.zzae;
import com.google.android.gms.internal.measurement.zzaf;
import com.google.android.gms.internal.measurement.zzah;
import com.google.android.gms.internal.measurement.zzam;
import com.google.android.gms.internal.measurement.zzap;
import com.google.android.gms.internal.measurement.zzaq;
import com.google.android.gms.internal.measurement.zzat;
import com.google.android.gms.internal.measurement.zzgt;
import com.google.android.gms.internal.measurement.zznf;
import com.google.android.gms.internal.mlkit_vision_text.zzko;
import com.google.android.gms.internal.mlkit_vision_text.zzkw;
import com.google.android.gms.internal.mlkit_vision_text.zzlg;
import com.google.android.gms.measurement.internal.zzdu;
import com.google.android.gms.measurement.internal.zzdx;
import com.google.android.gms.measurement.internal.zzdy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ValueConverter implements zzdu {

    /**
     * handleNotificationIntent sets this through setAppContext only while it is null.
     */
    public static Context appContext;
    public static zzlg cache;
    public static final ValueConverter INSTANCE = new ValueConverter();

    public static void setAppContext(Context context) {
        Logger.d("context", "received application context");
        appContext = context;
    }

    public static void assertCondition(boolean shouldBeTrue) {
        if (!shouldBeTrue) {
            throw new AssertionError();
        }
    }

    /**
     * Returns its argument so the check can wrap an expression; the overload without a message
     * differs only in the AssertionError text.
     */
    public static Object assertNotNull(Object value, String message) {
        if (value == null) {
            throw new AssertionError(message);
        }
        return value;
    }

    public static zzap fromEntity(zzgt zzgt) {
        // Null maps to zzap.zzf here, whereas fromObject maps null to zzap.zzg.
        if (zzgt == null) {
            return zzap.zzf;
        }

        // zzj() is shifted down by one, so values 2 to 5 select cases 1 to 4, and 1 or anything
        // above 5 throws IllegalArgumentException.
        switch (zzgt.zzj() - 1) {
            case 1: // string
                if (zzgt.zzi()) {
                    return new zzat(zzgt.zzd());
                }
                // A missing string gives the shared zzap.zzm, while missing numbers and booleans
                // below build a new zzah or zzaf from null.
                return zzap.zzm;
            case 2: // number
                if (zzgt.zzh()) {
                    return new zzah(zzgt.zza());
                }
                return new zzah(null);
            case 3: // boolean
                if (zzgt.zzg()) {
                    return new zzaf(zzgt.zzf());
                }
                return new zzaf(null);
            case 4: // named list of nested entities
                List<zzgt> zzgtList = zzgt.zze();
                ArrayList<zzap> zzapList = new ArrayList<>();
                // Children convert recursively in list order before being wrapped with the zzc()
                // name.
                for (zzgt gt : zzgtList) {
                    zzapList.add(fromEntity(gt));
                }
                String funcName = zzgt.zzc();
                return new zzaq(funcName, zzapList);
            default:
                throw new IllegalArgumentException("Unknown type found. Cannot convert entity");
        }
    }

    /**
     * Long and Integer become doubles, so 9007199254740993L turns into 9007199254740992.0; other
     * types, such as Float or arrays, throw IllegalArgumentException.
     */
    public static zzap fromObject(Object object) {
        if (object == null) {
            return zzap.zzg;
        } else if (object instanceof String) {
            return new zzat((String) object);
        } else if (object instanceof Double) {
            return new zzah((Double) object);
        } else if (object instanceof Long) {
            return new zzah(((Long) object).doubleValue());
        } else if (object instanceof Integer) {
            return new zzah(((Integer) object).doubleValue());
        } else if (object instanceof Boolean) {
            return new zzaf((Boolean) object);
        } else if (object instanceof Map) {
            zzam zzam = new zzam();
            Map map = (Map) object;
            for (Object key: map.keySet()) {
                // The value converts before the null-key check, so an invalid value under a null
                // key still throws although the entry is then skipped.
                zzap zzapValue = fromObject(map.get(key));
                if (key == null)
                    continue;
                if (!(key instanceof String)) {
                    // Non-String keys use toString, so Integer 1 and String "1" both go to zzr
                    // under "1", in the map's iteration order.
                    key = key.toString();
                }
                zzam.zzr((String) key, zzapValue);
            }
            return zzam;
        } else if (object instanceof List) {
            zzae zzae = new zzae();
            for (Object value: (List) object) {
                zzap zzapValue = fromObject(value);
                // Each element goes in at the index zzae.zzc() returns at that moment, in list
                // order.
                zzae.zzq(zzae.zzc(), zzapValue);
            }
            return zzae;
        }
        throw new IllegalArgumentException("Invalid value type");
    }

    public static void assertCondition(boolean shouldBeTrue, String message) {
        if (!shouldBeTrue) {
            throw new AssertionError(message);
        }
    }

    public static Object assertNotNull(Object value) {
        if (value == null) {
            throw new AssertionError();
        }
        return value;
    }

    @Override
    public Object zza() {
        zzdx<Long> flag = zzdy.zza;
        // Returns zzs() as is, without the int cast that NotificationReceiverHelper.zza applies to
        // zzf().
        return zznf.zza.zza().zzs();
    }

    /**
     * Works like NotificationReceiverHelper.getCache but with its own zzko key, zzlg field and
     * class lock, so the two caches share no entries.
     */
    public static zzkw getCache(String libraryName) {
        synchronized (ValueConverter.class) {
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
            zzko cacheKey = new zzko(libraryName, enableFirelog, firelogEventType);
            synchronized (ValueConverter.class) {
                if (cache == null) {
                    cache = new zzlg();
                }
                return (zzkw) cache.get(cacheKey);
            }
        }
    }

    /**
     * Creates the w8 implementation for the given type.
     */
    public static w8 createWrapper(int type) {
        // Codes 0, 1 and every unlisted code, such as -1 or 9, give f4; each call builds a new
        // instance.
        return switch (type) {
            case 0, 1 -> new f4();
            case 2 -> new o6();
            case 3 -> new y9();
            case 4 -> new b3();
            case 5 -> new q8();
            case 6 -> new j6();
            case 7 -> new p2();
            case 8 -> new f9();
            default -> new f4();
        };
    }
}
