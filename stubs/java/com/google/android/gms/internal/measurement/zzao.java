// Stand-in for com.google.android.gms.internal.measurement.zzao, which no served version of play-services-measurement holds with this shape.
package com.google.android.gms.internal.measurement;

import java.util.List;

/** A rule: applied in an interpreter context to its arguments, it yields a value. */
public interface zzao {
    zzap zza(zzg context, List<zzap> arguments);
}
