package abbi.io.abbisdk;

import android.graphics.Color;
import android.graphics.Point;
import android.util.Pair;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parsed style of one campaign view or element (ViewStyleParser.parseViewStyle). Fields keep
 * the style keys' values; the view builders read them through the names below.
 */
public class PromotionConfig {

    // Back cover / overlay behind the view.
    public boolean showBackCover;
    public String backcoverColor;
    public String backcoverOpacity;
    public Boolean hideCloseBtn;

    // Alignment against the screen or an anchor.
    public String hAlign;
    public String vAlign;
    public String hAlignAnchor;
    public String vAlignAnchor;
    public String hAlignOffset;
    public String vAlignOffset;

    // Margins and position, in pixels.
    public int top;
    public int bottom;
    public int left;
    public int right;
    public int posX;
    public int posY;
    /** Reference size for x/y; null means a scale of 1. */
    public Point basePoint;

    public float opacity;
    public double aspectRatio = 1.0;
    public String width = "0";
    public String height = "0";

    public String color;
    public String backgroundColor;
    public Integer borderColor;
    public int borderWidth;
    public int borderRadius;
    public CornerRadii cornerRadii;
    public boolean border = true;

    /** Font size in the style's unit (px of the design), 12 when the style gives none. */
    public float fontSize = 12;
    public String fontFamily = "";
    public String fontWeight = "none";
    public String fontFamilyWeight = "regular";
    public String fontStyle = "none";
    public String textDecoration = "none";
    public String textAlignment = "center";
    public ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;

    public String gravity = "";
    public Integer offsetX;
    public Integer offsetY;
    public String accessibilityLabel;
    public String accessibilityHint;

    public ShapeStyle shape;
    public PromotionStyle divider;
    public HeaderButton icon;

    public int textPadding;
    public String placeholderColor;
    public boolean strikeThrough;

    public GradientStyle gradient;
    public ShadowStyle shadow;
    public GradientStyle textGradient;
    public ShadowStyle textShadow;
    public GradientStyle borderGradient;

    // Names the views read; resolve() fills them from the parsed keys above.
    /** Back cover shown behind the view ("showBackCover"). */
    public boolean showOverlay;
    public boolean overlayEnabled;
    public boolean hasBackgroundColor;
    public boolean backgroundEnabled;
    public boolean hasMask;
    /** Touches outside the anchor are consumed while a back cover is shown. */
    public boolean consumeTouches;
    public String overlayColor;
    public String overlayColorHex;
    public String backgroundColorHex;
    public String overlayAlpha;
    public String overlayOpacity;
    public String backgroundAlpha;
    public String backgroundOpacity;
    public boolean closeButtonHidden;
    public boolean hideCloseButton;

    public String verticalAlign;
    public String horizontalAlign;
    public String verticalAnchor;
    public String verticalDock;
    public String verticalOverride;
    public String horizontalOverride;
    public String verticalReference;
    public String horizontalReference;
    public String positionSpec;
    /** x/y position in pixels. */
    public int leftOverride;
    public int topOverride;
    public String widthSpec;
    public String heightSpec;

    public int cornerRadius;
    public GradientStyle backgroundGradient;
    public ShadowStyle shadowStyle;
    /** Image alpha ("opacity"); null when the style gives none. */
    public Float alpha;
    public String textColor;
    public String fontName;
    public String robotoWeight;
    public String textAlign;
    public int padding;
    public String hint;
    public String hintColor;
    public HeaderButton headerButton;
    public ShapeStyle ratingStyle;
    /** A done style strikes the label through ("strike_through"). */
    public boolean completed;

    // Set by the views themselves, or left unset: the style keys carry no value for them.
    /** Requested side of a walkthrough step; the views derive side/placement ("top"/"bottom"). */
    public String position;
    public String side;
    public String placement;
    public String arrowDirection;
    public int timeoutSeconds;
    public boolean dismissable = true;
    public Integer spotlightRadiusX;
    public Integer spotlightRadiusY;
    /** Selected (first) and text (second) colours of the rating buttons. */
    public Pair<String, String> ratingColors;
    public CheckboxColors checkboxColors;

    /**
     * Copies the parsed keys into the names the views read. Called once by the parser.
     */
    public PromotionConfig resolve() {
        showOverlay = overlayEnabled = hasBackgroundColor = backgroundEnabled = hasMask = showBackCover;
        consumeTouches = showBackCover;
        overlayColor = overlayColorHex = backgroundColorHex = backcoverColor;
        overlayAlpha = overlayOpacity = backgroundAlpha = backgroundOpacity = backcoverOpacity;
        closeButtonHidden = hideCloseButton = hideCloseBtn != null && hideCloseBtn;

        verticalAlign = vAlign;
        horizontalAlign = hAlign;
        verticalAnchor = verticalDock = verticalOverride = vAlignAnchor;
        horizontalOverride = hAlignAnchor;
        verticalReference = positionSpec = vAlignOffset;
        horizontalReference = hAlignOffset;
        leftOverride = posX;
        topOverride = posY;
        widthSpec = width;
        heightSpec = height;

        cornerRadius = borderRadius;
        backgroundGradient = gradient;
        shadowStyle = shadow;
        alpha = opacity != 0 ? opacity : null;
        textColor = color != null && !color.isEmpty() ? color : null;
        fontName = fontFamily;
        robotoWeight = fontFamilyWeight;
        textAlign = textAlignment;
        padding = textPadding;
        hint = accessibilityHint;
        hintColor = placeholderColor;
        headerButton = icon;
        ratingStyle = shape;
        completed = strikeThrough;
        return this;
    }

