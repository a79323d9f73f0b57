/*
 * Decides, returning 1 or 0, whether value1's items all occur in value2, where either value may be
 * a bracketed list literal; any failure is logged and gives 0.
 */
package abbi.io.abbisdk;

/**
 * Checks that every item of the first list is in the second list;
 * two plain values are matched by substring containment.
 */
public class ListSubsetOperator extends ComparisonOperator {
    public ListSubsetOperator(int numParams, boolean allowUnlimitedParams) {
        super(numParams, allowUnlimitedParams);
    }

    @Override
    public Integer evaluate(String value1, String value2) {
        try {
            String trimmedValue1 = unquote(value1);
            String trimmedValue2 = unquote(value2);

            if (!isListLiteral(trimmedValue1) && !isListLiteral(trimmedValue2)) {
                // For example "bc" against "abcd" gives 1, while "abcd" against "bc" gives 0.
                return trimmedValue2.contains(trimmedValue1) ? 1 : 0;
            }

            // An unbracketed side becomes a one-item list, so "a" against "[a, b]" gives 1; "[]"
            // splits to one empty item, which matches only an empty item on the other side.
            String[] values1 = isListLiteral(trimmedValue1) ?
                    trimmedValue1.substring(1, trimmedValue1.length() - 1).split(",") :
                    new String[] {trimmedValue1};

            String[] values2 = isListLiteral(trimmedValue2) ?
                    trimmedValue2.substring(1, trimmedValue2.length() - 1).split(",") :
                    new String[] {trimmedValue2};

            for (String v1 : values1) {
                // Items are trimmed and unquoted before an exact, case-sensitive comparison:
                // "['a', 'b']" against "[a,b,c]" gives 1.
                String trimmedV1 = unquote(v1);
                boolean found = false;
                for (String v2 : values2) {
                    String trimmedV2 = unquote(v2);
                    if (trimmedV2.equals(trimmedV1)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return 0;
                }
            }
            return 1;
        } catch (Exception e) {
            // A null value throws in unquote and lands here.
            SynoTorLog.error(e.getMessage());
            return 0;
        }
    }
}
