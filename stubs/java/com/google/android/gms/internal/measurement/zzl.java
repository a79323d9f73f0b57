// Stand-in for com.google.android.gms.internal.measurement.zzl, which no served version of play-services-measurement holds with this shape.
package com.google.android.gms.internal.measurement;

/**
 * The object value that hands a rule its data provider. As a number it is NaN, like any object
 * that is not a number.
 */
public final class zzl implements zzap {
    /** The data provider the rule reads. */
    public final zzab provider;

    public zzl(zzab provider) {
        this.provider = provider;
    }

    @Override
    public Double zzh() {
        return Double.NaN;
    }
}
