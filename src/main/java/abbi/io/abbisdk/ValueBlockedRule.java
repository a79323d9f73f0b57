/*
 * Inverts the before-session check and blocks a value that ApiManager reports as seen before the
 * session. A tracking state gives 1.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;

import java.util.List;

public class ValueBlockedRule extends RuleBase {
    public ValueBlockedRule(int numberOfRequiredItems, int arrayItemIndex) {
        super(numberOfRequiredItems, arrayItemIndex);
    }

    @Override
    public Integer defaultValue(List<ExpressionEvaluator.Node> results) {
        if (SessionStateHolder.getInstance().hasTrackingState()) {
            return 1;
        }
        // With no usable first node the result is 0, the same as for the allowed variant.
        if (results.size() <= 0 || results.get(0) == null || results.get(0).value == null) {
            return 0;
        }
        // Seen before the session gives 0 and unseen gives 1.
        return ApiManager.getInstance().isPromoSeenBeforeSession(results.get(0).value) ? 0 : 1;
    }
}
