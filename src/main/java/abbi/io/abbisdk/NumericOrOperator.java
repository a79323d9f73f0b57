/*
 * Returns 1 if either value parses to a non-zero number, e.g. "0","3"; "0","0" gives 0, and one
 * unparsable value gives 0 even when the other is non-zero.
 */
package abbi.io.abbisdk;

public class NumericOrOperator extends ComparisonOperator {
    public NumericOrOperator(int numParams, boolean allowUnlimitedParams) {
        super(numParams, allowUnlimitedParams);
    }

    @Override
    public Integer evaluate(String value1, String value2) {
        try {
            double num1 = Double.parseDouble(value1);
            double num2 = Double.parseDouble(value2);

            boolean bool1 = num1 != 0;
            boolean bool2 = num2 != 0;

            return (bool1 || bool2) ? 1 : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
