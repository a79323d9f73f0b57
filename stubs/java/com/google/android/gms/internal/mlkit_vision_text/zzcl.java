// Stand-in for com.google.android.gms.internal.mlkit_vision_text.zzcl, which no served version of ML Kit text-recognition holds.
package com.google.android.gms.internal.mlkit_vision_text;

import java.lang.annotation.Annotation;

/**
 * A field property for an encoder's FieldDescriptor: the field's tag and how it is encoded. It is
 * its own annotation type, so a descriptor finds it again with getProperty(zzcl.class).
 */
public final class zzcl implements Annotation {
    public final int tag;
    public final zzcp encoding;

    public zzcl(int tag, zzcp encoding) {
        this.tag = tag;
        this.encoding = encoding;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return zzcl.class;
    }
}
