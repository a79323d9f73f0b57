package abbi.io.abbisdk;

/**
 * Base of the expression functions that take their arguments as (number of arguments) and,
 * optionally, a second setting that ExpressionEvaluator reads as the rewrite mode (duration).
 * The evaluation itself (compute / defaultValue / isLinkType) is ConditionRule's.
 */
public abstract class BaseRule extends ConditionRule {

    public BaseRule(int numOfArguments) {
        super(numOfArguments);
    }

    public BaseRule(int numOfArguments, int duration) {
        super(numOfArguments, duration);
    }
}
