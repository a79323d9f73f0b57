/*
 * Removes onboarding progress attributes for campaigns that are no longer offered. It gathers ids
 * from user attribute keys that start with oblist_ and compares them with the _id of each campaign
 * in the given list. Each attribute with no match is set to null. Any exception is logged and ends
 * the pass.
 */
package abbi.io.abbisdk;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class OnBoardingCleanupTask implements Runnable {
    public final List promotions;

    public OnBoardingCleanupTask(List promotions){
        this.promotions = promotions;
    }

    @Override
    public void run() {
        try {
            Map<String, Object> userAttrs = UserData.getInstance().userAttributes.attributes;
            Set<String> promoIdSet = new HashSet<>();
            boolean hasObAttr = false;
            if (!userAttrs.isEmpty()) {
                Set<String> attrKeys = userAttrs.keySet();
                for (String attrKey : attrKeys) {
                    if (attrKey.startsWith("oblist_")) {
                        // For "oblist_42" the split gives ["", "42"], so "42" is collected; a bare
                        // "oblist_" yields no id but still sets hasObAttr.
                        String[] splittedAttr = attrKey.split("oblist_");
                        if (splittedAttr.length > 1) {
                            promoIdSet.add(splittedAttr[1]);
                        }
                        hasObAttr = true;
                    }
                }
                if (hasObAttr) {
                    Set<String> allPromoIdSet = new HashSet<>();
                    for (JSONObject promo : (List<JSONObject>) promotions) {
                        // Ids are compared as decimal strings from optLong, so a missing or
                        // non-numeric _id becomes "0".
                        allPromoIdSet.add(Long.toString(promo.optLong("_id")));
                    }
                    for (String promoId : promoIdSet) {
                        if (!allPromoIdSet.contains(promoId)) {
                            ABBI.setUserAttribute("oblist_" + promoId, null);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            SynoTorLog.error("failed to remove unnecessary onBoarding attribute " + ex.getMessage());
        }
    }
}
