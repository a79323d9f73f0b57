// Stand-in for com.google.android.gms.internal.measurement.zzah, which no served version of play-services-measurement holds with this shape.
package com.google.android.gms.internal.measurement;

/** A number value of the rule interpreter; it holds the number it was made with (null too). */
public final class zzah implements zzap {
    private final Double value;

    public zzah(Double value) {
        this.value = value;
    }

    @Override
    public Double zzh() {
        return value;
    }
}
