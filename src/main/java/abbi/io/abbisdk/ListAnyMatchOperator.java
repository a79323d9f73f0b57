/*
 * Reads value1 as comma-separated indices into value2's comma-separated flags and returns 1 when
 * any indexed flag is exactly "true": "0,2" with "false,true,true" gives 1.
 */
package abbi.io.abbisdk;

/**
 * Array Any Match Operator
 */
public class ListAnyMatchOperator extends ComparisonOperator {
    public ListAnyMatchOperator(int numParams, boolean allowUnlimitedParams) {
        super(numParams, allowUnlimitedParams);
    }

    @Override
    public Integer evaluate(String value1, String value2) {
        try {
            String trimmedValue1 = unquote(value1);
            String trimmedValue2 = unquote(value2);

            String[] boolValues = trimmedValue2.split(",");
            String[] indices = trimmedValue1.split(",");

            for (String indexStr : indices) {
                int index = Integer.parseInt(indexStr);
                if (boolValues[index].equals("true")) {
                    return 1;
                }
            }
            return 0;
        } catch (Exception e) {
            // A non-integer index (including one with spaces) or an index past the last flag ends
            // the scan here with 0, even if a later index would match.
            SynoTorLog.error(e.getMessage());
            return 0;
        }
    }
}