    /** Background fill colour, or null when the style gives none or it does not parse. */
    public Integer backgroundColor() {
        return parseColor(backgroundColor);
    }

    public Integer getBackgroundColor() {
        return backgroundColor();
    }

    /** Border width in pixels; 0 when "border" is false. */
    public int borderWidth() {
        return border ? borderWidth : 0;
    }

    public int getBorderWidth() {
        return borderWidth();
    }

    /** Largest per-corner radius, 0 without "corner-radius". */
    public int getCornerRadius() {
        if (cornerRadii == null) return 0;
        return Math.max(Math.max(cornerRadii.topLeft, cornerRadii.topRight),
                Math.max(cornerRadii.bottomLeft, cornerRadii.bottomRight));
    }

    /**
     * Reads a size such as "14px" or "14". With stripUnit a trailing "px" is dropped; a value
     * that is not a number throws NumberFormatException.
     */
    public void setFontSize(String size, boolean stripUnit) {
        String value = size.trim();
        if (stripUnit && value.endsWith("px")) {
            value = value.substring(0, value.length() - 2).trim();
        }
        fontSize = Float.parseFloat(value);
    }

    public void setGradient(JSONObject json) {
        gradient = json != null ? new GradientStyle(json) : null;
    }

    public void setShadow(JSONObject json) {
        shadow = json != null ? new ShadowStyle(json) : null;
    }

    public void setTextGradient(JSONObject json) {
        textGradient = json != null ? new GradientStyle(json) : null;
    }

    public void setTextShadow(JSONObject json) {
        textShadow = json != null ? new ShadowStyle(json) : null;
    }

    public void setBorderGradient(JSONObject json) {
        borderGradient = json != null ? new GradientStyle(json) : null;
    }

    /** Parses a colour string; null when it is missing or not a colour. */
    public static Integer parseColor(String color) {
        if (color == null || color.trim().isEmpty()) return null;
        try {
            return Color.parseColor(color.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /** Checked and unchecked box colours of a checkbox group. */
    public static class CheckboxColors {
        public String checkedColor;
        public String uncheckedColor;
    }

    /**
     * A gradient fill: "type" is "linear" or "radial", "colors" the colour stops and "position"
     * the anchor the gradient starts from ("center", "top-left", ...).
     */
    public static class GradientStyle {
        public String type;
        public String[] colorList;
        public String linearPosition;
        public String radialPosition;

        public GradientStyle(JSONObject json) {
            type = json.optString("type", null);
            JSONArray array = json.optJSONArray("colors");
            if (array != null) {
                colorList = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    colorList[i] = array.optString(i);
                }
            }
            String position = json.optString("position", "center");
            linearPosition = position;
            radialPosition = position;
        }

        /** The colour stops, or null when there are fewer than two parsable colours. */
        public int[] colors() {
            if (colorList == null) return null;
            int[] result = new int[colorList.length];
            int count = 0;
            for (String c : colorList) {
                Integer parsed = parseColor(c);
                if (parsed != null) result[count++] = parsed;
            }
            if (count < 2) return null;
            if (count == result.length) return result;
            int[] trimmed = new int[count];
            System.arraycopy(result, 0, trimmed, 0, count);
            return trimmed;
        }
    }

    /** A drop shadow: "color", "blur" radius and "x"/"y" offsets, sizes in dp. */
    public static class ShadowStyle {
        public String colorString;
        public double blur;
        public double x;
        public double y;

        public ShadowStyle(JSONObject json) {
            colorString = json.optString("color", "#000000");
            blur = json.optDouble("blur", 0);
            x = json.optDouble("x", 0);
            y = json.optDouble("y", 0);
        }

        public int blurRadius() {
            return WindowViewUtils.dpToPx(blur);
        }

        public int offsetX() {
            return WindowViewUtils.dpToPx(x);
        }

        public int offsetY() {
            return WindowViewUtils.dpToPx(y);
        }

        public int color() {
            Integer parsed = parseColor(colorString);
            return parsed != null ? parsed : Color.BLACK;
        }

        public Integer getColor() {
            return color();
        }

        public float getRadius() {
            return blurRadius();
        }

        public float getDx() {
            return offsetX();
        }

        public float getDy() {
            return offsetY();
        }
    }

    /**
     * Per-corner radii from "corner-radius": keys "top-left", "top-right", "bottom-right" and
     * "bottom-left", values in dp with an optional "px" suffix.
     */
    public static class CornerRadii {
        public int topLeft;
        public int topRight;
        public int bottomRight;
        public int bottomLeft;

        public CornerRadii(JSONObject json) {
            topLeft = corner(json, "top-left");
            topRight = corner(json, "top-right");
            bottomRight = corner(json, "bottom-right");
            bottomLeft = corner(json, "bottom-left");
        }

        public static int corner(JSONObject json, String key) {
            String value = json.optString(key, "0").trim();
            if (value.endsWith("px")) value = value.substring(0, value.length() - 2).trim();
            try {
                return WindowViewUtils.dpToPx(Double.parseDouble(value));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** The eight radii in the x/y pair order of GradientDrawable and RoundRectShape. */
        public float[] radii() {
            return new float[]{topLeft, topLeft, topRight, topRight,
                    bottomRight, bottomRight, bottomLeft, bottomLeft};
        }
    }
}
