/*
 * Gives 1 when the filter value from the first node, paired with any tag from the second node's
 * bracketed list, is already in the tracker's current-session trigger set, and 0 when none match.
 * An active tracking state returns 1 before anything is parsed.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.List;
import java.util.Set;

public class AnyPairInSetRule extends RuleBase {

    public AnyPairInSetRule(int numberOfRequiredItems, int arrayItemIndex) {
        super(numberOfRequiredItems, arrayItemIndex);
    }

    @Override
    public Integer defaultValue(List<ExpressionEvaluator.Node> results) {
        if (SessionStateHolder.getInstance().hasTrackingState()) {
            return 1;
        }

        // The list needs at least two nodes; an empty filter or tag value falls through to 0.
        String filterVal = results.get(0).value;
        String tagVal = results.get(1).value;

        String parsed = null;
        if (!TextUtils.isEmpty(tagVal) && !TextUtils.isEmpty(filterVal)) {
            // A value without '[' is read from index 0; with filter "f" and "[x,y]", keys "f,x"
            // and then "f,y" are tried, and empty entries such as the one "[]" yields are skipped.
            parsed = tagVal.substring(tagVal.indexOf('[') + 1, tagVal.lastIndexOf(']'));
            String[] vals = parsed.split(",");
            for (String tag : vals) {
                if (!TextUtils.isEmpty(tag)) {
                    CtaTriggerTracker cache = CtaTriggerTracker.getInstance();
                    String key = String.format("%s,%s", filterVal, tag);
                    Set<String> triggers = cache.currentSessionTriggers;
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
