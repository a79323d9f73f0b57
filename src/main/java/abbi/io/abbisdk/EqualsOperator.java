/*
 * Returns 1 when compareValues finds the values equal, e.g. "2" and "2.0", or "'abc'" and "abc",
 * else 0.
 */
package abbi.io.abbisdk;

public class EqualsOperator extends ComparisonOperator {
    public EqualsOperator(int numParams, boolean allowUnlimitedParams) {
        super(numParams, allowUnlimitedParams);
    }

    @Override
    public Integer evaluate(String value1, String value2) {
        return compareValues(value1, value2) == 0 ? 1 : 0;
    }
}
