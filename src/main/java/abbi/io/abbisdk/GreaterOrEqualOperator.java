/*
 * Returns 1 when compareValues is zero or positive, i.e. value1 equals or orders below value2:
 * "3","5" gives 1, "5","3" gives 0.
 */
package abbi.io.abbisdk;

public class GreaterOrEqualOperator extends ComparisonOperator {
    public GreaterOrEqualOperator(int numParams, boolean allowUnlimitedParams) {
        super(numParams, allowUnlimitedParams);
    }

    @Override
    public Integer evaluate(String value1, String value2) {
        return compareValues(value1, value2) >= 0 ? 1 : 0;
    }
}
