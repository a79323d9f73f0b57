/*
 * Builds the on-screen layout for one promotion step. The constructor applies background styling,
 * decides clickability, and sets up a drag-dismiss touch listener for promotions whose mCls is 7.
 * It then walks each visible component's canvas screen and adds one child view per widget that
 * PromotionViewBuilder creates. Each stage catches and logs its own exceptions, so a failure in
 * styling or in one widget leaves the rest of the layout built. dispatchDraw clips all children to
 * a rounded rectangle using the corner radius taken from the style.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionElement;
import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import fr.minetor.pro.R;

import java.lang.ref.WeakReference;

@SuppressLint("ViewConstructor")
public class PromotionBuilderLayout extends RelativeLayout {


    /**
     * Radius read by dispatchDraw; it stays 0 if applyBackground throws before it is set, which
     * gives a plain rectangular clip.
     */
    public int cornerRadius;

    /**
     * Held weakly; once the listener has been collected, createView receives null instead.
     */
    public WeakReference<ActionHandler.CtaListener> listenerRef;
    public WMPromotionObject promotion;


    public DragDismissTouchListener launcherHandler;
    public boolean isLauncherPromotion;
    public boolean hasTouchListener;


    public PromotionBuilderLayout(Context context, PromotionStep config, PromotionConfig style, ViewGroup.LayoutParams params, ActionHandler.CtaListener listener) {
        super(context);


        setLayoutParams(params);
        promotion = config;
        listenerRef = new WeakReference<>(listener);

        try {
            PromotionViewBuilder.applyBackground(this, (LayoutParams) getLayoutParams(), style);
            this.cornerRadius = style.cornerRadius;
        } catch (Exception ex) {
            SynoTorLog.logException(ex);
        }

        setId(R.id.walk_me_promotion_builder_layout_id);

        // True only for a non-null step that is either not modal or is a beacon step, so a modal
        // beacon step is still clickable.
        boolean clickable = (config != null && !config.isModalStep()) || config != null && config.isBeaconStep();
        setClickable(clickable);


        try {
            if (promotion != null) {
                this.isLauncherPromotion = promotion.mCls == 7;

                if (isLauncherPromotion) {
                    launcherHandler = new DragDismissTouchListener(context, promotion, this, listener);
                    this.hasTouchListener = ((DraggableBubbleModel) promotion).docking != null;
                }
            }
        } catch (Exception ex) {
            SynoTorLog.error("Cant handle with launcher " + ex.getMessage());
        }

        if (config != null && config.components != null) {

            for (PromotionElement element : config.components) {

                if (!element.isVisible) continue;

                Screen screen = config.canvas.get(element.canvasId);

                if (screen != null && screen.widgets != null) {


                    for (ElementData elementData : screen.widgets) {


                        try {
                            if (promotion == null) {
                                continue;
                            }
                            // Each widget is tagged with the promotion id before it is turned into
                            // a view.
                            elementData.sourceId = promotion.mPromotionId;

                            View view = PromotionViewBuilder.createView(getContext(), promotion, elementData, ((LayoutParams) getLayoutParams()), this.listenerRef != null ? this.listenerRef.get() : null);

                            if (view != null) {
                                // The drag listener goes on each widget view, not on this layout,
                                // and only for launcher promotions whose docking is set.
                                if (isLauncherPromotion && hasTouchListener) {
                                    if (launcherHandler != null) {
                                        view.setOnTouchListener(launcherHandler);
                                    }
                                }
                                addView(view);
                            }
                        } catch (Exception ex) {
                            SynoTorLog.logException(ex);
                        }


                    }


                }
            }


        }


    }


    @Override
    public void dispatchDraw(Canvas canvas) {
        Path path = new Path();
        // The clip bounds cover the area being drawn; with cornerRadius 12, each corner of that
        // area is cut by a 12-unit arc before the children draw.
        path.addRoundRect(new RectF(canvas.getClipBounds()), cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
    }
}
