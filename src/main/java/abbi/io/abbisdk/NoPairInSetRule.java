/*
 * Blocks with 0 when the filter value, paired with any tag from the second node's bracketed list,
 * is already a current-session trigger. It also returns 0 on an empty list entry. Otherwise, or
 * when either value is empty, it returns 1, and a tracking state returns 1 first.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.List;
import java.util.Set;

public class NoPairInSetRule extends RuleBase {
    public NoPairInSetRule(int numberOfRequiredItems, int arrayItemIndex) {
        super(numberOfRequiredItems, arrayItemIndex);
    }

    @Override
    public Integer defaultValue(List<ExpressionEvaluator.Node> results) {
        if (SessionStateHolder.getInstance().hasTrackingState()) {
            return 1;
        }
        String filterVal = results.get(0).value;
        String tagVal = results.get(1).value;

        String parsed = null;
        if (!TextUtils.isEmpty(tagVal) && !TextUtils.isEmpty(filterVal)) {
            parsed = tagVal.substring(tagVal.indexOf('[') + 1, tagVal.lastIndexOf(']'));
            // "[]" gives one empty entry, so an empty bracketed list returns 0, whereas an empty
            // tagVal returns 1.
            String[] vals = parsed.split(",");
            for (String val : vals) {
                // An empty entry fails the rule as well
                if (TextUtils.isEmpty(val)) {
                    return 0;
                }
                CtaTriggerTracker cache = CtaTriggerTracker.getInstance();
                // With filter "f" and "[x,y]", "f,x" is checked before "f,y", and any match stops
                // the loop with 0.
                String key = String.format("%s,%s", filterVal, val);
                Set<String> triggers = cache.currentSessionTriggers;
                boolean contains = triggers != null && triggers.contains(key);
                if (contains) {
                    return 0;
                }
            }
        }
        return 1;
    }
}
