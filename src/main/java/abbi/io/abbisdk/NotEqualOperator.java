/*
 * Returns 1 whenever compareValues is non-zero, e.g. "abc","abd" or a null value, and 0 when the
 * values compare equal.
 */
package abbi.io.abbisdk;

public class NotEqualOperator extends ComparisonOperator {
    public NotEqualOperator(int numParams, boolean allowUnlimitedParams) {
        super(numParams, allowUnlimitedParams);
    }

    @Override
    public Integer evaluate(String value1, String value2) {
        return (compareValues(value1, value2) != 0) ? 1 : 0;
    }
}
