// Stand-in for com.google.android.gms.measurement.internal.zzdu, which no served version of play-services-measurement holds with this shape.
package com.google.android.gms.measurement.internal;

/** Supplies the default value of a flag. */
public interface zzdu {
    Object zza();
}
