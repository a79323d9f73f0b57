/*
 * Reads each value as a number that counts as true when non-zero, and returns 1 only if both do:
 * "2","0.5" gives 1, "2","0" gives 0, and an unparsable or null value gives 0.
 */
package abbi.io.abbisdk;

public class NumericAndOperator extends ComparisonOperator {
    public NumericAndOperator(int numParams, boolean allowUnlimitedParams) {
        super(numParams, allowUnlimitedParams);
    }

    @Override
    public Integer evaluate(String value1, String value2) {
        try {
            double num1 = Double.parseDouble(value1);
            double num2 = Double.parseDouble(value2);

            boolean bool1 = num1 != 0;
            boolean bool2 = num2 != 0;

            return (bool1 && bool2) ? 1 : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
