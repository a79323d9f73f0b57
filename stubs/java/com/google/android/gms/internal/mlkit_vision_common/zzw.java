// Stand-in for com.google.android.gms.internal.mlkit_vision_common.zzw, which no served version of ML Kit vision-common holds.
package com.google.android.gms.internal.mlkit_vision_common;

/** How a field is encoded; the program only passes a value on and names no constant. */
public enum zzw {
}
