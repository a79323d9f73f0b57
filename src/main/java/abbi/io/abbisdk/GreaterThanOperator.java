/*
 * Returns 1 only for a positive compareValues, meaning value1 orders below value2: "3","5" gives
 * 1, and unequal plain strings give 0.
 */
package abbi.io.abbisdk;

public class GreaterThanOperator extends ComparisonOperator {
    public GreaterThanOperator(int numParams, boolean allowUnlimitedParams) {
        super(numParams, allowUnlimitedParams);
    }

    @Override
    public Integer evaluate(String value1, String value2) {
        return compareValues(value1, value2) > 0 ? 1 : 0;
    }
}
