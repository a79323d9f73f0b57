// Stand-in for com.google.android.gms.internal.measurement.zzid, which no served version of play-services-measurement holds with this shape.
package com.google.android.gms.internal.measurement;

/** A memoizing supplier: the first zza() asks the delegate, later calls return that same value. */
public class zzid<T> implements zzib<T> {
    private final zzib<T> delegate;
    private volatile boolean initialized;
    private T value;

    public zzid(zzib<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public T zza() {
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    value = delegate.zza();
                    initialized = true;
                }
            }
        }
        return value;
    }
}
