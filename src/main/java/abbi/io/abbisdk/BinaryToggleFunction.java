package abbi.io.abbisdk;

import java.util.List;

/**
 * Rule logic: returns 1 when the first value is 0, otherwise 0.
 */
public class BinaryToggleFunction extends BaseRule {
    public BinaryToggleFunction(int id) {
        super(id);
    }

    @Override
    public Integer compute(List<Integer> values) {
        // Reads only the first value. An empty list throws, and a null first entry fails on
        // unboxing.
        return (values.get(0) == 0) ? 1 : 0;
    }
}
