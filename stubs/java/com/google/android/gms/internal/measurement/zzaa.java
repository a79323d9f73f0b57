// Stand-in for com.google.android.gms.internal.measurement.zzaa, which no served version of play-services-measurement holds with this shape.
// (The served 21.x class's clone() returns Object and throws CloneNotSupportedException.)
package com.google.android.gms.internal.measurement;

/** The state a data provider holds; clone() gives a copy that later changes do not touch. */
public class zzaa implements Cloneable {
    @Override
    public zzaa clone() {
        try {
            return (zzaa) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
