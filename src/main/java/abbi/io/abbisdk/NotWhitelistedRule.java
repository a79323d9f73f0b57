package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;

import java.util.List;

public class NotWhitelistedRule extends FilterRule {

    public NotWhitelistedRule(int priority) {
        super(priority);
    }

    @Override
    public Integer defaultValue(List<ExpressionEvaluator.Node> args) {

        // A tracking state returns 1 here too, so this rule and WhitelistedRule both yield 1.
        if (SessionStateHolder.getInstance().hasTrackingState()) {
            return 1;
        }

        // 1 when the first argument is set and its view has not been shown before, otherwise 0.
        try {
            return (args.size() > 0 && args.get(0).value != null) ? (!ApiManager.getInstance().hasViewBeenShown(args.get(0).value) ? 1 : 0) : 0;
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }

        return 0;
    }
}
