/*
 * Folds child expression nodes into one result node: the children are evaluated when process runs,
 * and the returned node either feeds those integers to compute or, for link-type rules, passes the
 * raw nodes to defaultValue.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.List;

public abstract class ConditionRule extends FilterCondition {

    public ConditionRule(int id) {
        super(id);
    }

    public ConditionRule(int id, int duration) {
        super(id, duration);
    }

    @Override
    public ExpressionEvaluator.Node process(List<ExpressionEvaluator.Node> nodes) {
        final boolean lt = isLinkType();
        final List<Integer> values = new ArrayList<>();
        // Children are evaluated here even for link-type rules, whose result ignores these values.
        for (ExpressionEvaluator.Node child : nodes)
            values.add(child.evaluate());
        return new ExpressionEvaluator.Node() {
            @Override
            public Integer evaluate() {
                // The branch is fixed by the isLinkType value read when process was called, not
                // when evaluate runs.
                return lt ? defaultValue(nodes) : compute(values);
            }
        };
    }

    // ── To override ────────────────────────────────────────────────────────
    public abstract Integer compute(List<Integer> values);

    public Integer defaultValue(List<ExpressionEvaluator.Node> nodes) { return 0; }
}
