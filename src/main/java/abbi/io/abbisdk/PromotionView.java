/*
 * Builds the on-screen view for the current step of a promotion. The constructor reads the step's
 * entry canvas style and settles where the content is placed. It then walks the step's components:
 * mask elements set a tinted background from their canvas style, and promotion elements add a
 * PromotionBuilderLayout as the inner view. Last, it picks an animation config and applies it.
 * Nothing is built when the promotion has no current step or the step has no entry canvas.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionElement;
import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class PromotionView extends SynoTorView {
    public boolean hasBackgroundColor;
    public PromotionView(Context context,
                         WMPromotionObject source,
                         RelativeLayout.LayoutParams layoutParams) {
        super(context, layoutParams);
        // The cast assumes source is a WMPromotion; any other WMPromotionObject makes the
        // constructor throw ClassCastException, which is not caught here.
        WMPromotion promotion = (WMPromotion) source;
        PromotionStep step = promotion.getCurrentStep();
        if (step != null) {
            JSONObject styleObject = step.getEntryCanvas();
            if (styleObject != null) {
                PromotionConfig styleOptions = ViewStyleParser.parseViewStyle(styleObject);
                // Position overrides placement: "TOP" in any case gives "top", and any other
                // non-empty position such as "center" gives "bottom". With no position, an empty
                // placement defaults to "bottom" and a placement that is already set is kept.
                if (!TextUtils.isEmpty(styleOptions.position)) {
                    styleOptions.placement = styleOptions.position.equalsIgnoreCase("top")
                            ? "top" : "bottom";
                } else if (TextUtils.isEmpty(styleOptions.placement)) {
                    styleOptions.placement = "bottom";
                }
                // Starts as the default overlay colour and is only applied if a mask element is
                // found; with several mask elements, the last one's colour wins.
                int backgroundColor = ThemeConstants.colorOverlay;
                if (step.components != null) {
                    for (PromotionElement element : step.components) {
                        int screenId = element.canvasId;
                        Screen canvas = step.canvas.get(screenId);
                        PromotionConfig screenStyle = null;
                        if (canvas != null && canvas.style != null) {
                            screenStyle = ViewStyleParser.parseViewStyle(canvas.style);
                        }
                        // element kinds are matched by their position in the element type enum
                        switch (element.type) {
                            case abbi.io.abbisdk.model.ElementType.TypeMask: {
                                hasBackgroundColor = true;
                                if (screenStyle != null && screenStyle.backgroundColor != null) {
                                    // Any failure, such as an unparsable colour string or a
                                    // missing or non-numeric backgroundOpacity, falls back to the
                                    // default overlay colour, so a bad style does not stop the
                                    // view being built.
                                    try {
                                        backgroundColor = Color.parseColor(screenStyle.backgroundColor);
                                        backgroundColor = WindowViewUtils.withAlpha(backgroundColor, Float.parseFloat(screenStyle.backgroundOpacity));
                                    } catch (Exception ignored) {
                                        backgroundColor = ThemeConstants.colorOverlay;
                                    }
                                } else {
                                    backgroundColor = ThemeConstants.colorOverlay;
                                }
                                break;
                            }
                            case abbi.io.abbisdk.model.ElementType.TypePromotion: {
                                // When the step has a main component, continue moves on to the
                                // next element, so no inner layout is created here for promotion
                                // elements.
                                if (step.hasMainComponent) {
                                    continue;
                                }
                                innerView = new PromotionBuilderLayout(
                                        context, step, styleOptions, this.layoutParams, null);
                                addView(innerView);
                                break;
                            }
                        }
                    }
                }

                if (hasBackgroundColor) {
                    setBackgroundColor(backgroundColor);
                }

                // The animation config is chosen in order: a config already set before this point,
                // then the step's animation, then the promotion's. applyConfig runs even when all
                // three are null.
                if (this.config == null && step.animation != null) {
                    this.config = step.animation;
                }
                if (this.config == null && promotion.animation != null) {
                    this.config = promotion.animation;
                }
                applyConfig(this.config);
            }
        }
    }
}
