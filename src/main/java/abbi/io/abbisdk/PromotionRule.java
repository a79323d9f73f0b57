/*
 * Implements promotion-state conditions for the expression evaluator. Every rule here is a link
 * type, so ConditionRule routes evaluation to defaultValue, which reads the first node's value as
 * a promotion id and looks up its state through ElementStateTracker. Each rule returns 1 or 0 from
 * one flag of that state. The Not and Disabled variants invert the flag and fall back to 1 when
 * the id is missing, has no state, or the lookup throws; the others fall back to 0. Four rules
 * answer 1 before any lookup when SessionStateHolder reports tracking state.
 */
package abbi.io.abbisdk;

import java.util.List;

public class PromotionRule extends ConditionRule {

    /**
     * Callers treat a null result as no recorded state for that id.
     */
    public PromotionJsonLoader getState(String promId) {
        return ElementStateTracker
                .getInstance()
                .elements
                .get(promId);
    }

    /**
     * Both constructors pass id 1 to ConditionRule; the second also forwards totalCards as its
     * duration argument.
     */
    public PromotionRule()                 { super(1); }
    public PromotionRule(int totalCards)   { super(1, totalCards); }

    /**
     * Not reached while isLinkType returns true, because ConditionRule then calls defaultValue
     * instead.
     */
    @Override
    public Integer compute(List<Integer> values) { return 0; }

    @Override
    public boolean isLinkType() { return true; }

    // ── PromotionRule.ShownRule ────────────────────────────────────────────
    public static class ShownRule extends PromotionRule {
        @Override
        public Integer defaultValue(List<ExpressionEvaluator.Node> nodes) {
            try {
                // The guard gives the fallback 0 for an empty list or a null first node or value;
                // a null list throws, and the catch also ends at 0.
                if (nodes.size() > 0 && nodes.get(0) != null
                        && nodes.get(0).value != null) {
                    PromotionJsonLoader loader = getState(nodes.get(0).value);
                    // 1 only when state exists and its nameSet flag is true.
                    return loader != null && loader.nameSet ? 1 : 0;

                }
            } catch (Exception e) {
                SynoTorLog.error(e.getMessage());
            }
            return 0;
        }
    }

    // ── PromotionRule.NotShownRule ─────────────────────────────────────────
    public static class NotShownRule extends PromotionRule {
        @Override
        public Integer defaultValue(List<ExpressionEvaluator.Node> nodes) {
            try {
                if (nodes.size() > 0 && nodes.get(0) != null
                        && nodes.get(0).value != null) {

                    PromotionJsonLoader propm = getState(nodes.get(0).value);
                    // Inverse of ShownRule, so an id with no stored state counts as 1.
                    return propm != null && propm.nameSet ? 0 : 1;
                }
            } catch (Exception e) {
                SynoTorLog.error(e.getMessage());
            }
            return 1;
        }
    }

    // ── PromotionRule.ClickedRule ──────────────────────────────────────────
    public static class ClickedRule extends PromotionRule {
        @Override
        public Integer defaultValue(List<ExpressionEvaluator.Node> nodes) {
            try {
                if (nodes.size() > 0 && nodes.get(0) != null
                        && nodes.get(0).value != null) {

                    PromotionJsonLoader propm = getState(nodes.get(0).value);
                    // Reads idSet rather than nameSet.
                    return propm != null && propm.idSet ? 1 : 0;
                }
            } catch (Exception e) {
                SynoTorLog.error(e.getMessage());
            }
            return 0;
        }
    }

    // ── PromotionRule.NotClickedRule ───────────────────────────────────────
    public static class NotClickedRule extends PromotionRule {
        @Override
        public Integer defaultValue(List<ExpressionEvaluator.Node> nodes) {
            try {
                if (nodes.size() > 0 && nodes.get(0) != null
                        && nodes.get(0).value != null) {
                    PromotionJsonLoader propm = getState(nodes.get(0).value);
                    // Inverse of ClickedRule; unknown ids give 1.
                    return propm != null && propm.idSet ? 0 : 1;
                }
            } catch (Exception e) {
                SynoTorLog.error(e.getMessage());
            }
            return 1;
        }
    }

