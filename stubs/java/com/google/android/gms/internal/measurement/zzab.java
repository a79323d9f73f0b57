// Stand-in for com.google.android.gms.internal.measurement.zzab, which no served version of play-services-measurement holds with this shape.
package com.google.android.gms.internal.measurement;

/** A rule's data provider; zzb is its current state, which a caller may snapshot and put back. */
public class zzab {
    public zzaa zzb;
}
