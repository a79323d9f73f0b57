package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayDeque;

/**
 * View helpers for the campaign views: style dimensions, screen-relative offsets, action bar
 * detection and accessibility focus. (Other helpers the SDK names on this class belong here too.)
 */
public class ViewHelper3 {

    /**
     * Converts a style dimension to pixels. "50%" is that share of reference; "12px" or "12" is
     * a design size in dp. An empty value or "auto" gives 0; a value that is not a number logs
     * and gives 0.
     */
    public static int parseDimension(String key, String value, int reference) {
        if (TextUtils.isEmpty(value)) return 0;
        String v = value.trim();
        if (v.isEmpty() || v.equalsIgnoreCase("auto")) return 0;
        try {
            if (v.endsWith("%")) {
                double percent = Double.parseDouble(v.substring(0, v.length() - 1).trim());
                return (int) (percent * reference / 100.0);
            }
            if (v.endsWith("px")) {
                v = v.substring(0, v.length() - 2).trim();
            }
            return WindowViewUtils.dpToPx(Double.parseDouble(v));
        } catch (NumberFormatException e) {
            SynoTorLog.error("Could not parse " + key + " dimension: " + value);
            return 0;
        }
    }

    /**
     * A position saved as a percentage of the screen ("x" uses the width, any other axis the
     * height) back in pixels. Null gives 0.
     */
    public static int toScreenPixels(Float percent, String axis) {
        if (percent == null) return 0;
        Point screen = WindowViewUtils.getScreenSize();
        int size = "x".equals(axis) ? screen.x : screen.y;
        return Math.round(percent * size / 100f);
    }

    /** A pixel position as a percentage of the screen width ("x") or height (other axes). */
    public static Float pxToPercent(float px, String axis) {
        Point screen = WindowViewUtils.getScreenSize();
        int size = "x".equals(axis) ? screen.x : screen.y;
        if (size <= 0) return 0f;
        return px * 100f / size;
    }

    /**
     * True for AppCompat activities (the support library's action-bar activity class), whose
     * decor root the campaign views use instead of android.R.id.content.
     */
    public static boolean isActionBarActivity(Activity activity) {
        return activity instanceof AppCompatActivity;
    }

    /**
     * The view of a campaign that accessibility should announce first: the first visible view,
     * breadth first, with a content description or text. Falls back to the campaign view itself.
     */
    public static View findAccessibilityViewToFocus(View promotionView, String promotionId) {
        if (promotionView == null) return null;
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add(promotionView);
        while (!queue.isEmpty()) {
            View view = queue.poll();
            if (view.getVisibility() != View.VISIBLE) continue;
            boolean described = !TextUtils.isEmpty(view.getContentDescription())
                    || (view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText()));
            if (described && view.getImportantForAccessibility() != View.IMPORTANT_FOR_ACCESSIBILITY_NO) {
                return view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    queue.add(group.getChildAt(i));
                }
            }
        }
        SynoTorLog.debug("No described view in campaign %s, focusing its root", promotionId);
        return promotionView;
    }

    /**
     * Pads the image view evenly by padding pixels and loads the image at imageUrl into it through
     * ImageCache; the view stays empty until the bitmap arrives, and a view gone by then is skipped.
     */
    public static void loadImageInto(int padding, String imageUrl, android.widget.ImageView imageView) {
        if (imageView == null) return;
        imageView.setPadding(padding, padding, padding, padding);
        ImageCache.getInstance().loadImage(imageUrl, new ImageViewTarget(imageView));
    }

    /**
     * The JSON object held Base64-encoded in input (a rule argument), or null when it does not
     * decode.
     */
    public static org.json.JSONObject decodeBase64Json(String input) {
        try {
            String text = input.trim();
            if (text.length() > 1 && text.startsWith("'") && text.endsWith("'")) {
                text = text.substring(1, text.length() - 1);
            }
            return new org.json.JSONObject(new String(android.util.Base64.decode(text, android.util.Base64.DEFAULT), "UTF-8"));
        } catch (Exception e) {
            SynoTorLog.error("failed to decode rule argument " + e.getMessage());
        }
        return null;
    }

    /**
     * The element ids an expression refers to: the argument of each ELEMENT_... function, without
     * quotes. "ELEMENT_WAS_SHOWN('a1') && ELEMENT_IS_EXISTS(b2)" gives [a1, b2].
     */
    public static java.util.List<String> extractElementIds(String expression) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        if (expression == null) {
            return ids;
        }
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("ELEMENT_[A-Z_]+\\(([^)]*)\\)").matcher(expression);
        while (matcher.find()) {
            String id = matcher.group(1).trim();
            if (id.length() > 1 && id.startsWith("'") && id.endsWith("'")) {
                id = id.substring(1, id.length() - 1);
            }
            if (!TextUtils.isEmpty(id) && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** True when the text is a whole number that Integer.parseInt reads. */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("-?\\d{1,9}");
    }

    /** The text's UTF-8 bytes in Base64, on one line. */
    public static String base64Encode(String text) {
        try {
            return android.util.Base64.encodeToString(text.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            SynoTorLog.error("failed to encode " + e.getMessage());
        }
        return null;
    }

    /** A link's argument as JSON: URL-encoded JSON text, or Base64 JSON; null when neither. */
    public static org.json.JSONObject toJsonObject(String argument) {
        try {
            String text = java.net.URLDecoder.decode(argument, "UTF-8").trim();
            if (text.startsWith("{")) {
                return new org.json.JSONObject(text);
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to read link argument " + e.getMessage());
        }
        return decodeBase64Json(argument);
    }
}
