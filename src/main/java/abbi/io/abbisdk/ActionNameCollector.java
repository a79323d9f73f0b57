/*
 * Returns, in list order, the names of the given action items whose type is "app_api" or unset.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;

public class ActionNameCollector {

    public ArrayList<ActionItem> actionItems;

    public final String[] collectAppApiNames(ArrayList<ActionItem> actionItems){
        ArrayList<String> result = new ArrayList<>();
        for (ActionItem actionItem: actionItems) {
            // A null type counts as an app API item.
            if(actionItem.type == null || actionItem.type.equals("app_api")){
                result.add(actionItem.getName());
            }
        }
        return result.toArray(new String[result.size()]);
    }
}
