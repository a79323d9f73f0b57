/*
 * Returns 1 when compareValues is zero or negative: "5","3" gives 1, as does any unequal pair that
 * cannot be ordered.
 */
package abbi.io.abbisdk;

public class LessOrEqualOperator extends ComparisonOperator {
    public LessOrEqualOperator(int numParams, boolean allowUnlimitedParams) {
        super(numParams, allowUnlimitedParams);
    }

    @Override
    public Integer evaluate(String value1, String value2) {
        return compareValues(value1, value2) <= 0 ? 1 : 0;
    }
}
