package abbi.io.abbisdk;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ActionItem {
    public String id;
    public String getter;
    public String dataSource;

    public ActionItem(JSONObject obj) {
        try {
            id = obj.optString("_id");
            getter = obj.optString("getter");
            dataSource = obj.optString("data_source");
        } catch (Exception e) {
        }
    }

    /**
     * Returns the text inside the first pair of parentheses, matched non-greedily. "get(a)(b)"
     * gives "a" and "get()" gives "". A null getter, or one without parentheses, gives null.
     */
    public String getGetterArgument() {
        try {
            Pattern pattern = Pattern.compile("\\((.*?)\\)");
            if(getter != null){
                Matcher matcher = pattern.matcher(getter);
                if(matcher.find()){
                    if(matcher.groupCount() > 0){
                        return matcher.group(1);
                    }
                }
            }
        }catch (Exception ignored){
        }

        return null;
    }
}
