package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;

import java.util.List;

public class BlacklistedRule extends FilterRule {

    /**
     * There is no tracking-state check here, unlike the whitelist rules. Lookup errors give 0.
     */
    @Override
    public Integer defaultValue(List<ExpressionEvaluator.Node> args) {
        // 1 when the first argument is set and isInView2 accepts it, otherwise 0.
        try {
            return (args.size() > 0 && args.get(0).value != null) ? (ApiManager.getInstance().isInView2(args.get(0).value) ? 1 : 0) : 0;
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }

        return 0;
    }
}
