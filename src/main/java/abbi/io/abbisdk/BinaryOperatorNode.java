/*
 * Evaluates one binary operator node by looking up its symbol in the shared operator table and
 * passing it both operands as text; an unknown symbol or any missing part gives 0.
 */
package abbi.io.abbisdk;

public class BinaryOperatorNode extends ExpressionEvaluator.Node {
    public BinaryOperatorNode(String value, ExpressionEvaluator.Node left, ExpressionEvaluator.Node right)
    {
        super(value, left, right);
    }

    public Integer evaluate()
    {
        Integer ret = 0;

        if(this.value != null && left != null && right != null)
        {
            // A leaf with a value is passed as its raw text, such as 'abc' or 5. A child with a
            // subtree or no value is evaluated first, and its Integer result is turned into text.
            String leftOperand = ((left.left != null || left.right != null) || (left.value == null)) ? left.evaluate().toString() : left.value;
            String rightOperand = ((right.left != null || right.right != null) || (right.value == null)) ? right.evaluate().toString() : right.value;
            ComparisonOperator operator = ExpressionEvaluator.operators.get(this.value);

            if(operator != null && leftOperand != null && rightOperand != null)
            {
                ret = operator.evaluate(leftOperand, rightOperand);
            }
        }

        return ret;
    }
}
