/*
 * Allows a promotion only when the id in the first node is reported by ApiManager as seen after
 * the session. With a tracking state it always gives 1, and it gives 0 for a missing node or
 * value.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;

import java.util.List;

public class UserIdAllowedRule extends RuleBase {
    public UserIdAllowedRule(int numberOfRequiredItems, int arrayItemIndex) {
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

        // The id must parse as a long, and a non-numeric value throws NumberFormatException.
        return ApiManager.getInstance().isPromoSeenAfterSession(Long.parseLong(results.get(0).value)) ? 1 : 0;
    }
}
