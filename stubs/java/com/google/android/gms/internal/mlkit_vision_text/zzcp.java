// Stand-in for com.google.android.gms.internal.mlkit_vision_text.zzcp, which no served version of ML Kit text-recognition holds.
package com.google.android.gms.internal.mlkit_vision_text;

/** How a field is encoded; the program only passes a value on and names no constant. */
public enum zzcp {
}
