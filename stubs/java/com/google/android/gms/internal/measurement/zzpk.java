// Stand-in for com.google.android.gms.internal.measurement.zzpk, which no served version of play-services-measurement holds with this shape.
package com.google.android.gms.internal.measurement;

/** A set of measurement flags, read through zzpk.zza.zzb, a memoizing supplier of its values. */
public final class zzpk {

    public static final class zza {
        public static final zzib<Values> zzb = new zzid<>(Values::new);
    }

    /** Holds the flag values; each stays 0 until set, as this program has no flag source. */
    public static final class Values {
        public long zza;

        public long zza() {
            return zza;
        }
    }
}
