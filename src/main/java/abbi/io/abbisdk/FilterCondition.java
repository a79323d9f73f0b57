/*
 * Abstract base for conditions that reduce a list of evaluator nodes to one node. It carries an
 * argument count, a duration and an enabled flag, and can tell whether it is one of two specific
 * subclasses.
 */
package abbi.io.abbisdk;

import java.util.List;

abstract public class FilterCondition {
	public int numOfArguments;
	public int duration;
	public boolean enabled;

	public FilterCondition(int type, int duration) {
		numOfArguments = type;
		enabled = true;
		this.duration = duration;
	}

	/**
	 * This constructor leaves enabled false and duration 0, unlike the two-argument one.
	 */
	public FilterCondition(int type) {
		numOfArguments = type;
	}

	abstract public ExpressionEvaluator.Node process(List<ExpressionEvaluator.Node> nodes);

	public boolean isLinkType() {
		return ((FilterCondition) this) instanceof JsonConditionRule;
	}

	public boolean isTargetType() {
		return ((FilterCondition) this) instanceof TimeMetricFunction;
	}
}
