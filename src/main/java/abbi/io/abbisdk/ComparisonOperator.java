package abbi.io.abbisdk;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class ComparisonOperator {

    public final int type;
    public final boolean strict;

    public ComparisonOperator(int numParams, boolean allowUnlimitedParams) {
        this.type = numParams;
        this.strict = allowUnlimitedParams;
    }

    /**
     * Evaluate the operator with two string values
     * @param value1 first value to compare
     * @param value2 second value to compare
     * @return result of the comparison operation as Integer
     */
    public abstract Integer evaluate(String value1, String value2);

    /**
     * Compare two values that can be numbers, version numbers, HH:mm times or strings
     * @param a first value
     * @param b second value
     * @return -1 if a > b, 0 if a == b, 1 if a < b; -1 for unequal values that cannot be ordered
     */
    public Integer compareValues(String a, String b) {
        try {
            double numA = Double.parseDouble(a);
            double numB = Double.parseDouble(b);
            // Arguments are swapped so the sign follows the javadoc: ("3","5") gives 1. Quoted
            // numbers fail here and go on to the checks below.
            return Double.compare(numB, numA);
        } catch (Exception e) {
            try {
                // a and b are replaced by their unquoted form, which the final equality check then
                // uses. Null input throws here and ends as -1.
                a = unquote(a);
                b = unquote(b);

                // Check for version numbers
                if (a.matches("[0-9]+(\\.[0-9]+)*") && b.matches("[0-9]+(\\.[0-9]+)*")) {
                    // Only values parseDouble rejected reach this point, such as "1.2.0" or "'2'".
                    // Missing parts count as 0, so "1.2" equals "1.2.0". "1.10.0" against "1.9.0"
                    // gives -1. Parts too large for int drop to string equality.
                    String[] a_parts = a.split("\\.");
                    String[] b_parts = b.split("\\.");

                    int max_len = Math.max(a_parts.length, b_parts.length);

                    for (int i = 0; i < max_len; i++) {
                        int v1 = i < b_parts.length ? Integer.parseInt(b_parts[i]) : 0;
                        int v2 = i < a_parts.length ? Integer.parseInt(a_parts[i]) : 0;

                        if (v1 < v2) return -1;
                        if (v1 > v2) return 1;
                    }
                    return 0;
                }

                // Check for hour:minute format
                if (a.matches("^([0-1]?[0-9]|2[0-3]):[0-5][0-9]$") &&
                        b.matches("^([0-1]?[0-9]|2[0-3]):[0-5][0-9]$")) {
                    try {
                        // Single-digit hours such as 9:05 are accepted. Parse failures are logged
                        // and fall through to string equality.
                        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                        Date time1 = format.parse(a);
                        Date time2 = format.parse(b);

                        if (time1 != null && time2 != null) {
                            if (time1.compareTo(time2) > 0) return -1;
                            if (time1.compareTo(time2) < 0) return 1;
                            return 0;
                        }
                    } catch (Exception e1) {
                        SynoTorLog.error(e1.getMessage());
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // Default string comparison
        if ((a != null) && (a.equals(b))) {
            return 0;
        } else {
            // Unequal values that none of the checks could order, and a null a, end here as -1.
            return -1;
        }
    }

    /**
     * Removes quotes from string values if present
     * @param value string value to unquote
     * @return unquoted string value
     */
    public String unquote(String value) {
        // Throws on null. Matching quotes are stripped only from trimmed values longer than two
        // characters.
        value = value.trim();
        if (value.length() > 2 &&
                ((value.startsWith("'") && value.endsWith("'")) ||
                        (value.startsWith("\"") && value.endsWith("\"")))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * Check if string is a list literal [item1, item2, ...]
     * @param value string to check
     * @return true if string is a list literal
     */
    public boolean isListLiteral(String value) {
        // "[]" counts as a list literal.
        return value != null && value.length() >= 2 &&
                value.startsWith("[") && value.endsWith("]");
    }
}
