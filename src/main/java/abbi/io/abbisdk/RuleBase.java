/*
 * Base for link rules: compute always returns 0 and isLinkType always returns true, so subclasses
 * supply their result through defaultValue.
 */
package abbi.io.abbisdk;

import java.util.List;

public class RuleBase extends BaseRule {

    public RuleBase(int numberOfRequiredItems, int arrayItemIndex) {
        super(numberOfRequiredItems, arrayItemIndex);
    }

    @Override
    public Integer compute(List<Integer> results) {
        return 0;
    }

    @Override
    public boolean isLinkType() {
        return true;
    }
}
