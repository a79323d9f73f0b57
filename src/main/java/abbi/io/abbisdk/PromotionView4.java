/*
 * Builds a draggable-bubble promotion view from the bubble's entry-canvas JSON. The parsed style
 * sets the background: an overlay color with opacity, the theme overlay when the color is
 * unusable, or transparent. Then a PromotionBuilderLayout holds the content, with an optional
 * shadow frame added beneath it. Finally the inner layout is placed from the bubble's offsets and
 * docking mode.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class PromotionView4 extends PromotionBaseView {

    public PromotionView4(final Context context, RelativeLayout.LayoutParams layoutParams, WMPromotionObject bubble, ActionHandler.CtaListener ctaListener) {
        super(context, layoutParams);

        // The bubble must be a DraggableBubbleModel, or this cast throws.
        DraggableBubbleModel bubbleModel = (DraggableBubbleModel) bubble;
        PromotionConfig config = null;

        JSONObject views = bubbleModel.getEntryCanvas();
        if (views != null) {
            config = ViewStyleParser.parseViewStyle(views);
        }

        // overlay
        if (config != null && config.overlayEnabled) {
            int overlayColor;
            if (config.overlayColorHex != null) {
                try {
                    // If parseColor or parseFloat throws, including on a null opacity, the theme
                    // overlay color is used.
                    int color = Color.parseColor(config.overlayColorHex);

                    float opacity = Float.parseFloat(config.overlayOpacity);

                    overlayColor = WindowViewUtils.withAlpha(color, opacity);
                } catch (Exception e) {
                    overlayColor = ThemeConstants.colorOverlay;
                }
            } else {
                overlayColor = ThemeConstants.colorOverlay;
            }

            setBackgroundColor(overlayColor);
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }

        // Without a parsed style only the background is set and the view stays empty.
        if (config == null) return;

        innerView = new PromotionBuilderLayout(context, bubbleModel, config, getLayoutParams(), ctaListener);

        // shadow
        try {
            // Added before innerView so the shadow draws under the content.
            if (config.shadow != null) {
                overlay = new FrameLayout(context);
                PromotionViewBuilder.applyShadow(overlay, layoutParams, config);
                addView(overlay);
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to add shadow " + e.getMessage());
        }

        // the layout of the promotion
        addView(innerView);


        applyConfig(bubbleModel.animation);

        try {
            if (bubbleModel.offsetX != null && bubbleModel.offsetY != null) {
                try {
                    int x = ViewHelper3.toScreenPixels(bubbleModel.offsetX, "x");
                    int y = ViewHelper3.toScreenPixels(bubbleModel.offsetY, "y");

                    int defaultwidth = ViewHelper3.parseDimension("width", config.width, getLayoutParams().width);

                    // Copying innerView's params keeps its width and height, so only margins and
                    // rules change.
                    RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(innerView.getLayoutParams());
                    // Horizontal docking keeps the y offset and pins to the right edge when x is
                    // positive, else the left; vertical docking keeps x, sets a right margin and
                    // pins to the bottom when y is positive.
                    if (bubbleModel.docking != null && bubbleModel.docking.equals("horizontal")) {

                        newParams.topMargin = y;
                        if (x > 0) {
                            newParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        } else {
                            newParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        }
                    } else if (bubbleModel.docking != null && bubbleModel.docking.equals("vertical")) {

                        newParams.leftMargin = x;
                        // Example: a 1080 px screen, x 100 and width 600 give rightMargin 380, so
                        // the view spans its width starting at x.
                        newParams.rightMargin = WindowViewUtils.getScreenSize().x - x - defaultwidth;
                        if (y > 0) {
                            newParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        }
                    } else {
                        newParams.leftMargin = x;
                        newParams.topMargin = y;
                        newParams.rightMargin = WindowViewUtils.getScreenSize().x - x - defaultwidth;
                    }

                    innerView.setLayoutParams(newParams);
                } catch (Exception error) {
                    SynoTorLog.error("failed to set view params " + error.getMessage());
                }
            }
        } catch (Exception error) {
            SynoTorLog.error(error.getMessage());
        }
    }
}