    // ── PromotionRule.EnabledFlagRule ──────────────────────────────────────
    public static class EnabledFlagRule extends PromotionRule {
        public EnabledFlagRule(int totalCards) { super(totalCards); }
        @Override
        public Integer defaultValue(List<ExpressionEvaluator.Node> nodes) {
            // Tracking state short-circuits to 1 without consulting the promotion.
            if (SessionStateHolder.getInstance().hasTrackingState())
                return 1;
            try {
                if (nodes.size() > 0 && nodes.get(0) != null
                        && nodes.get(0).value != null) {
                    PromotionJsonLoader propm = getState(nodes.get(0).value);
                    // Reads isVisible; a null first node or value falls through to 0.
                    return propm != null && propm.isVisible ? 1 : 0;
                }
            } catch (Exception e) {
                SynoTorLog.error(e.getMessage());
            }
            return 0;
        }
    }

    // ── PromotionRule.DisabledFlagRule ─────────────────────────────────────
    public static class DisabledFlagRule extends PromotionRule {
        public DisabledFlagRule(int totalCards) { super(totalCards); }
        @Override
        public Integer defaultValue(List<ExpressionEvaluator.Node> nodes) {
            // Also 1 under tracking state, so EnabledFlagRule and DisabledFlagRule can both be 1
            // at once.
            if (SessionStateHolder.getInstance().hasTrackingState())
                return 1;
            try {
                if (nodes.size() > 0 && nodes.get(0) != null
                        && nodes.get(0).value != null) {
                    PromotionJsonLoader propm = getState(nodes.get(0).value);
                    // Inverse of isVisible; unknown ids give 1.
                    return propm != null && propm.isVisible ? 0 : 1;
                }
            } catch (Exception e) {
                SynoTorLog.error(e.getMessage());
            }
            return 1;
        }
    }

    // ── PromotionRule.CooldownRule ─────────────────────────────────────────
    public static class CooldownRule extends PromotionRule {
        @Override
        public Integer defaultValue(List<ExpressionEvaluator.Node> nodes) {
            try {
                if (nodes.size() > 0 && nodes.get(0) != null
                        && nodes.get(0).value != null) {
                    PromotionJsonLoader propm = getState(nodes.get(0).value);
                    if (propm != null) {
                        // Example: lastUpdated 400 ms ago with isEnabled false gives a delta of
                        // 400, which is under 1000, so the result is 1; at 1500 ms the result is 0
                        // unless isEnabled was set.
                        long delta   = System.currentTimeMillis()
                                - propm.lastUpdated;
                        boolean ok   = propm.isEnabled || delta < 1000;
                        // Clearing the flag makes isEnabled count once: a later evaluation returns
                        // 1 only while still inside the 1000 ms window.
                        propm.isEnabled = false;
                        return ok ? 1 : 0;
                    }
                }
            } catch (Exception e) {
                SynoTorLog.error(e.getMessage());
            }
            return 0;
        }
    }

    // ── PromotionRule.DismissedRule ────────────────────────────────────────
    public static class DismissedRule extends PromotionRule {
        public DismissedRule(int totalCards) { super(totalCards); }
        @Override
        public Integer defaultValue(List<ExpressionEvaluator.Node> nodes) {
            // Same tracking-state short-circuit as the flag rules.
            if (SessionStateHolder.getInstance().hasTrackingState())
                return 1;
            try {
                if (nodes.size() > 0 && nodes.get(0) != null
                        && nodes.get(0).value != null) {
                    PromotionJsonLoader propm = getState(nodes.get(0).value);
                    // Reads isSelected.
                    return propm != null && propm.isSelected ? 1 : 0;
                }
            } catch (Exception e) {
                SynoTorLog.error(e.getMessage());
            }
            return 0;
        }
    }

    // ── PromotionRule.NotDismissedRule ─────────────────────────────────────
    public static class NotDismissedRule extends PromotionRule {
        public NotDismissedRule(int totalCards) { super(totalCards); }
        @Override
        public Integer defaultValue(List<ExpressionEvaluator.Node> nodes) {
            if (SessionStateHolder.getInstance().hasTrackingState())
                return 1;
            try {
                if (nodes.size() > 0 && nodes.get(0) != null
                        && nodes.get(0).value != null) {
                    PromotionJsonLoader promo = getState(nodes.get(0).value);
                    // Inverse of isSelected; unknown ids give 1.
                    return promo != null && promo.isSelected ? 0 : 1;
                }
            } catch (Exception e) {
                SynoTorLog.error(e.getMessage());
            }
            return 1;
        }
    }
}
