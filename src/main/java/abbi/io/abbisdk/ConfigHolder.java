/*
 * Holds one payload, and kind decides how it is read. A JSON configuration (kind 0) answers
 * toString, getFilterElementIds and getElements. Two TreeMaps of zzao rules (kind 2) are run by
 * applyRules against one shared zzl input. When source is a zzks service, zza serves as the
 * upload-completion callback: it deletes the sent queue rows on success and records failure times
 * otherwise. applyRules and zza cast without checking, so on a holder of another kind they throw
 * ClassCastException, while the JSON methods catch and log such errors.
 */
package abbi.io.abbisdk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.SystemClock;

import com.google.android.gms.common.util.DefaultClock;
import com.google.android.gms.internal.measurement.zzaa;
import com.google.android.gms.internal.measurement.zzab;
import com.google.android.gms.internal.measurement.zzah;
import com.google.android.gms.internal.measurement.zzao;
import com.google.android.gms.internal.measurement.zzap;
import com.google.android.gms.internal.measurement.zzg;
import com.google.android.gms.internal.measurement.zzl;
import com.google.android.gms.measurement.internal.zzaj;
import com.google.android.gms.measurement.internal.zzen;
import com.google.android.gms.measurement.internal.zzer;
import com.google.android.gms.measurement.internal.zzew;
import com.google.android.gms.measurement.internal.zzks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

public class ConfigHolder implements zzen {
    /**
     * 0 means source is a JSONObject and secondary is unused; 2 means both are TreeMaps from
     * Integer keys to zzao rules; the three-argument constructor stores any kind the caller
     * passes.
     */
    public final int kind;
    public final Object source;
    public Object secondary;
    // user.SESSION_CNT of a JSON configuration, read once
    public Object sessionCnt;

    public ConfigHolder(Object source, Object secondary, int kind) {
        this.kind = kind;
        this.source = source;
        this.secondary = secondary;
    }

