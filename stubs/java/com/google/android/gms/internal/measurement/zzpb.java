// Stand-in for com.google.android.gms.internal.measurement.zzpb, which no served version of play-services-measurement holds with this shape.
package com.google.android.gms.internal.measurement;

/** A set of measurement flags; zza is the shared set, zza() its values. */
public final class zzpb {
    public static final zzpb zza = new zzpb();

    private final Values values = new Values();

    public Values zza() {
        return values;
    }

    /** Holds the flag values; each stays 0 until set, as this program has no flag source. */
    public static final class Values {
        public long zzc;

        public long zzc() {
            return zzc;
        }
    }
}
