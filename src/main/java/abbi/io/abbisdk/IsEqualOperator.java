/*
 * Returns 1 when compareValues yields 0, e.g. versions "1.2.0" and "1.2", whose missing part
 * counts as 0; otherwise 0.
 */
package abbi.io.abbisdk;

public class IsEqualOperator extends ComparisonOperator {
    public IsEqualOperator(int numParams, boolean allowUnlimitedParams) {
        super(numParams, allowUnlimitedParams);
    }

    @Override
    public Integer evaluate(String value1, String value2) {
        return compareValues(value1, value2) == 0 ? 1 : 0;
    }
}
