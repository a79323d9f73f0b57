/*
 * Runs on the owner overlay to set its background. The color comes from the style's color string
 * and alpha, or the theme overlay color if there is no style or no color string. When the style
 * enables a background and the promotion has a spotlight renderer, a SpotlightDrawable replaces
 * the plain color as the view background.
 */
package abbi.io.abbisdk;

import android.graphics.Color;

public class BackgroundStyleTask implements Runnable {
    public final PromotionOverlayView2 owner;
    public final PromotionConfig style;

    public BackgroundStyleTask(PromotionOverlayView2 owner, PromotionConfig style) {
        this.owner = owner;
        this.style = style;
    }

    @Override
    public void run() {
        int color = ThemeConstants.colorOverlay;

        if(style != null && style.backgroundColor != null) {
            try {
                // Float.parseFloat throws on a null or non-numeric alpha, so a missing alpha also
                // drops back to the theme color.
                color = WindowViewUtils.withAlpha(Color.parseColor(style.backgroundColor),
                        Float.parseFloat(style.backgroundAlpha));
            } catch (Exception bucketEx) {
                /** just use default **/
            }
        }

        owner.setBackgroundColor(color);

        if(owner.promotion != null) {
            SpotlightHighlight renderer = ((WMPromotion)owner.promotion).renderer;

            if(renderer != null) {
                if (style != null && style.backgroundEnabled ) {
                    if (!((WMPromotion)owner.promotion).isCurrentStepLocked())
                        renderer.refresh();

                    // The drawable is kept on the owner so that onPreDraw can refresh it each time
                    // the anchor moves.
                    owner.viewportTracker =  new SpotlightDrawable(renderer, style);
                    WindowViewUtils.setViewBackground(owner, owner.viewportTracker);
                    owner.hasBackground = color != 0;

                }
            }
        }

    }
}
