// Stand-in for com.google.android.gms.measurement.internal.zzen, which no served version of play-services-measurement holds with this shape.
package com.google.android.gms.measurement.internal;

import java.util.Map;

/** Told the outcome of an upload: url, response code, error, response body and headers. */
public interface zzen {
    void zza(String url, int responseCode, Throwable error, byte[] body, Map headers);
}
