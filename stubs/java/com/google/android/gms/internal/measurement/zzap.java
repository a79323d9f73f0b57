// Stand-in for com.google.android.gms.internal.measurement.zzap, which no served version of play-services-measurement holds with this shape.
// Members: only those the program calls (ConfigHolder).
package com.google.android.gms.internal.measurement;

/** A value of the rule interpreter. */
public interface zzap {
    /** The value as a number. */
    Double zzh();
}
