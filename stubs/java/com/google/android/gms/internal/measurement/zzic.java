// Stand-in for com.google.android.gms.internal.measurement.zzic, which no served version of play-services-measurement holds with this shape.
package com.google.android.gms.internal.measurement;

import java.io.Serializable;

/** A memoizing supplier (see zzid) that can be serialized. */
public final class zzic<T> extends zzid<T> implements Serializable {
    public zzic(zzib<T> delegate) {
        super(delegate);
    }
}
