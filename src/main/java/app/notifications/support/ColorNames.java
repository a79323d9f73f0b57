/*
 * Builds one shared, mutable map from color ints whose top byte is 0xFF to lowercase names, filled
 * once when the class loads.
 */
package app.notifications.support;

import java.util.HashMap;

public class ColorNames {
    /**
     * Keys are the full int including the top byte, so a lookup of 0x00FF0000 finds nothing even
     * though 0xFF0000FF-style red exists as 0xFFFF0000.
     */
    public static final HashMap<Integer, String> COLOR_NAMES = new HashMap<>();

    static {
        // A later put with the same key replaces the earlier name, so 23 puts leave 17 entries:
        // 0xFF00FFFF ends as "aqua", 0xFFFF00FF as "fuchsia", 0xFF888888 as "grey" and 0xFF00FF00
        // as "lime".
        COLOR_NAMES.put(0xFF000000, "black");
        COLOR_NAMES.put(0xFF444444, "darkgray");
        COLOR_NAMES.put(0xFF888888, "gray");
        COLOR_NAMES.put(0xFFCCCCCC, "lightgray");
        COLOR_NAMES.put(0xFFFFFFFF, "white");
        COLOR_NAMES.put(0xFFFF0000, "red");
        COLOR_NAMES.put(0xFF00FF00, "green");
        COLOR_NAMES.put(0xFF0000FF, "blue");
        COLOR_NAMES.put(0xFFFFFF00, "yellow");
        COLOR_NAMES.put(0xFF00FFFF, "cyan");
        COLOR_NAMES.put(0xFF00FFFF, "aqua");
        COLOR_NAMES.put(0xFFFF00FF, "magenta");
        COLOR_NAMES.put(0xFFFF00FF, "fuchsia");
        COLOR_NAMES.put(0xFF444444, "darkgrey");
        COLOR_NAMES.put(0xFF888888, "grey");
        COLOR_NAMES.put(0xFFCCCCCC, "lightgrey");
        COLOR_NAMES.put(0xFF00FF00, "lime");
        COLOR_NAMES.put(0xFF800000, "maroon");
        COLOR_NAMES.put(0xFF000080, "navy");
        COLOR_NAMES.put(0xFF808000, "olive");
        COLOR_NAMES.put(0xFF800080, "purple");
        COLOR_NAMES.put(0xFFC0C0C0, "silver");
        COLOR_NAMES.put(0xFF008080, "teal");
    }
}
