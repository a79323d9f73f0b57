// Stand-in for com.google.android.gms.measurement.internal.zzer, which no served version of play-services-measurement holds with this shape.
package com.google.android.gms.measurement.internal;

/** The network state; zza() tells whether the network can be used now. */
public interface zzer {
    boolean zza();
}
