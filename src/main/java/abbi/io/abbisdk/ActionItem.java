package abbi.io.abbisdk;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ActionItem {
    public String id;
    public String getter;
    public String dataSource;
    /** Attribute name, matched case-insensitively against received keys. */
    public String name;
    /** "app_api" (or none) for attributes the app itself provides. */
    public String type;
    /** Visibility: one starting with "APP_PUBLIC" makes a public user attribute. */
    public String scope;
    /** Where the value comes from: "ABBI...", "APP_PUBLIC..." or "APP..." references. */
    public String value;

    public ActionItem(JSONObject obj) {
        try {
            id = obj.optString("_id");
            getter = obj.optString("getter");
            dataSource = obj.optString("data_source");
            name = obj.optString("name", null);
            type = obj.optString("type", null);
            scope = obj.optString("scope", null);
            value = obj.optString("value", null);
        } catch (Exception e) {
        }
    }

    public String getName() {
        return name;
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
