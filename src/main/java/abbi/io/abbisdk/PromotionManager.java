/*
 * Keeps promotion definitions in a shared config object, under a "promotions" JSON map keyed by
 * promotion id, and evaluates each promotion's filter expression. One instance comes from
 * getInstance, and promotionContext must be set before lookups return data. Evaluation reads the
 * promotion through getPromotionDataById2 and passes its filter expression to
 * ExpressionEvaluator2. Any rewritten expression is written back through setPromotionData, so
 * later evaluations see it. Most failures are logged and turned into defaults rather than thrown.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PromotionManager {

    public static volatile PromotionManager instance;
    public static final Object lock = new Object();
    public ConfigHolder promotionContext;

    /**
     * Stores or replaces the entry for promotionId in the existing promotions map. With no context
     * nothing happens; a missing "promotions" map is logged and nothing is stored.
     */
    public final void setPromotionData(String promotionId, JSONObject jsonObject) {
        try {
            if(this.promotionContext != null) {
                try {
                    ((JSONObject) this.promotionContext.source).optJSONObject("promotions").put(promotionId, jsonObject);
                } catch (Exception ex) {
                    SynoTorLog.error("failed to set Promotion Data By Id " + ex.getMessage());
                }
            }
        } catch (Exception ex) {
            SynoTorLog.errorStage(3, "setPromotionContextJsonObject() failed "
                    + ex.getMessage());
        }
    }

    public boolean evalPromotionFilter2(String promoId){
        try {
            SynoTorLog.verboseStage(3,"Eval promotion expression: " + promoId);
            final JSONObject promotionDataJsonObject = getPromotionDataById2(promoId);
            if (promotionDataJsonObject != null) {
                // A promotion without a "filter" object makes the next line throw, and the outer
                // catch turns that into false.
                JSONObject filterJsonObject = promotionDataJsonObject.optJSONObject("filter");
                String expression = filterJsonObject.optString("expression", null);
                // A missing or empty expression passes the filter, since optString with a null
                // fallback yields null when the key is absent.
                if (TextUtils.isEmpty(expression)) {
                    return true;
                } else {
                    ExpressionEvaluator.ParseResult parseResult = ExpressionEvaluator2.evaluate(expression);
                    try {
                        // After the write-back, the next evaluation of this promotion starts from
                        // the rewritten expression. A failed write is logged and does not change
                        // the returned result.
                        if(parseResult.hasModifiedExpression) {
                            filterJsonObject.put("expression", parseResult.expression);
                            promotionDataJsonObject.put("filter", filterJsonObject);
                            setPromotionData(promoId, promotionDataJsonObject);
                        }
                    } catch (Exception ex) {
                        SynoTorLog.error("failed to update the expression " + ex.getMessage());
                    }
                    return parseResult.result;
                }
            } else {
                SynoTorLog.errorStage(3,"failed to eval promotion: promoId is empty");
                return false;
            }
        } catch (Exception ex) {
            SynoTorLog.errorStage(3,"evalPromotionFilter() error: %s", ex.getMessage());
            return false;
        }
    }

    /**
     * Returns an empty JSONObject instead of null when the context, the promotions map or the id
     * is missing, so opt lookups on it just return their defaults.
     */
    public final JSONObject getPromotionDataById2(String promoId) {
        try {
            if(this.promotionContext != null) {
                JSONObject result;
                try {
                    result = ((JSONObject) this.promotionContext.source).getJSONObject("promotions").getJSONObject(promoId);
                } catch (Exception e) {
                    result = new JSONObject();
                    SynoTorLog.error("getPromotionDataById() Exception error: %s", e.getMessage());
                }
                return result;
            } else {
                return new JSONObject();
            }
        } catch (Exception ex) {
            SynoTorLog.errorStage(3,"getPromotionContextJsonObject() error: %s", ex.getMessage());
            return new JSONObject();
        }
    }

    /**
     * Double-checked locking: the volatile field and the second check under the lock make
     * concurrent first calls share one instance. The local copy avoids rereading the volatile
     * field on the common path.
     */
    public static PromotionManager getInstance() {
        PromotionManager localReference = instance;
        if (localReference == null) {
            synchronized (lock) {
                localReference = instance;
                if (localReference == null) {
                    localReference = instance = new PromotionManager();
                }
            }
        }
        return localReference;
    }


    // Replaces APP_PUBLIC, APP and GOAL_COUNT conditions in the expression with "true".
    public static String preprocessExpression(String expression){
        // A null expression throws on contains; the exception is logged and null is returned.
        String toReturn = expression;
        try {
            // For example, "APP_PUBLIC(v) == 'x' && APP(n) != 'y'" becomes "true && true". Each
            // loop replaces the first remaining match once per match found. The APP pattern does
            // not match APP_PUBLIC, whose name has an underscore before the parenthesis.
            if(expression.contains("APP_PUBLIC")){
                Pattern pattern = Pattern.compile("APP_PUBLIC\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'");
                Matcher matcher = pattern.matcher(toReturn);
                while (matcher.find()) {
                    toReturn = toReturn.replaceFirst("APP_PUBLIC\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'", "true");
                }
            }
            if(expression.contains("APP")){
                Pattern pattern2 = Pattern.compile("APP\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'");
                Matcher matcher2 = pattern2.matcher(expression);
                while (matcher2.find()) {
                    toReturn = toReturn.replaceFirst("APP\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'", "true");
                }
            }
            if(toReturn.contains("GOAL_COUNT")){
                // The value group is lazy up to the first number: "GOAL_COUNT(a) > 2 && X == 5"
                // becomes "true && X == 5".
                Pattern pattern3 = Pattern.compile("GOAL_COUNT\\((.*?)\\)\\s+(>|<|==)\\s+(.*?[0-9]+(?:\\.[0-9]+)?)");
                Matcher matcher3 = pattern3.matcher(toReturn.trim());
                while (matcher3.find()) {
                    toReturn = toReturn.replaceFirst("GOAL_COUNT\\((.*?)\\)\\s+(>|<|==)\\s+(.*?[0-9]+(?:\\.[0-9]+)?)", "true");
                }
            }
        }catch(Exception e){
            SynoTorLog.errorStage(3,e.getMessage());
        }
        return  toReturn;
    }

    /**
     * Returns "" when the promotion or its filter is absent, and optString also gives "" when the
     * filter has no expression key.
     */
    public String getPromotionExpression(String promoId) {
            final JSONObject promotionDataJsonObject = getPromotionDataById2(promoId);
            if (promotionDataJsonObject != null) {
                JSONObject filterJsonObject = promotionDataJsonObject.optJSONObject("filter");
                if(filterJsonObject!=null){
                    return filterJsonObject.optString("expression");
                }
                return "";
            }

        return "";
    }
}
