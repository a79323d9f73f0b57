/*
 * Returns 1 for a negative compareValues: "10:00","9:30" gives 1, as does an unorderable unequal
 * pair such as "abc","abd".
 */
package abbi.io.abbisdk;

public class LessThanOperator extends ComparisonOperator {
    public LessThanOperator(int numParams, boolean allowUnlimitedParams) {
        super(numParams, allowUnlimitedParams);
    }

    @Override
    public Integer evaluate(String value1, String value2) {
        return compareValues(value1, value2) < 0 ? 1 : 0;
    }
}
