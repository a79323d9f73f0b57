/*
 * Yields 1 when a tracking state is active, or when the list named by the second argument has an
 * item matching the first argument's pattern; otherwise 0.
 */
package abbi.io.abbisdk;

import java.util.List;

public class ListMatchRule extends ListFileMatcher{

    public ListMatchRule(int priority, int labelId) {
        super(priority, labelId);
    }

    @Override
    public Integer defaultValue(List<ExpressionEvaluator.Node> args){

        if(SessionStateHolder.getInstance().hasTrackingState()){
            return 1;
        }
        else if(args.size() > 1 && args.get(0) != null && args.get(0).value != null){
            return listContainsMatch(args.get(1).value, args.get(0).value) ? 1 : 0;
        }
        return 0;
    }
}
