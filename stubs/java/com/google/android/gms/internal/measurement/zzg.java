// Stand-in for com.google.android.gms.internal.measurement.zzg, which no served version of play-services-measurement holds with this shape.
package com.google.android.gms.internal.measurement;

/** The interpreter context a rule runs in; the program only passes it on. */
public interface zzg {
}
