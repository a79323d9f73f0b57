/*
 * Rule that calls BaseRule's constructor with 1 and whose compute returns 0 for any results.
 */
package abbi.io.abbisdk;

import java.util.List;

public class ZeroDefaultRule extends BaseRule {

    public ZeroDefaultRule() {
        super(1);
    }

    @Override
    public Integer compute(List<Integer> results) {
        return 0;
    }
}
