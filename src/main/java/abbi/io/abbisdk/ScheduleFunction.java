package abbi.io.abbisdk;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * SCHEDULE(start, end): 1 while the current time lies between start and end, both included.
 * Each bound is epoch time (seconds or milliseconds) or an ISO date text such as
 * '2024-05-01T08:00:00Z'; an empty or unreadable bound leaves that side open, and two open sides
 * give 0. As with the other filter functions, an active tracking state passes.
 */
public class ScheduleFunction extends BaseRule {

    public ScheduleFunction(int numOfArguments) {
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
        if (SessionStateHolder.getInstance().hasTrackingState()) {
            return 1;
        }
        try {
            Long start = args.size() > 0 && args.get(0) != null ? parseTime(args.get(0).value) : null;
            Long end = args.size() > 1 && args.get(1) != null ? parseTime(args.get(1).value) : null;
            if (start == null && end == null) {
                return 0;
            }
            long now = System.currentTimeMillis();
            return (start == null || now >= start) && (end == null || now <= end) ? 1 : 0;
        } catch (Exception e) {
            SynoTorLog.error("failed to evaluate schedule " + e.getMessage());
        }
        return 0;
    }

    /**
     * Epoch milliseconds of the text, or null. Numbers below 10^11 are taken as seconds.
     */
    public static Long parseTime(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        if (text.length() > 1 && text.startsWith("'") && text.endsWith("'")) {
            text = text.substring(1, text.length() - 1).trim();
        }
        if (text.isEmpty()) {
            return null;
        }
        try {
            long number = (long) Double.parseDouble(text);
            return number < 100000000000L ? number * 1000 : number;
        } catch (NumberFormatException ignored) {
            // not a number, try the date forms below
        }
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                if (!pattern.endsWith("X")) {
                    format.setTimeZone(TimeZone.getDefault());
                }
                return format.parse(text).getTime();
            } catch (Exception ignored) {
                // try the next form
            }
        }
        return null;
    }
}
