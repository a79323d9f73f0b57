package abbi.io.abbisdk;

import android.util.Base64;

import java.util.List;

import org.json.JSONObject;

/**
 * TIME_METRIC(condition): compares a time measure of the user with a threshold. The single raw
 * argument is a JSON object, plain or Base64-encoded, with "metric" (session_duration,
 * time_since_install or time_since_last_session), "operator" (one of ExpressionEvaluator's
 * operators), "value" and an optional "unit" (seconds, the default, minutes, hours or days).
 * Example: {"metric":"session_duration","operator":">","value":"30"} is 1 after 30 seconds of
 * the session. An unknown metric, operator or a bad argument gives 0.
 */
public class TimeMetricFunction extends BaseRule {

    public TimeMetricFunction(int numOfArguments) {
        super(numOfArguments);
    }

    @Override
    public Integer compute(List<Integer> values) {
        return 0;
    }

    @Override
    public boolean isLinkType() {
        return true;
    }

    @Override
    public Integer defaultValue(List<ExpressionEvaluator.Node> args) {
        try {
            if (args.size() > 0 && args.get(0) != null && args.get(0).value != null) {
                JSONObject condition = parseCondition(args.get(0).value.trim());
                if (condition == null) {
                    return 0;
                }
                Long seconds = metricSeconds(condition.optString("metric"));
                String comparison = condition.optString("operator");
                if (seconds == null || !ExpressionEvaluator.operators.containsKey(comparison)) {
                    return 0;
                }
                long measured = seconds / unitSeconds(condition.optString("unit"));
                // Threshold first and measure second, as ExpressionEvaluator passes "measure OP
                // threshold" to the operators.
                return ExpressionEvaluator.operators.get(comparison).evaluate(condition.optString("value"), String.valueOf(measured));
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to evaluate time metric " + e.getMessage());
        }
        return 0;
    }

    public static JSONObject parseCondition(String text) {
        if (text.startsWith("'") && text.endsWith("'") && text.length() > 1) {
            text = text.substring(1, text.length() - 1);
        }
        try {
            return new JSONObject(text);
        } catch (Exception notPlain) {
            try {
                return new JSONObject(new String(Base64.decode(text, Base64.DEFAULT), "UTF-8"));
            } catch (Exception e) {
                SynoTorLog.error("failed to read time metric " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * The measure in seconds, or null when it is unknown or not available.
     */
    public static Long metricSeconds(String metric) {
        long now = System.currentTimeMillis();
        UserData userData = UserData.getInstance();
        if ("session_duration".equalsIgnoreCase(metric)) {
            return (long) userData.getSessionDuration();
        }
        if ("time_since_install".equalsIgnoreCase(metric)) {
            return userData.userCreationTs > 0 ? (now - userData.userCreationTs) / 1000 : null;
        }
        if ("time_since_last_session".equalsIgnoreCase(metric)) {
            Object lastEnd = PromoStore.getInstance().getPrefObject("io.abbi.app", "user.last_session_end_ts");
            return lastEnd instanceof Number ? (now - ((Number) lastEnd).longValue()) / 1000 : null;
        }
        return null;
    }

    public static long unitSeconds(String unit) {
        if ("minutes".equalsIgnoreCase(unit)) {
            return 60;
        }
        if ("hours".equalsIgnoreCase(unit)) {
            return 3600;
        }
        if ("days".equalsIgnoreCase(unit)) {
            return 86400;
        }
        return 1;
    }
}
