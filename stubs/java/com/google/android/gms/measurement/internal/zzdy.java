// Stand-in for com.google.android.gms.measurement.internal.zzdy, which no served version of play-services-measurement holds with this shape.
package com.google.android.gms.measurement.internal;

/** Holds the measurement flags the program names. */
public final class zzdy {
    public static final zzdx<Long> zza = new zzdx<>();
}
