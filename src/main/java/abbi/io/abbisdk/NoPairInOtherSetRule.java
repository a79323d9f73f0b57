/*
 * Returns 0 as soon as any tag in the second node's bracketed list, paired with the first node's
 * filter value, appears in the tracker's previous-session triggers. It returns 1 when none appear
 * or when either value is empty. An active tracking state also gives 1.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.List;
import java.util.Set;

public class NoPairInOtherSetRule extends RuleBase {
    public NoPairInOtherSetRule(int numberOfRequiredItems, int arrayItemIndex) {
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
            // split drops trailing empty strings, so "[a,]" checks only "a", but "[a,,b]" hits the
            // empty middle entry and returns 0 before "b" is checked.
            String[] vals = parsed.split(",");
            for (String tag : vals) {
                // An empty entry fails the rule as well
                if (TextUtils.isEmpty(tag)) {
                    return 0;
                }
                CtaTriggerTracker cache = CtaTriggerTracker.getInstance();
                // For filter "f" and tag "a", the key looked up is "f,a".
                String key = String.format("%s,%s", filterVal, tag);
                Set<String> triggers = cache.previousSessionTriggers;
                boolean contains = triggers != null && triggers.contains(key);
                if (contains) {
                    return 0;
                }
            }
        }
        return 1;

    }
}
