/*
 * Holds one screen of a step: its style JSON and its widgets as an ordered ElementData list. A
 * Screen can be built from step JSON, copied, or built from parts. toJson writes the widgets back
 * keyed by list position.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class Screen {
    public JSONObject style = null;

    public List<ElementData> widgets;

    public int index;

    // copy constructor
    public Screen(Screen screen) {
        // The style object is shared with the source, while each widget is copied through the
        // ElementData copy constructor.
        this.style = screen.style;
        this.index = screen.index;

        this.widgets = new ArrayList<>();
        if (screen.widgets != null) {
            for (int i = 0; i < screen.widgets.size(); i++) {
                ElementData item = screen.widgets.get(i);
                widgets.add(new ElementData(item));
            }
        }
    }

    // constructor of class to create Screen object from JSON screen step
    public Screen(JSONObject json, String stepId, String index) {
        // index must parse as an int; otherwise NumberFormatException reaches the caller.
        this.index = Integer.parseInt(index);

        this.style = json.optJSONObject("style");

        this.widgets = new ArrayList<>();
        JSONObject widgetsJson = json.optJSONObject("widgets");
        if (widgetsJson != null && widgetsJson.length() != 0) {
            // need to save keys for sort
            ArrayList<String> keys = new ArrayList<>();
            Iterator<String> iterator = widgetsJson.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // handle nil string vs real nil
                if (key != null)
                    keys.add(key);
            }
            // order widget object by keys (indexes of widgets object)
            Collections.sort(keys, new NumericStringComparator());
            // add widgets in sorting order
            for (String key : keys) {
                try {
                    // A widget that fails to parse is logged and skipped, so the widgets after it
                    // move up one position.
                    JSONObject jsonItem = widgetsJson.getJSONObject(key);
                    ElementData item = GeneralUtils.createItem(jsonItem, stepId);
                    this.widgets.add(item);
                } catch (Exception ex) {
                    SynoTorLog.error("Can't add widget object from JSON - " + ex);
                }
            }
        }
    }

    public Screen(JSONObject style, List<ElementData> widgets, int index) {
        this.style = style;
        // The given list is stored as is, so later changes to it show up in this screen.
        this.widgets = widgets;
        this.index = index;
    }

    // toJSON for each screen object
    public JSONObject toJson() {

        JSONObject outputJson = new JSONObject();
        try {
            // A null style removes the key under org.json put rules, so "style" is then absent
            // from the output.
            outputJson.put("style", style);

            if (this.widgets != null) {
                JSONObject widgetJson = new JSONObject();
                for (int i = 0; i < widgets.size(); i++) {
                    // Keys are renumbered from 0, so input keys "0", "2" and "5" come out as "0",
                    // "1" and "2".
                    widgetJson.put(String.valueOf(i), widgets.get(i).toJson());
                }
                outputJson.put("widgets", widgetJson);
            }
        } catch (Exception e) {
            SynoTorLog.error("Exception: " + e);
        }
        return outputJson;
    }
}
