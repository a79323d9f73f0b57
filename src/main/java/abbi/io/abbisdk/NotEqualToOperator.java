/*
 * Returns 1 unless compareValues reports equality: "1.0" and "1" give 0, since both parse as the
 * same number.
 */
package abbi.io.abbisdk;

public class NotEqualToOperator extends ComparisonOperator {
    public NotEqualToOperator(int numParams, boolean allowUnlimitedParams) {
        super(numParams, allowUnlimitedParams);
    }

    @Override
    public Integer evaluate(String value1, String value2) {
        return compareValues(value1, value2) != 0 ? 1 : 0;
    }
}
