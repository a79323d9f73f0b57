/*
 * Mirror of the allowed rule: it yields 0 when ApiManager reports the id as seen after the session
 * and 1 otherwise. An active tracking state still gives 1.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;

import java.util.List;

public class UserIdBlockedRule extends RuleBase {
    public UserIdBlockedRule(int numberOfRequiredItems, int arrayItemIndex) {
        super(numberOfRequiredItems, arrayItemIndex);
    }

    @Override
    public Integer defaultValue(List<ExpressionEvaluator.Node> results) {
        if (SessionStateHolder.getInstance().hasTrackingState()) {
            return 1;
        }
        // A missing value gives 0 here too, so an absent id blocks rather than passes.
        if (results.size() <= 0 || results.get(0) == null || results.get(0).value == null) {
            return 0;
        }
        // The value must be a decimal long, for example "42", or parsing throws.
        return ApiManager.getInstance().isPromoSeenAfterSession(Long.parseLong(results.get(0).value)) ? 0 : 1;
    }
}
