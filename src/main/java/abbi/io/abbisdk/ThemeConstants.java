/*
 * Holds shared style values as static fields: spacings in pixels, colours as hex strings for
 * Color.parseColor, one colour as a ready int, and a dialog theme id. The strings mix six-digit
 * #RRGGBB and eight-digit #AARRGGBB forms. Most fields are not final, so assigning one changes the
 * value for every later reader.
 */
package abbi.io.abbisdk;

import android.graphics.Color;

import fr.minetor.pro.R;

public class ThemeConstants {

    /**
     * The spacings are computed once, when the class is loaded, and hold pixels, not dp.
     */
    public static int spacingTiny = WindowViewUtils.dpToPx(4);
    public static int spacingSmall = WindowViewUtils.dpToPx(8);
    public static int spacingMedium = WindowViewUtils.dpToPx(16);

    /**
     * Unlike the spacings, this value is not passed through dpToPx.
     */
    public static int cornerRadius = 15;

    public static String colorBlue = "#338FFC";
    public static String colorRed = "#d64518";
    public static String colorDark = "#222222";
    public static String colorGrayLight = "#c0c6d5";
    public static String colorGray = "#888888";

    public static String colorError = "#EF5350";
    // Capture: precise-capture outline (must stay #RRGGBB, an alpha is prefixed) and plus button.
    public static String highlightColor = "#d64518";
    public static String captureButtonColor = "#EF5350";

    /**
     * Black at alpha 200 of 255, about 78% opaque.
     */
    public static final int colorOverlay = Color.argb(200, 0, 0, 0);

    /**
     * An AppCompat light alert-dialog theme, for dialogs that need one.
     */
    public static final int dialogAlertTheme = R.style.Theme_AppCompat_Light_Dialog_Alert;


    /**
     * Eight-digit values are #AARRGGBB; the leading FF makes this green fully opaque.
     */
    public static String colorGreen = "#FF00B768";
    public static String colorPinkDark = "#be6e96";
    public static String colorPink = "#FFFF76A7";
    public static String colorLightGray = "#E5E5E5";
    public static String colorBlueDeep = "#FF0062D8";
    public static String colorSkyBlue = "#FF0084FF";
    public static String colorSilver = "#cccccc";

    public static String colorAzure = "#FF0078FF";
    /**
     * Alpha 0x82 is 130 of 255, so this gray is about 51% opaque.
     */
    public static String colorTranslucentGray = "#82333333";
    public static String colorDarkGray = "#FF333333";
    public static String colorShadow = "#4D000000";
    public static String colorWhiteTranslucent = "#f0ffffff";


    public static String colorRose = "#ff0960";

    public static String colorCharcoal = "#FF3B3B3B";
    public static String colorMidGray = "#FF939393";
    public static String colorHotPink = "#FF7BB0";
    public static String colorYellow = "#FFEF00";
    public static String colorMint = "#FF1CD986";
    public static String colorNavyBlue = "#0006ee";
    public static String colorPlum = "#FF6B0B3E";

    public static String colorWhite = "#FFFFFF";
    public static String colorGold = "#FFE235";
    public static String colorGraphite = "#313131";
    public static String colorBlueAlt = "#FF0058CB";
}
