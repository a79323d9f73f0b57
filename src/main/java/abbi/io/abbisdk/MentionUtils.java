package abbi.io.abbisdk;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mentions are references to values the SDK reads at run time: ABBI(name) (SDK user data),
 * APP_PUBLIC(name) and APP(name) (user attributes, see AttributeResolver) and GOAL_COUNT(name)
 * (how often a goal was reached). In expressions they are replaced by literals before parsing,
 * numbers as they are and text in single quotes, so "APP_PUBLIC(ver) == '1.0'" becomes
 * "'1.2' == '1.0'". In campaign text a mention id is shown as its value.
 */
public final class MentionUtils {

    public static final Pattern MENTION = Pattern.compile("\\b(APP_PUBLIC|APP|ABBI|GOAL_COUNT)\\(([^()]*)\\)");

    /**
     * The expression with every mention replaced by its literal value. Null stays null.
     */
    public static String normalize(String expression) {
        if (expression == null || expression.indexOf('(') < 0) {
            return expression;
        }
        Matcher matcher = MENTION.matcher(expression);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(result, Matcher.quoteReplacement(toLiteral(matcher.group(1), matcher.group(2))));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public static String resolveMentions(String expression) {
        return normalize(expression);
    }

    /**
     * The literal of a mention id such as "APP_PUBLIC(firstName)": a number as it is, text in
     * single quotes. An id that is not a mention, or has no value, gives "".
     */
    public static String getDisplayName(String mentionId) {
        if (mentionId == null) {
            return "";
        }
        Matcher matcher = MENTION.matcher(mentionId.trim());
        if (matcher.matches()) {
            String value = resolve(matcher.group(1), matcher.group(2));
            return value.length() > 0 ? toLiteral(matcher.group(1), matcher.group(2)) : "";
        }
        return "";
    }

    public static String resolve(String kind, String name) {
        String reference = kind + "(" + name + ")";
        if ("APP_PUBLIC".equals(kind)) {
            return AttributeResolver.resolveAppPublicValue(reference);
        }
        if ("APP".equals(kind)) {
            return AttributeResolver.resolveAppValue(reference);
        }
        if ("ABBI".equals(kind)) {
            return AttributeResolver.resolveAbbiValue(reference);
        }
        String goal = name.trim();
        if (goal.length() > 1 && goal.startsWith("'") && goal.endsWith("'")) {
            goal = goal.substring(1, goal.length() - 1);
        }
        return String.valueOf(GoalsManager.getInstance().countValidGoalAtts(goal, "any", null, null, null));
    }

    public static String toLiteral(String kind, String name) {
        String value = resolve(kind, name);
        try {
            Double.parseDouble(value);
            return value;
        } catch (NumberFormatException notNumber) {
            return "'" + value + "'";
        }
    }
}
