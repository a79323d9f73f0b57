/*
 * Computes a link rule's default value: 1 when any tag in the second node's bracketed list, paired
 * with the first node's filter value, is among the tracker's previous-session triggers. Otherwise
 * it returns 0. An active tracking state always yields 1.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.List;
import java.util.Set;

public class AnyPairInOtherSetRule extends RuleBase {
    public AnyPairInOtherSetRule(int numberOfRequiredItems, int arrayItemIndex) {
        super(numberOfRequiredItems, arrayItemIndex);
    }

    @Override
    public Integer defaultValue(List<ExpressionEvaluator.Node> results) {
        if (SessionStateHolder.getInstance().hasTrackingState()) {
            return 1;
        }
        // Expects at least two nodes, with the filter at index 0 and the tag list at index 1; an
        // empty value on either side skips the search and gives 0.
        String filterVal = results.get(0).value;
        String tagVal = results.get(1).value;
        String parsed = null;
        if (!TextUtils.isEmpty(tagVal) && !TextUtils.isEmpty(filterVal)) {
            // For filter "f" and tags "[a,b]", parsed is "a,b", so keys "f,a" and then "f,b" are
            // looked up and the first hit returns 1; "[]" leaves one empty entry, which is
            // skipped.
            parsed = tagVal.substring(tagVal.indexOf('[') + 1, tagVal.lastIndexOf(']'));
            String[] vals = parsed.split(",");
            for (String tag : vals) {
                if (!TextUtils.isEmpty(tag)) {
                    CtaTriggerTracker cache = CtaTriggerTracker.getInstance();
                    String key = String.format("%s,%s", filterVal, tag);
                    Set<String> triggers = cache.previousSessionTriggers;
                    boolean contains = triggers != null && triggers.contains(key);
                    if (contains) {
                        return 1;
                    }
                }
            }
        }
        return 0;

    }
}
