/*
 * Turns a JSON style object into a PromotionConfig by reading each known key with optString,
 * optDouble, optBoolean or optInt and a fallback, so a missing key gives a value instead of an
 * error. Edges and positions go through ViewHelper3.parseDimension, border width and radius
 * through WindowViewUtils.dpToPx, and most colors are kept as strings. Nested objects such as
 * shape, divider, icon, gradients and shadows are handed to their own constructors or setters. An
 * exception stops reading at the key that caused it and is logged. Whatever was filled in up to
 * that point still goes through promo.resolve() before it is returned.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;
import android.widget.ImageView;

import org.json.JSONObject;

public class ViewStyleParser {

    /**
     * Parses a view's style from JSON. On a parse error the error is logged and the
     * partly filled config is returned.
     */
    public static PromotionConfig parseViewStyle(JSONObject style) {
        PromotionConfig promo = new PromotionConfig();

        try {
            StyleProperty shouldShowBackCover = StyleProperty.SHOULD_SHOW_BACK_COVER;
            // Boolean.parseBoolean is true only for "true", ignoring case. A missing key therefore
            // gives true through the fallback, while any other text, such as "yes", gives false.
            // The same rule applies to hideCloseBtn below.
            promo.showBackCover = Boolean.parseBoolean(style.optString("showBackCover", "true"));

            StyleProperty hideCloseBtnProperty = StyleProperty.HIDE_CLOSE_BTN;
            promo.hideCloseBtn = Boolean.valueOf(style.optString("hideCloseBtn", "true"));

            StyleProperty hAlignProperty = StyleProperty.H_ALIGN;
            // The alignment fields stay null when their keys are absent, unlike the edge values
            // below, which fall back to "0".
            promo.hAlign = style.optString("hAlign", null);

            StyleProperty vAlignProperty = StyleProperty.V_ALIGN;
            promo.vAlign = style.optString("vAlign", null);

            StyleProperty hAlignAnchorProperty = StyleProperty.H_ALIGN_ANCHOR;
            promo.hAlignAnchor = style.optString("hAlignAnchor", null);

            StyleProperty vAlignAnchorProperty = StyleProperty.V_ALIGN_ANCHOR;
            promo.vAlignAnchor = style.optString("vAlignAnchor", null);

            StyleProperty hAlignOffsetProperty = StyleProperty.H_ALIGN_OFFSET;
            promo.hAlignOffset = style.optString("hAlignOffset", null);

            StyleProperty vAlignOffsetProperty = StyleProperty.V_ALIGN_OFFSET;
            promo.vAlignOffset = style.optString("vAlignOffset", null);

            StyleProperty topProperty = StyleProperty.TOP;
            // Each edge is parsed with a base of 1 along with its key name, so a missing "top"
            // becomes parseDimension("top", "0", 1).
            promo.top = ViewHelper3.parseDimension("top",
                    style.optString("top", "0"), 1);

            StyleProperty bottomProperty = StyleProperty.BOTTOM;
            promo.bottom = ViewHelper3.parseDimension("bottom",
                    style.optString("bottom", "0"), 1);

            StyleProperty leftProperty = StyleProperty.LEFT;
            promo.left = ViewHelper3.parseDimension("left",
                    style.optString("left", "0"), 1);

            StyleProperty rightProperty = StyleProperty.RIGHT;
            promo.right = ViewHelper3.parseDimension("right",
                    style.optString("right", "0"), 1);

            StyleProperty opacityProperty = StyleProperty.OPACITY;
            // Opacity is set only when the key exists. A value that is present but not numeric
            // makes optDouble return NaN, which is stored as a NaN float.
            if (style.has("opacity")) {
                Double opacityD = style.optDouble("opacity");
                promo.opacity = opacityD != null ? opacityD.floatValue() : null;
            }

            StyleProperty xProperty = StyleProperty.X;
            // x and y use the base point's matching coordinate as the base when basePoint is set
            // on this new config, and 1 otherwise. Their default string is "0px".
            promo.posX = ViewHelper3.parseDimension("x",
                    style.optString("x", "0px"), promo.basePoint != null ? promo.basePoint.x : 1);

            StyleProperty yProperty = StyleProperty.Y;
            promo.posY = ViewHelper3.parseDimension("y",
                    style.optString("y", "0px"), promo.basePoint != null ? promo.basePoint.y : 1);

            StyleProperty aspectRatioProperty = StyleProperty.ASPECT_RATIO;
            promo.aspectRatio = style.optDouble("aspectRatio", (Double) aspectRatioProperty.defaultValue);

            StyleProperty widthProperty = StyleProperty.WIDTH;
            promo.width = style.optString("width", "0");

            StyleProperty heightProperty = StyleProperty.HEIGHT;
            promo.height = style.optString("height", "0");

            StyleProperty colorProperty = StyleProperty.COLOR;
            // An empty color falls back to main_color. When both keys are missing,
            // optString("color") yields "", so color ends up as the empty string, not null.
            String color = style.optString("color", style.optString("color"));
            if (color == null || "".equals(color)) {
                StyleProperty mainColorProperty = StyleProperty.MAIN_COLOR;
                color = style.optString("main_color", style.optString("color"));
            }
            promo.color = color;

            StyleProperty backgroundColorProperty = StyleProperty.BACKGROUND_COLOR;
            promo.backgroundColor = style.optString("background-color", null);
            // Border opacity is read before the border color because it supplies the alpha passed
            // along with the border-color string, which is null when that key is absent.
            Double borderOpacity = style.optDouble("border-opacity", (Double) StyleProperty.BORDER_OPACITY.defaultValue);

            StyleProperty borderColorProperty = StyleProperty.BORDER_COLOR;
            promo.borderColor = WindowViewUtils.parseColorWithAlpha(style.optString("border-color", null), borderOpacity.floatValue());

            StyleProperty borderWidthProperty = StyleProperty.BORDER_WIDTH;
            // A trailing "px" is stripped, so "2px" becomes "2" and then 2.0 before conversion and
            // truncation to int. replace removes every "px" in the string. Text that is still not
            // a number, such as "thin", throws NumberFormatException and ends parsing at the outer
            // catch.
            String borderWidthS = style.optString("border-width", String.valueOf(0));
            if (borderWidthS.endsWith("px")) {
                borderWidthS = borderWidthS.replace("px", "");
            }
            promo.borderWidth = (int) (double) WindowViewUtils.dpToPx(Double.parseDouble(borderWidthS));

            StyleProperty borderRadiusProperty = StyleProperty.BORDER_RADIUS;
            String borderRadiusS = style.optString("border-radius", String.valueOf(0));
            if (borderRadiusS.endsWith("px")) {
                borderRadiusS = borderRadiusS.replace("px", "");
            }
            // The radius is parsed the same way as the width but is not truncated to int.
            promo.borderRadius = WindowViewUtils.dpToPx(Double.parseDouble(borderRadiusS));

            StyleProperty cornerRadiusProperty = StyleProperty.CORNER_RADIUS;
            JSONObject cornerRadiusJson = style.optJSONObject("corner-radius");
            // cornerRadii stays null unless corner-radius holds a JSON object.
            promo.cornerRadii = cornerRadiusJson != null ? new PromotionConfig.CornerRadii(cornerRadiusJson) : null;

            StyleProperty borderProperty = StyleProperty.BORDER;
            // The border is on unless the key is explicitly false.
            promo.border = style.optBoolean("border", true);

            //Both "font_size" and "font-size" keys are accepted
            String fontSize = style.optString("font_size");
            // optString returns "" for a missing font_size, which triggers the fallback to
            // font-size and then to "12px".
            if ((fontSize == null || "".equals(fontSize))) {
                StyleProperty fontSizeProperty = StyleProperty.FONT_SIZE;
                fontSize = style.optString("font-size", "12px");
            }
            // If setFontSize throws on the given value, "13" is used instead, so a bad font size
            // does not reach the outer catch.
            try {
                promo.setFontSize(fontSize, true);
            } catch (Exception e) {
                promo.setFontSize("13", true);
            }

            StyleProperty fontFamilyProperty = StyleProperty.FONT_FAMILY;
            promo.fontFamily = style.optString("font-family", "");

            StyleProperty fontWeightProperty = StyleProperty.FONT_WEIGHT;
            promo.fontWeight = style.optString("font-weight", "none");

            StyleProperty fontFamilyWeightProperty = StyleProperty.FONT_FAMILY_WEIGHT;
            promo.fontFamilyWeight = style.optString("font-family-weight", "regular");

            StyleProperty fontStyleProperty = StyleProperty.FONT_STYLE;
            promo.fontStyle = style.optString("font-style", "none");

            StyleProperty textDecorationProperty = StyleProperty.TEXT_DECORATION;
            promo.textDecoration = style.optString("text-decoration", "none");

            StyleProperty textAlignmentProperty = StyleProperty.TEXT_ALIGNMENT;
            promo.textAlignment = style.optString("text-alignment", "center");

            //Maps the content mode to an image scale type.
            StyleProperty contentModeProperty = StyleProperty.CONTENT_MODE;
            String scales = style.optString("content_mode", "scale_to_fill");
            final ImageView.ScaleType result;
            // The empty check also guards the string switch, which would throw on null. For
            // example, "scale_aspect_fit" gives CENTER_INSIDE, while an empty value or an unknown
            // mode such as "fit" gives FIT_XY, the same as "scale_to_fill".
            if (!TextUtils.isEmpty(scales)) {
                switch (scales) {
                    case "center":
                        result = ImageView.ScaleType.CENTER;
                        break;
                    case "scale_aspect_fit":
                        result = ImageView.ScaleType.CENTER_INSIDE;
                        break;
                    case "scale_aspect_fill":
                        // "scale_aspect_fill" maps to CENTER_CROP, which fills the view and crops
                        // the overflow.
                        result = ImageView.ScaleType.CENTER_CROP;
                        break;
                    case "scale_to_fill":
                    default:
                        result = ImageView.ScaleType.FIT_XY;
                        break;
                }
            } else {
                result = ImageView.ScaleType.FIT_XY;
            }
            promo.scaleType = result;

            StyleProperty backcoverColorProperty = StyleProperty.BACKCOVER_COLOR;
            // The backcover color and opacity stay as raw strings and are null when absent.
            promo.backcoverColor = style.optString("backcover_color", null);

            StyleProperty backcoverOpacityProperty = StyleProperty.BACKCOVER_OPACITY;
            promo.backcoverOpacity = style.optString("backcover_opacity", null);

            StyleProperty gravityProperty = StyleProperty.GRAVITY;
            promo.gravity = style.optString("gravity", "");

            StyleProperty offsetXProperty = StyleProperty.OFFSET_X;
            // isNull is true both for a missing key and for JSON null, so either case leaves
            // offsetX null. Any other value is cast to Integer, so a value such as 2.5 or "4"
            // throws ClassCastException and ends parsing at the outer catch, leaving every later
            // field unset by this method. The same applies to offsetY.
            Object offsetXValue = style.isNull("offset_x") ? null : style.opt("offset_x");
            promo.offsetX = offsetXValue != null ? (Integer) offsetXValue : null;

            StyleProperty offsetYProperty = StyleProperty.OFFSET_Y;
            Object offsetYValue = style.isNull("offset_y") ? null : style.opt("offset_y");
            promo.offsetY = offsetYValue != null ? (Integer) offsetYValue : null;

            StyleProperty accessibilityLabelProperty = StyleProperty.ACCESSIBILITY_LABEL;
            promo.accessibilityLabel = style.optString("accessibilityLabel", null);

            StyleProperty accessibilityHintProperty = StyleProperty.ACCESSIBILITY_HINT;
            promo.accessibilityHint = style.optString("accessibilityHint", null);

            // Each nested style is built only when its key holds a JSON object. Otherwise the
            // field is not assigned here.
            if (style.optJSONObject("shape") != null)
                promo.shape = new ShapeStyle(style.optJSONObject("shape"));

            if (style.optJSONObject("divider") != null)
                promo.divider = new PromotionStyle(style.optJSONObject("divider"));

            if (style.optJSONObject("icon") != null)
                promo.icon = new HeaderButton(style.optJSONObject("icon"));

            StyleProperty textPaddingProperty = StyleProperty.TEXT_PADDING;
            // optInt also converts a numeric string such as "5" and uses the property's default
            // for anything else.
            promo.textPadding = style.optInt("text-padding", (Integer) textPaddingProperty.defaultValue);

            StyleProperty placeholderColorProperty = StyleProperty.PLACEHOLDER_COLOR;
            promo.placeholderColor = style.optString("placeholder-color", null);

            StyleProperty strikeThroughProperty = StyleProperty.STRIKE_THROUGH;
            // strike_through is false when the key is missing.
            promo.strikeThrough = style.optBoolean("strike_through");

            StyleProperty gradientProperty = StyleProperty.GRADIENT;
            // These setters receive null when their key is missing or does not hold a JSON object.
            promo.setGradient(style.optJSONObject("gradient"));

            StyleProperty shadowProperty = StyleProperty.SHADOW;
            promo.setShadow(style.optJSONObject("shadow"));

            StyleProperty textGradientProperty = StyleProperty.TEXT_GRADIENT;
            promo.setTextGradient(style.optJSONObject("text-gradient"));

            StyleProperty textShadowProperty = StyleProperty.TEXT_SHADOW;
            promo.setTextShadow(style.optJSONObject("text-shadow"));

            StyleProperty borderGradientProperty = StyleProperty.BORDER_GRADIENT;
            promo.setBorderGradient(style.optJSONObject("border-gradient"));

        } catch (Exception exception) {
            // Keys after the one that failed are not read.
            SynoTorLog.error("Could not parse view style : " + exception);
        }
        // resolve() runs on both a fully and a partly filled config, so its result is what callers
        // receive either way.
        return promo.resolve();
    }
}
