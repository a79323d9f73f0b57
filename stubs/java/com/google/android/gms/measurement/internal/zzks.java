// Stand-in for com.google.android.gms.measurement.internal.zzks, which no served version of play-services-measurement holds with this shape.
package com.google.android.gms.measurement.internal;

import android.util.Log;

import com.google.android.gms.common.util.Clock;

import java.util.List;

/**
 * The upload service state that an upload callback updates: zzy holds the row ids of the upload
 * in flight, zzz the ids whose failed delete is tolerated, zzA and zza upload times, zzu whether
 * an upload runs. Scheduling and the checks are left to the service that extends this.
 */
public abstract class zzks {
    public List<Long> zzy;
    public List<Long> zzz;
    public long zzA;
    public long zza;
    public boolean zzu;
    public zzaj zze;
    public zzer zzd;
    public final Times zzk = new Times();

    /** Fails when a component has not been created. */
    public static void zzak(Object component) {
        if (component == null) {
            throw new IllegalStateException("Upload component not created");
        }
    }

    public abstract Worker zzaz();

    /** Checks that the service is initialized. */
    public abstract void zzB();

    public abstract Clock zzav();

    /** Schedules the next upload. */
    public abstract void zzaf();

    public abstract Logs zzay();

    /** Whether more is waiting to be uploaded. */
    public abstract boolean zzai();

    /** Starts the next upload. */
    public abstract void zzV();

    /** Runs the work queued while an upload was in flight. */
    public abstract void zzac();

    /** The service's worker; zzg() checks that the caller runs on it. */
    public interface Worker {
        void zzg();
    }

    /** The stored times of the last success (zzc), failure (zzd) and back-off (zzb). */
    public static final class Times {
        public final zzew zzb = new zzew();
        public final zzew zzc = new zzew();
        public final zzew zzd = new zzew();
    }

    /** Log channels: zzl verbose, zzd error. */
    public static final class Logs {
        public final Channel zzl;
        public final Channel zzd;

        public Logs(String tag) {
            zzl = new Channel(Log.VERBOSE, tag);
            zzd = new Channel(Log.ERROR, tag);
        }
    }

    /** Writes a message and its arguments to the Android log at one priority. */
    public static final class Channel {
        private final int priority;
        private final String tag;

        public Channel(int priority, String tag) {
            this.priority = priority;
            this.tag = tag;
        }

        public void zzb(String message, Object argument) {
            Log.println(priority, tag, message + ", " + argument);
        }

        public void zzc(String message, Object first, Object second) {
            Log.println(priority, tag, message + ", " + first + ", " + second);
        }
    }
}