    /**
     * A zzah result becomes an int through ElementPathBuilder.toInt of its zzh double; any other
     * result yields -1, which applyRules handles like code 2.
     */
    public static final int evaluateRule(zzg globalContext, zzao rule, zzap input) {
        zzap result = rule.zza(globalContext, Collections.singletonList(input));
        return result instanceof zzah
                ? ElementPathBuilder.toInt(result.zzh()
                .doubleValue())
                : -1;
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 0:
                return ((JSONObject) this.source).toString();
            default:
                return super.toString();
        }
    }

    @Override
    public void zza(String str, int responseCode, Throwable th, byte[] bArr, Map map) {
        zzks service = (zzks) this.source;
        service.zzaz().zzg();
        service.zzB();
        try {
            if (bArr == null) {
                bArr = new byte[0];
            }
            // The sent row ids are taken and the field cleared before branching, so every path
            // below uses this local list; a null list throws with "null reference" and the finally
            // block still runs.
            List<Long> list = service.zzy;
            Objects.requireNonNull(list, "null reference");
            service.zzy = null;
            // Success requires 200 or 204 and no throwable; any other code, or any throwable, goes
            // to the retry path.
            if ((responseCode == 200 || responseCode == 204) && th == null) {
                try {
                    zzew successTime = service.zzk.zzc;
                    Objects.requireNonNull((DefaultClock) service.zzav());
                    successTime.zzb(System.currentTimeMillis());
                    service.zzk.zzd.zzb(0L);
                    service.zzaf();
                    service.zzay().zzl.zzc("Successful upload. Got network response. code, size", responseCode, bArr.length);
                    zzaj store = service.zze;
                    zzks.zzak(store);
                    // zzw opens the deletion batch and zzy closes it on every exit; zzD is reached
                    // only after every id was handled, so an escaping exception skips it.
                    store.zzw();
                    try {
                        for (Long l : list) {
                            try {
                                zzaj rowStore = service.zze;
                                zzks.zzak(rowStore);
                                long longValue = l;
                                rowStore.zzg();
                                rowStore.zzY();
                                SQLiteDatabase database = rowStore.zzh();
                                try {
                                    // Each id must remove exactly one row; deleting none is raised
                                    // as an SQLiteException so the zzz check below applies to it
                                    // too.
                                    if (database.delete("queue", "rowid=?", new String[]{String.valueOf(longValue)}) != 1) {
                                        throw new SQLiteException("Deleted fewer rows from queue than expected");
                                    }
                                } catch (SQLiteException e) {
                                    rowStore.zzs.zzay().zzd.zzb("Failed to delete a bundle in a queue table", e);
                                    throw e;
                                }
                            } catch (SQLiteException e) {
                                List<Long> list2 = service.zzz;
                                // A failed delete is tolerated only for ids also in zzz; any other
                                // failure leaves the loop for the outer catch, which stamps zza
                                // with elapsedRealtime instead of resetting it to 0.
                                if (list2 == null || !list2.contains(l)) {
                                    throw e;
                                }
                            }
                        }
                        zzaj commitStore = service.zze;
                        zzks.zzak(commitStore);
                        commitStore.zzD();
                    } finally {
                        zzaj endStore = service.zze;
                        zzks.zzak(endStore);
                        endStore.zzy();
                    }
                    service.zzz = null;
                    zzer network = service.zzd;
                    zzks.zzak(network);
                    if (network.zza() && service.zzai()) {
                        service.zzV();
                    } else {
                        service.zzA = -1L;
                        service.zzaf();
                    }
                    service.zza = 0L;
                    return;
                } catch (SQLiteException e2) {
                    service.zzay().zzd.zzb("Database error while trying to delete uploaded bundles", e2);
                    Objects.requireNonNull((DefaultClock) service.zzav());
                    service.zza = SystemClock.elapsedRealtime();
                    service.zzay().zzl.zzb("Disable upload, time", service.zza);
                    return;
                }
            }
            service.zzay().zzl.zzc("Network upload failed. Will retry later. code, error", responseCode, th);
            zzew failureTime = service.zzk.zzd;
            Objects.requireNonNull((DefaultClock) service.zzav());
            failureTime.zzb(System.currentTimeMillis());
            // Throttling codes 503 and 429 also write the same wall-clock time into zzb.
            if (responseCode == 503 || responseCode == 429) {
                zzew backoffTime = service.zzk.zzb;
                Objects.requireNonNull((DefaultClock) service.zzav());
                backoffTime.zzb(System.currentTimeMillis());
            }
            zzaj store = service.zze;
            zzks.zzak(store);
            store.zzz(list);
            service.zzaf();
        } finally {
            // Runs on every exit, including exceptions, so zzu is cleared before zzac runs.
            service.zzu = false;
            service.zzac();
        }
    }

    public void applyRules(zzg accessor, zzab dataProvider) {
        // One zzl over dataProvider is the input to every rule in both maps, so changes kept from
        // earlier rules are visible to later ones.
        zzl globalContext = new zzl(dataProvider);
        // Rules run in ascending key order with zzb cloned before each, so a rule returning 2 or
        // -1 is undone: with keys 1, 5, 9 and rule 5 returning -1, rule 9 starts from zzb as rule
        // 1 left it.
        for (Integer key : (Set<Integer>) ((TreeMap) source).keySet()) {
            zzaa startTime = dataProvider.zzb.clone();
            int error = evaluateRule(accessor, (zzao) ((TreeMap) source).get(key), globalContext);
            if (error == 2 || error == -1) {
                dataProvider.zzb = startTime;
            }
        }
        // Secondary rules follow, again by key, with results ignored and no rollback.
        for (Integer key : (Set<Integer>) ((TreeMap) secondary).keySet()) {
            evaluateRule(accessor, (zzao) ((TreeMap) secondary).get(key), globalContext);
        }
    }

    public ConfigHolder(JSONObject json) {
        this.kind = 0;
        this.source = json;
    }

    /**
     * Both maps start empty, so applyRules does nothing until entries are added.
     */
    public ConfigHolder() {
        this.kind = 2;
        this.source = new TreeMap();
        this.secondary = new TreeMap();
    }

    /**
     * Obtain an ID collection from the filter expressions of all the promotions in the Configuration payload
     * @return :List: A list of element IDs
     */
    public List getFilterElementIds(){
        ArrayList elementIds = new ArrayList<>();
        try {
            // A missing "promotions" object, or a key whose value is not an object (optJSONObject
            // then returns null), throws; the catch below logs it and the ids gathered before that
            // point are still returned.
            JSONObject promotions = ((JSONObject)this.source).getJSONObject("promotions");
            for (Iterator<String> it = promotions.keys(); it.hasNext(); ) {
                JSONObject filter = promotions.optJSONObject(it.next()).optJSONObject("filter");
                if (filter != null) {
                    elementIds.addAll(ViewHelper3.extractElementIds(filter.optString("expression")));
                }
            }
        } catch (Exception e){
            SynoTorLog.error("getPromotionDataById() Exception error: %s", new Object[]{e.getMessage()});
        }
        return elementIds;
    }

    public JSONObject getElements(){
        try {
            // A missing "app" object throws and is logged; either that or an absent "elements" key
            // returns null.
            if (((JSONObject) this.source).getJSONObject("app").optJSONObject("elements") != null){
                return ((JSONObject) this.source).getJSONObject("app").optJSONObject("elements");
            }
        } catch (Exception e){
            SynoTorLog.error("getElements() Exception error: %s", new Object[]{e.getMessage()});
        }
        return null;
    }
}
