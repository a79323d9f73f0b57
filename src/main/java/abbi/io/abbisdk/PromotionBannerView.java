/*
 * Builds a full-size promotion layer from the promotion's entry canvas style. It paints an
 * optional translucent overlay and hosts a PromotionWebView that passes CTA events to the given
 * listener.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class PromotionBannerView extends BasePromotionLayout
{
    public PromotionBannerView(final Context context, RelativeLayout.LayoutParams relParams, final WMPromotionObject promotionObject, ActionHandler.CtaListener ctaListener)
    {
        super(context, relParams);
        // The cast requires promotionObject to be a PromotionStep; any other type throws
        // ClassCastException.
        abbi.io.abbisdk.model.PromotionStep object = (abbi.io.abbisdk.model.PromotionStep)promotionObject;
        JSONObject entryCanvas = object.getEntryCanvas();
        PromotionConfig parseViewStyle = null;
        if (entryCanvas != null) {
            parseViewStyle = ViewStyleParser.parseViewStyle(entryCanvas);
        }
        // Without a shown overlay the background stays 0, fully transparent; if the color or alpha
        // text fails to parse, ThemeConstants.colorOverlay is used.
        int color = 0;
        if (parseViewStyle != null && parseViewStyle.showOverlay)
        {
            try
            {
                color = WindowViewUtils.withAlpha(Color.parseColor(parseViewStyle.overlayColor), Float.parseFloat(parseViewStyle.overlayAlpha));

            }
            catch (Exception e)
            {
                color = ThemeConstants.colorOverlay;
            }
        }
        setBackgroundColor(color);
        // With no entry canvas or no parsed style, only the background is shown.
        if (parseViewStyle != null)
        {
            addView(new PromotionWebView(context, object, parseViewStyle, null, ctaListener));
        }
    }
}
