// Stand-in for com.google.android.gms.measurement.internal.zzew, which no served version of play-services-measurement holds with this shape.
package com.google.android.gms.measurement.internal;

/** A stored time in milliseconds; zzb sets it. */
public final class zzew {
    private long value;

    public void zzb(long value) {
        this.value = value;
    }
}
