/*
 * Evaluates an expression string through one shared ExpressionEvaluator and always returns a
 * ParseResult: an empty expression counts as true, and a parse failure or any other exception is
 * logged and yields the default result.
 */
package abbi.io.abbisdk;

/**
 * Wrapper around a shared expression evaluator
 * */
public class ExpressionEvaluator2 {

    public static final ExpressionEvaluator evaluator = new ExpressionEvaluator();

    public static ExpressionEvaluator.ParseResult evaluate(String expression){
        // Default result returned on any failure; a null expression throws on isEmpty and lands in
        // the outer catch, so it also returns this.
        ExpressionEvaluator.ParseResult result = new ExpressionEvaluator.ParseResult(false, "", false);
        try {
            if (expression.isEmpty()) {
                // expression is empty, don't try to parse and return true
                SynoTorLog.verboseStage(3, "Expression is empty, return true");
                result.result = true;
            } else {
                try {
                    result = evaluator.parse(expression);
                } catch (Exception parseException){
                    SynoTorLog.errorStage(3, "Failed to eval exp:" + expression + " with error: " + parseException.getLocalizedMessage());
                }
            }
        } catch (Exception e){
            SynoTorLog.logException(e);
            SynoTorLog.errorStage(3, "===ERR eval " + expression + " , " + e.getMessage());
        }
        return result;
    }
}
