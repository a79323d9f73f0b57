/*
 * Gives 1 when ApiManager reports the first node's raw string value as seen before the session,
 * and 0 otherwise or when the value is missing. An active tracking state always gives 1.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;

import java.util.List;

public class ValueAllowedRule extends RuleBase {
    public ValueAllowedRule(int numberOfRequiredItems, int arrayItemIndex) {
        super(numberOfRequiredItems, arrayItemIndex);
    }


    @Override
    public Integer defaultValue(List<ExpressionEvaluator.Node> results) {
        if (SessionStateHolder.getInstance().hasTrackingState()) {
            return 1;
        }
        if (results.size() <= 0 || results.get(0) == null || results.get(0).value == null) {
            return 0;
        }

        // The value is passed as a string, unparsed, unlike the user-id rules.
        return ApiManager.getInstance().isPromoSeenBeforeSession(results.get(0).value) ? 1 : 0;
    }
}
