/*
 * Base for filter rules: every instance reports both link and target type, and compute ignores its
 * children and returns 0; subclasses such as WhitelistedRule supply defaultValue.
 */
package abbi.io.abbisdk;

import java.util.List;

/**
 * Base class of the filter rules.
 */
public class FilterRule extends BaseRule {

    public FilterRule(int priority) {
        super(1, priority);
    }

    public FilterRule() {
        super(1);
    }

    @Override
    public boolean isLinkType() {
        return true;
    }

    @Override
    public boolean isTargetType() {
        return true;
    }

    @Override
    public Integer compute(List<Integer> children) {
        return 0;
    }
}
