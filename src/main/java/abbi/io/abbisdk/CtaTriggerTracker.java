/*
 * Keeps two sets of CTA trigger identifiers, one for earlier sessions and one for the current
 * session, stored under the CTA_MANAGER preference group. The lazily created singleton loads both
 * sets in its constructor when the app config enables storage. saveTriggers folds the current set
 * into the previous one and writes both back.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CtaTriggerTracker {
    public static CtaTriggerTracker instance;

    public Set<String> previousSessionTriggers = new HashSet<>();
    public Set<String> currentSessionTriggers = new HashSet<>();

    public boolean trackingEnabled = true;

    public static CtaTriggerTracker getInstance() {
        if (instance == null) {
            instance = new CtaTriggerTracker();
        }

        return instance;
    }

    public CtaTriggerTracker() {
        try {
            AppDefinition defnition = UserData.getInstance().config;

            // With no config loaded, trackingEnabled stays true but nothing is read from storage.
            if (defnition != null) {
                this.trackingEnabled = defnition.ctaManagerStorageEnabled;

                if (this.trackingEnabled) {
                    Object o = PromoStore.getInstance().getPrefObject("CTA_MANAGER", "CTA_TRIGGERED_PREVIOUS_SESSION");

                    if (o != null) {
                        this.previousSessionTriggers = parseTriggerSet(o);
                    }

                    o = PromoStore.getInstance().getPrefObject("CTA_MANAGER", "CTA_TRIGGERED_CURRENT_SESSION");

                    if (o != null) {
                        this.currentSessionTriggers = parseTriggerSet(o);
                    }
                }
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    // Parses a stored set written in its toString() form, e.g. "[a, b, c]"
    public final HashSet<String> parseTriggerSet(Object o) {
        try {
            // Drops the first and last characters and splits on ", ": "[a, b]" becomes {a, b},
            // while "[]" leaves an empty string and returns a new empty set. A string shorter than
            // two characters makes substring throw, which is logged and also yields an empty set.
            String stringSet = o.toString().substring(1, o.toString().length() - 1);

            if (!TextUtils.isEmpty(stringSet)) {
                String[] triggerSet = stringSet.split(", ");

                return new HashSet<String>(Arrays.asList(triggerSet));
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to convert Object to hashSet " + e.getMessage());
        }

        return new HashSet<>();
    }

    /**
     * Merges the current triggers into the previous ones and empties the current set, so after a
     * save the stored current set is empty and every trigger recorded before the call sits in the
     * stored previous set.
     */
    public void saveTriggers() {

        if (currentSessionTriggers != null) {

            previousSessionTriggers.addAll(currentSessionTriggers);

            currentSessionTriggers.clear();
        }

        // With tracking disabled, the merge above still happens in memory but nothing is written.
        if (this.trackingEnabled) {

            PromoStore.getInstance().saveObjectToDb("CTA_MANAGER", "CTA_TRIGGERED_CURRENT_SESSION", currentSessionTriggers);

            PromoStore.getInstance().saveObjectToDb("CTA_MANAGER", "CTA_TRIGGERED_PREVIOUS_SESSION", previousSessionTriggers);
        }
    }

}
