// Stand-in for com.google.android.gms.internal.mlkit_vision_common.zzs, which no served version of ML Kit vision-common holds.
package com.google.android.gms.internal.mlkit_vision_common;

import java.lang.annotation.Annotation;

/**
 * A field property for an encoder's FieldDescriptor: the field's tag and how it is encoded. It is
 * its own annotation type, so a descriptor finds it again with getProperty(zzs.class).
 */
public final class zzs implements Annotation {
    public final int tag;
    public final zzw encoding;

    public zzs(int tag, zzw encoding) {
        this.tag = tag;
        this.encoding = encoding;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return zzs.class;
    }
}
