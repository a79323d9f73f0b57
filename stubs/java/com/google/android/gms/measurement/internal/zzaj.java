// Stand-in for com.google.android.gms.measurement.internal.zzaj, which no served version of play-services-measurement holds with this shape.
package com.google.android.gms.measurement.internal;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * The upload queue store of zzs. zzw, zzD and zzy begin, mark successful and end a transaction on
 * its database; the rest is left to the store that extends this.
 */
public abstract class zzaj {
    public zzks zzs;

    /** Checks that the caller runs on the service's worker thread. */
    public abstract void zzg();

    /** Checks that the store is initialized. */
    public abstract void zzY();

    public abstract SQLiteDatabase zzh();

    /** Takes back the row ids of an upload that failed. */
    public abstract void zzz(List<Long> rowIds);

    public void zzw() {
        zzh().beginTransaction();
    }

    public void zzD() {
        zzh().setTransactionSuccessful();
    }

    public void zzy() {
        zzh().endTransaction();
    }
}
