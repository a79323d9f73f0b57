// Stand-in for com.google.android.gms.measurement.internal.zzdx, which no served version of play-services-measurement holds with this shape.
package com.google.android.gms.measurement.internal;

/** A measurement flag whose values are of type V; the program only names it. */
public final class zzdx<V> {
}
