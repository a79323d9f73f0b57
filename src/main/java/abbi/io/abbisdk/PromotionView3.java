package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.JsBridge;
import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;
import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class PromotionView3 extends SynoTorView{

    public PromotionStep promotion;
    public ActionHandler.CtaListener promotionListener;

    public WMJsBridgeInterface.ScreenListener bridgeListener;

    public PromotionConfig style;
    public PromotionView3(Context context, RelativeLayout.LayoutParams layoutParams,
                          WMPromotionObject po, ActionHandler.CtaListener listener, boolean autoBuild){
        super(context, layoutParams);
        // po must be a PromotionStep; any other type throws ClassCastException from the
        // constructor, outside any try.
        promotion = (PromotionStep) po;
        promotionListener = listener;
        style = null;

        JSONObject entryCanvas = promotion.getEntryCanvas();

        if(entryCanvas != null){
            // style stays null without an entry canvas; the background is then transparent and
            // buildCanvas adds no canvas content.
            style = ViewStyleParser.parseViewStyle(entryCanvas);
        }

        if(style != null && style.hasBackgroundColor) {
            int backgroundColor = ThemeConstants.colorOverlay;
            if (style.backgroundColorHex != null) {
                try {
                    // If the hex colour or alpha fails to parse, the default overlay colour from
                    // ThemeConstants is kept.
                    backgroundColor = WindowViewUtils.withAlpha(Color.parseColor(style.backgroundColorHex), Float.parseFloat(style.backgroundAlpha));
                } catch (Exception e) {
                    SynoTorLog.error(e.getMessage());
                }
            }

            setBackgroundColor(backgroundColor);
            final String action = (TextUtils.isEmpty(promotion.backcoverCta)) ? "abbi://none" : promotion.backcoverCta;
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Only ACTION_DOWN triggers the CTA, and returning true consumes every touch
                    // on the background so nothing beneath receives it.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (!action.equals("abbi://none") && promotionListener != null) {
                            // The backcover CTA is reported with id -1.
                            promotionListener.onCtaTriggered(-1, action, po.mPromotionId);
                        }
                    }
                    return true;
                }
            });
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }

        // Without autoBuild, the caller must call buildCanvas itself.
        if(autoBuild) {
            buildCanvas(context, layoutParams, listener, po);
        }

        if (promotion.isBeaconStep() && promotion.getElement() != null && promotion.getElement().skippable) {
            bridgeListener = new WMJsBridgeInterface.ScreenListener() {
                @Override
                public void onScreenChanged(String screenTitle) {
                    notifyStep();
                }

                @Override
                public void onScreenCleared() {}

                @Override
                public void onScreenElementsVisibilityChanged(HashMap<String, WMJsBridgeInterface.Visibility> elements) {}

                @Override
                public void onScreenElementClicked2(String event) {}
            };
            JsBridge.INSTANCE.addScreenListener(bridgeListener);
        }
    }

    public void buildCanvas(final Context context, RelativeLayout.LayoutParams layoutParams, final ActionHandler.CtaListener listener, final WMPromotionObject po){
        boolean rotated = false;
        try {
            //Build and add the canvas
            if(style != null){
                RelativeLayout.LayoutParams canvasLp = new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height);
                // && binds tighter than ||, so this reads (portrait-locked and wider than tall) or
                // (landscape-locked and taller than wide).
                if(promotion.isPortraitLocked() && canvasLp.width > canvasLp.height || promotion.isLandscapeLocked() && canvasLp.width < canvasLp.height){
                    int tempWidth = canvasLp.width;
                    int tempHeight = canvasLp.height;
                    int statusBarHeight = 0;
                    if (promotion.isPortraitLocked()) {
                        // prefer the system's portrait status bar dimension when it exists
                        int resourceId = context.getResources().getIdentifier("status_bar_height_portrait", "dimen", "android");
                        statusBarHeight = resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : WindowViewUtils.getStatusBarHeight(context);
                    }
                    // Example: 1920 by 1080 params, portrait-locked, 63 px status bar: the canvas
                    // becomes 1080 + 63 = 1143 wide and 1920 tall.
                    canvasLp.width = tempHeight + statusBarHeight;
                    // For a landscape-locked step, the landscape status bar height is taken off
                    // the new height.
                    canvasLp.height = tempWidth - ((promotion.isLandscapeLocked()) ? WindowViewUtils.getStatusBarHeightLandscape(context) : 0);
                    rotated = true;
                }

                innerView = new PromotionBuilderLayout(context, promotion, style, canvasLp, listener);

                if(rotated) {
                    rotateView(layoutParams.width, layoutParams.height, innerView);
                    if(promotion.isPortraitLocked()) {
                        // This view's own size is set here to the swapped value and set back after
                        // innerView is added below.
                        getLayoutParams().height = layoutParams.width;
                    }

                    if(promotion.isLandscapeLocked()) {
                        getLayoutParams().width = layoutParams.height;
                    }
                }

                PromotionImageView close;
                // The close button is added unless the style hides it.
                if(!style.hideCloseButton){
                    close = PromotionViewBuilder.createCloseButton(context, po.mPromotionId, listener);
                    innerView.addView(close);
                }
            }

            try {
                if(style != null && style.shadow != null){
                    overlay = new FrameLayout(context);
                    // When rotated, the shadow uses swapped dimensions so that it matches the
                    // rotated canvas.
                    RelativeLayout.LayoutParams overlayLp = (rotated) ? new RelativeLayout.LayoutParams(this.layoutParams.height, this.layoutParams.width): this.layoutParams;
                    PromotionViewBuilder.applyShadow(overlay, overlayLp, style);
                    if(rotated){
                        rotateView(this.layoutParams.width, this.layoutParams.height, overlay);
                    }
                    // The shadow is added before innerView, so it is drawn underneath the canvas.
                    addView(overlay);
                }
            } catch (Exception e) {
                SynoTorLog.error("failed to add shadow " + e.getMessage());
            }

            addView(innerView);
            if(rotated){

                // Puts this view's size back to the given params now that the rotated children are
                // in place; requestLayout then applies it.
                if(promotion.isPortraitLocked()) {
                    getLayoutParams().height = layoutParams.height;
                }

                if(promotion.isLandscapeLocked()) {
                    getLayoutParams().width = layoutParams.width;
                }
                requestLayout();

            }

            // Runs the step's animation config after all children are added.
            applyConfig(promotion.animation);

        } catch (Exception e){
            SynoTorLog.error("failed to create main canvas "+ e.getMessage());
        }
    }


    @Override
    public void dismiss() {
        super.dismiss();
        if(bridgeListener != null) {
            // Removes the listener straight from the bridge's screen listener list, so screen
            // changes no longer call notifyStep.
            WMJsBridgeInterface bridge = JsBridge.INSTANCE.bridge;
            if(bridge != null && bridgeListener != null) {
                bridge.mScreenListeners.remove(bridgeListener);
            }
        }


    }

    @Override
    public void onShown() {
        // Showing the view runs notifyStep at once, so a skippable beacon step fires its step CTA
        // as soon as it appears.
        notifyStep();
    }

    public final void notifyStep() {
        if(promotion != null && promotion.isBeaconStep()) {
            if (promotion.getElement() != null && promotion.getElement().skippable) {

                StepElement element = promotion.getElement();

                if(promotionListener != null) {
                    promotion.mPromotionEventsData.vodIgnored = true;
                    promotionListener.onCtaTriggered(element.ctaId, "abbi://wt/step", promotion.mPromotionId);
                }
            } else {
                if (listener != null) {
                    ((PromotionPresenter) listener).dismiss();
                }
            }

        }
    }

    /**
     * Turns view a quarter turn according to the display rotation and moves its margins into
     * translations. Rotations 0 and 270 turn it 90 degrees; 90 and 180 turn it 270. The 0 and 180
     * cases also correct by the landscape status bar height. Example for ROTATION_90, with a
     * 1143-wide, 1920-tall view, zero margins and deviceHeight 1080: X is 0 - (1143 - 1920) / 2 =
     * 388.5, and Y is 1080 - 1143 - 0 - 388.5 = -451.5.
     */
    public final void rotateView(int deviceWidth, int deviceHeight, View view) {
        try {
            float height = view.getLayoutParams().height;
            float width = view.getLayoutParams().width;
            float deltaX = 0, deltaY = 0, topMargin = ((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin, leftMargin = ((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin;

            Activity activity = AppInspector.getInstance().findCurrentActivity();

            // With no current activity, the view is left unrotated and its margins stay as they
            // are.
            if (activity == null) {
                return;
            }

            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

            switch (rotation) {
                case Surface.ROTATION_0: {
                    view.setRotation(90);
                    float newTopMargin = deviceWidth - height - topMargin - (width - height) / 2 - WindowViewUtils.getStatusBarHeightLandscape(activity);
                    float newLeftMargin = leftMargin - (height - width) / 2;

                    deltaX = newTopMargin;
                    deltaY = newLeftMargin;
                    break;
                }
                case Surface.ROTATION_90: {
                    view.setRotation(270);
                    float newTopMargin = topMargin - (width - height) / 2;
                    float newLeftMargin = deviceHeight - width - leftMargin - (height - width) / 2;

                    deltaX = newTopMargin;
                    deltaY = newLeftMargin;
                    break;
                }
                case Surface.ROTATION_180: {
                    view.setRotation(270);
                    float newTopMargin = topMargin - (width - height) / 2 + WindowViewUtils.getStatusBarHeightLandscape(activity);
                    float newLeftMargin = leftMargin - (height - width) / 2;

                    deltaX = newTopMargin;
                    deltaY = newLeftMargin;
                    break;
                }
                case Surface.ROTATION_270: {
                    view.setRotation(90);
                    float newTopMargin = deviceWidth - height - topMargin - (width - height) / 2;
                    float newLeftMargin = leftMargin - (height - width) / 2;

                    deltaX = newTopMargin;
                    deltaY = newLeftMargin;
                    break;
                }
            }

            //apply
            view.setTranslationX(deltaX);
            view.setTranslationY(deltaY);

            ((RelativeLayout.LayoutParams) view.getLayoutParams()).setMargins(0,0,0,0);
        } catch (Exception e){
            SynoTorLog.error("Rotation failed: ", e.getMessage());
        }
    }
}
