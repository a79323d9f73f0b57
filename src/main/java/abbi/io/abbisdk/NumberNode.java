/*
 * Leaf node that evaluates to its decimal text parsed as an int, or 0 when null.
 */
package abbi.io.abbisdk;

public class NumberNode extends ExpressionEvaluator.Node {
    public Integer evaluate() {
        return this.value != null ? Integer.parseInt(this.value) : 0;
    }
    public NumberNode(String val)
    {
        super(val);
    }
}
