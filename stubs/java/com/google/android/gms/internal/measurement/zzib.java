// Stand-in for com.google.android.gms.internal.measurement.zzib, which no served version of play-services-measurement holds with this shape.
package com.google.android.gms.internal.measurement;

/** A supplier of a value. */
public interface zzib<T> {
    T zza();
}
