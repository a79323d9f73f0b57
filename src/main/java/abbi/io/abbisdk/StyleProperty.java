/*
 * Pairs each style key name with a default value to use when a style omits that key. A null
 * default means the property has no fallback. Defaults mix types: most are strings with units or
 * keywords, such as "12px" or "0"; BORDER_OPACITY and ASPECT_RATIO hold Double 1.0; BORDER holds
 * Boolean true; TEXT_PADDING holds Integer 0. Callers must check the runtime type before casting.
 */
package abbi.io.abbisdk;

public enum StyleProperty {
    POSITION("position", null),
    SHOULD_SHOW_BACK_COVER("showBackCover", "true"),
    H_ALIGN("hAlign",null),
    V_ALIGN("vAlign", null) ,
    H_ALIGN_ANCHOR("hAlignAnchor", null),
    V_ALIGN_ANCHOR("vAlignAnchor", null),
    H_ALIGN_OFFSET("hAlignOffset", null),
    V_ALIGN_OFFSET("vAlignOffset", null),

    TOP("top","0"),
    BOTTOM("bottom","0"),
    LEFT("left","0"),
    RIGHT("right","0"),

    MAIN_COLOR("main_color", null),
    COLOR("color", null),
    BACKGROUND_COLOR("background-color", null),
    BACKCOVER_COLOR("backcover_color", null),
    PLACEHOLDER_COLOR("placeholder-color", null),
    BACKCOVER_OPACITY("backcover_opacity", null),
    BORDER_COLOR("border-color",null),

    BORDER_WIDTH("border-width","0"),
    BORDER_RADIUS("border-radius","0"),
    /**
     * The cast makes the literal box to a Double rather than being read as a String.
     */
    BORDER_OPACITY("border-opacity",(Object)1.0),
    CORNER_RADIUS("corner-radius",null),

    /**
     * Unlike SHOULD_SHOW_BACK_COVER and HIDE_CLOSE_BTN, which hold the string "true", this default
     * is a Boolean.
     */
    BORDER("border",true),
    X("x","0px"),
    Y("y","0px"),
    WIDTH("width","0"),
    HEIGHT("height","0"),

    OPACITY("opacity",null),

    TEXT_TRANSFORM("text-transform","uppercase"),
    HIDE_CLOSE_BTN("hideCloseBtn", "true"),
    FONT_SIZE("font-size","12px"),
    FONT_FAMILY("font-family",""),

    FONT_WEIGHT("font-weight","none"),
    FONT_FAMILY_WEIGHT("font-family-weight","regular"),
    FONT_STYLE("font-style","none"),
    TEXT_DECORATION("text-decoration","none"),

    TEXT_ALIGNMENT("text-alignment","center"), // Text alignment inside view
    CONTENT_MODE("content_mode","scale_to_fill"),
    GRAVITY("gravity",""),
    OFFSET_X("offset_x",null),
    OFFSET_Y("offset_y",null),
    ASPECT_RATIO("aspectRatio", (Object)1.0),
    ACCESSIBILITY_LABEL("accessibilityLabel",null),
    ACCESSIBILITY_HINT("accessibilityHint", null),

    /**
     * An Integer, unlike the string "0" defaults of the size and edge properties.
     */
    TEXT_PADDING("text-padding",0),
    STRIKE_THROUGH("strike_through",null),
    GRADIENT("gradient",null),
    SHADOW("shadow",null),
    TEXT_GRADIENT("text-gradient",null),
    TEXT_SHADOW("text-shadow",null),
    BORDER_GRADIENT("border-gradient",null);



    public final Object defaultValue;
    StyleProperty(String key, Object value)
    {
        this.defaultValue = value;
    }
}
