/*
 * Overlay view that shows one walkthrough step as a tooltip popup beside its anchor. The
 * constructor starts a 100 ms timer running a StablePositionTask; once the anchor stops moving,
 * ElementActionRunnable calls showStep. showStep picks the step's text element, merges its style
 * with the canvas style, and hands the values to displayTooltip. displayTooltip works out the
 * anchor rectangle, builds a TooltipPopup into listener4 and shows it on the UI thread. Anchor
 * moves, web frame and visibility changes are forwarded to that popup, anchor touches perform the
 * step's action, and dismiss hides and releases it.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.JsBridge;
import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.ui.tooltip.Tooltip.ArrowDirection;
import abbi.io.abbisdk.ui.tooltip.Tooltip.TooltipBuilder;
import abbi.io.abbisdk.ui.tooltip.TooltipHandle;
import abbi.io.abbisdk.ui.tooltip.TooltipListener;
import abbi.io.abbisdk.ui.tooltip.TooltipPopup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import java.util.List;
import java.util.Timer;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class WalkthroughTooltipView extends PromotionOverlayView2 implements TooltipListener {

    /**
     * Popup handle: null until displayTooltip builds it and again after dismiss, so every callback
     * checks it first.
     */
    public TooltipHandle listener4;

    /**
     * Arrow direction: TOP unless the step style names another in showStep.
     */
    public ArrowDirection position = ArrowDirection.TOP;

    /**
     * Shared with StablePositionTask, which cancels the timer and sets it to null once the anchor
     * is stable.
     */
    public Timer timer;
    /**
     * Consecutive stable ticks, written by StablePositionTask.
     */
    public int stableCount = 0;


    public WalkthroughTooltipView(Context context, RelativeLayout.LayoutParams params, WMPromotionObject proms, ActionHandler.CtaListener callback) {
        super(context, params, proms, callback);

        setBackgroundColor(Color.TRANSPARENT);

        WMPromotion promotions = (WMPromotion) promotion;

        AppDefinition remoteConfig = AppInspector.getInstance().remoteConfig;
        // When accessibility support is enabled remotely, an accessibility click on the anchor
        // performs the step's action, just as a tap does.
        if (remoteConfig != null && remoteConfig.accessibilityEnabled && anchorView != null){
            anchorView.setAccessibilityDelegate(new View.AccessibilityDelegate(){
                @Override
                public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                    super.onPopulateAccessibilityEvent(host, event);
                    if(event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED){
                        performAction();
                    }
                }
            });
        }

        timer = new Timer();
        StablePositionTask task = new StablePositionTask(this, promotions);
        // The first tick comes after 100 ms, then one every 100 ms until StablePositionTask
        // cancels the timer.
        timer.schedule(task, 100,100);

        ViewCompat.setTranslationZ(this, 1);
    }


    @Override
    public void onElementClick(ElementDescriptor info) {
        // Input steps ignore clicks and advance through the editor action instead. The listener is
        // removed before acting so the element does not trigger this step again.
        if (bridgeMessage == null || bridgeMessage.isInput()) return;

        JsBridge.INSTANCE.removeElementListener(info.key, this);
        performAction();
    }

    @Override
    public void onElementEditorAction(ElementDescriptor info) {
        // Advances only for input steps whose element asks for the keyboard enter key; any other
        // editor action just records that the editor was dismissed.
        if (bridgeMessage != null && promotionMeta != null && bridgeMessage.isInput()
                && promotionMeta.getElement() != null && promotionMeta.getElement().keyboardEnterClicked) {
            editorActionHandled = true;
            performAction();
        } else {
            editorDismissed = true;
        }
    }

    @Override
    public void onElementFrameChanged(ElementDescriptor info) {
        onAnchorRectChanged(info.frame);
    }

    @Override
    public void onElementVisibilityChanged(ElementDescriptor descriptor) {
        super.onElementVisibilityChanged(descriptor);
        // A visibleState of 0 means visible; any other value hides the popup with INVISIBLE,
        // keeping it for later reuse.
        boolean visible = descriptor.visibleState == 0;
        if (listener4 != null) listener4.setVisibility( visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Builds the tooltip for the canvas entry keyed by i and makes the overlay non-dismissable.
     * With no such entry it returns without showing anything.
     */
    public final void showStep(PromotionStep step, int i){
        if (style != null) style.dismissable = false;

        Screen canvasItem = step.canvas.get(i);
        if (canvasItem == null) return;

        PromotionBuilderLayout customViewLayout = null;
        String text = null;

        ElementData componentItem = null;
        JSONObject canvasItemStyle = canvasItem.style;

        AppDefinition remoteConfig = AppInspector.getInstance().remoteConfig;
        // With custom balloons on, a container layout is used and only the first "text" widget
        // supplies styling; otherwise the first widget supplies both text and style.
        if (remoteConfig != null && remoteConfig.customBalloonEnabled){
            customViewLayout = createContainer(getContext());

            List<ElementData> elements = canvasItem.widgets;
            if (elements != null) {
                for (ElementData component: elements) {
                    if (component.type.equals("text")){
                        componentItem = component;
                        break;
                    }
                }
            }

        } else {
            List<ElementData> elements = canvasItem.widgets;
            if (elements != null && !elements.isEmpty()) componentItem = elements.get(0);

        }


        boolean hasContainer = customViewLayout != null;
        // Text is resolved only without a container, preferring the translated text over the raw
        // text.
        if (!hasContainer && componentItem != null){
            String translatedText = LanguageTranslator.getInstance().translate(componentItem.translatableFields, "text");
            text = TextUtils.isEmpty(translatedText) ? componentItem.text : translatedText;
        }

        try {

            // The style comes from the chosen widget when there is one, else from the canvas
            // entry.
            JSONObject json = componentItem != null ? componentItem.style : canvasItemStyle;

            PromotionConfig promotionConfig = ViewStyleParser.parseViewStyle(json);
            PromotionConfig canvasItemConfig = ViewStyleParser.parseViewStyle(canvasItemStyle);


            int timeoutSeconds = promotionConfig.timeoutSeconds;
            // Each value below falls back to the canvas style when the widget's is unset (0 or
            // null). The fallback timeout is capped at 60, but the widget's own is not: widget 0
            // and canvas 90 give 60, while widget 90 stays 90.
            if (timeoutSeconds == 0 && canvasItemConfig.timeoutSeconds != 0) timeoutSeconds = Math.min(canvasItemConfig.timeoutSeconds, 60);

            double opacity = promotionConfig.opacity;
            if (opacity == 0 && canvasItemConfig.opacity != 0) opacity = canvasItemConfig.opacity;

            Integer  backgroundColor = promotionConfig.getBackgroundColor();
            if (backgroundColor == null && canvasItemConfig.getBackgroundColor() != null) backgroundColor = canvasItemConfig.getBackgroundColor();

            String textColor =  promotionConfig.textColor;
            if (textColor == null && canvasItemConfig.textColor != null) textColor = canvasItemConfig.textColor;

            if (style != null && !TextUtils.isEmpty(style.arrowDirection)) {
                // valueOf throws for a name that is not an ArrowDirection; the catch below logs it
                // and no tooltip is shown.
                position = ArrowDirection.valueOf(style.arrowDirection.toUpperCase());
            }

            PromotionConfig.GradientStyle gradient = promotionConfig.gradient;
            if (gradient == null && canvasItemConfig.gradient != null) gradient = canvasItemConfig.gradient;

            PromotionConfig.ShadowStyle shadow = promotionConfig.shadow;
            if (shadow == null && canvasItemConfig.shadow != null) shadow = canvasItemConfig.shadow;

            Typeface typeface = PromotionViewBuilder.resolveTypeface(getContext(), promotionConfig);
            if (typeface == null) typeface = PromotionViewBuilder.resolveTypeface(getContext(), canvasItemConfig);

            Point display = WindowViewUtils.getScreenSize();
            // Size comes from the canvas style only, resolved against the screen width and height.
            int width  = ViewHelper3.parseDimension("width", canvasItemConfig.widthSpec, display.x);
            int height = ViewHelper3.parseDimension("height", canvasItemConfig.heightSpec, display.y);

            displayTooltip(hasContainer, text, timeoutSeconds, backgroundColor, opacity, textColor, customViewLayout, typeface, style != null ? style.padding : null, gradient, shadow, width, height);



        } catch (Exception e) {
            SynoTorLog.error(e.toString());
        }
    }

    /**
     * Needs a current activity; without one it builds nothing and calls dismiss on the inherited
     * listener. It falls back to the renderer's view when there is no anchor view, and it passes a
     * web view only as a rectangle.
     */
    public final void displayTooltip(final boolean hasContainer, final String text, int timeoutSeconds, Integer backgroundColor, double opacity, String textColor, PromotionBuilderLayout customView, Typeface typeface, Integer padding, PromotionConfig.GradientStyle gradient, PromotionConfig.ShadowStyle shadow, int width, int height) {

        Activity activity = AppInspector.getInstance().findCurrentActivity();
        if (activity != null) {

            WMPromotion promotions = (WMPromotion) promotion;

            View anchor = anchorView;
            if (anchor == null && promotions.renderer != null) anchor = promotions.renderer.getView();
            // a web view is not used as the tooltip's anchor view
            View tooltipAnchor = anchor instanceof WebView ? null : anchor;


            Rect anchorRect = null;
            // Hybrid (web) anchors take their rect from the descriptor frame, rounded to ints; a
            // missing frame leaves an empty rect.
            if (promotions.getCurrentStyle() != null && promotions.getCurrentStyle().isHybrid()){
                //web view anchor/rect
                RectF frame = promotions.getCurrentStyle().descriptor != null ? promotions.getCurrentStyle().descriptor.frame : null;
                anchorRect = new Rect();
                if (frame != null) frame.round(anchorRect);

            } else if (tooltipAnchor != null && anchor != null){
                //android view anchor/rect

                int[] anchorLoc = new int[2];
                anchor.getLocationInWindow(anchorLoc);

                int x = anchorLoc[0];
                // Zero coordinates fall back to the view's own position. Example: window x 0 with
                // getX 24 gives x 24.
                if (x == 0) x = anchor.getX() > 0 ? (int) anchor.getX() : anchorLoc[0];

                int y = anchorLoc[1];
                if (y == 0) y = anchor.getY() > 0 ? (int) anchor.getY() : anchorLoc[1];

                anchorRect = new Rect(x, y, x + anchor.getWidth(),y + anchor.getHeight());

            }

            //update anchorView location (based on popup window)
            if (anchor != null && anchorRect != null && WindowViewUtils.hasPopupRoot()){
                // Inside a popup window the rect is replaced by the visible global rect and
                // shifted by the content root's location. Example: a global top of 400 with the
                // content top at 80 gives 320. Clearing tooltipAnchor then makes the popup place
                // itself by the rect alone.
                anchor.getGlobalVisibleRect(anchorRect);
                activity = AppInspector.getInstance().findCurrentActivity();
                if (activity != null) {

                    // Falls back to the activity's android.R.id.content view when no content group
                    // is found.
                    View rootView = WindowViewUtils.getContentGroup();
                    if (rootView == null) {
                        View decorView = activity.getWindow().peekDecorView();
                        if (decorView != null) rootView = decorView.findViewById(android.R.id.content);
                    }
                    if (rootView != null) {
                        int[] location = new int[2];
                        rootView.getLocationInWindow(location);
                        anchorRect.left = anchorRect.left - location[0];
                        anchorRect.right = anchorRect.right - location[0];
                        anchorRect.top = anchorRect.top - location[1];
                        anchorRect.bottom = anchorRect.bottom - location[1];

                        tooltipAnchor = null;
                    }
                }
            }

            // re-obtain activity context
            activity = AppInspector.getInstance().findCurrentActivity();
            // The activity is looked up again before building, since the popup needs a live
            // activity.
            if (activity != null) {

                // The close button follows the last component's hideOnTap and defaults to true
                // when the step has no components.
                boolean lastCloseable = true;

                PromotionStep currentStep = promotions.getCurrentStep();
                if (currentStep != null && currentStep.components != null && !currentStep.components.isEmpty()) {
                    int len = currentStep.components.size() - 1;
                    lastCloseable = currentStep.components.get(len).hideOnTap;
                }

                TooltipBuilder builder = new TooltipBuilder(101);
                builder.text = hasContainer ? customView : null;
                builder.checkNotBuilt();
                builder.anchorView = tooltipAnchor;
                builder.direction = position;
                builder.padding = padding != null ? padding : 2;
                builder.anchorRect = anchorRect;
                builder.checkNotBuilt();
                builder.outsideTouchable = false;
                builder.checkNotBuilt();
                builder.hasCloseButton = lastCloseable;
                builder.checkNotBuilt();
                builder.navigationMenu = promotions.hasNavigationMenu;
                builder.checkNotBuilt();
                builder.title = text;
                builder.checkNotBuilt();
                builder.typeface = typeface;
                builder.duration = timeoutSeconds;
                builder.scale = opacity;

                Integer color = null;
                if (textColor != null) {
                    try {
                        color = Color.parseColor(textColor);
                    } catch (Exception e) {
                        SynoTorLog.error("Exception: textColor parsing: " + e);
                    }
                }
                // With a native anchor, missing colors default to white text and the given
                // background; otherwise text is transparent and the background stays at the
                // builder's default.
                if (color == null && builder.anchorView != null) color = Color.WHITE;
                builder.textColor = color != null ? color : Color.TRANSPARENT;

                if (backgroundColor == null && builder.anchorView != null) backgroundColor = Color.parseColor("#ff0099cc");
                if (backgroundColor != null) builder.backgroundColor = backgroundColor;


                builder.checkNotBuilt();
                builder.animationDuration = 300;
                builder.checkNotBuilt();
                builder.animated = true;

                final int offset = promotions.renderer != null ? promotions.renderer.screenWidth : 0;
                builder.checkNotBuilt();
                builder.offset = offset;
                builder.checkNotBuilt();
                builder.listener = this;
                builder.gradient = gradient;
                builder.shadow = shadow;
                builder.width = width;
                builder.height = height;
                builder.checkNotBuilt();
                builder.showArrow = true;
                // outsideTouchable was set false above, so this evaluates to false.
                builder.outsideTouchable = !builder.outsideTouchable ? false : builder.direction != ArrowDirection.CENTER;

                listener4 = new TooltipPopup(activity, builder);
            }

            // The animation config comes from the step when it has one, else from the promotion;
            // show reads it on the UI thread.
            TransitionConfig animation = promotionMeta != null ? promotionMeta.animation : null;
            config = animation != null ? animation : promotions.animation;

            Activity finalActivity = activity;
            if (finalActivity != null) {
                finalActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread, because dismiss can null listener4
                        // before this runs.
                        if (listener4 != null) {
                            listener4.show(WalkthroughTooltipView.this, config);
                        }
                    }
                });
            }

        } else if (listener != null){
            listener.dismiss();
        }

    }


    @Override
    public boolean onAnchorTouch(View view, MotionEvent event) {
        // A touch inside the anchor either focuses its edit text in input mode (web views
        // excluded) or performs the action, and returns false. Any other touch cancels only when
        // the element sets dismissOnAnyTap, and returns hasBackground either way.
        if (isTouchInside(event)) {
            if (inputMode) {
                if (anchorView != null && !(anchorView instanceof WebView)) focusEditText(anchorView);
            } else {
                performAction();
            }
            return false;
        }

        WMPromotion promo = (WMPromotion) promotion;
        PromotionStep step = promo.getCurrentStep();
        if (step != null) {
            StepElement element = step.getElement();
            if (element != null && element.dismissOnAnyTap) {
                cancel();
                return hasBackground;
            }
        }

        return hasBackground;
    }

    @Override
    public void onAnchorMoved(int x, int y) {
        if (listener4 != null) listener4.updatePosition(x, y);
    }


    @Override
    public void onAnchorRectChanged(RectF rectF) {
        if (rectF == null) return;

        // Fractional frame coordinates are truncated toward zero by the int casts.
        if (listener4 != null) listener4.updateAnchorRect(new Rect((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom));
    }

    @Override
    public void onTouchForwarded(MotionEvent motionEvent) {
        // Forwarded touches get the same handling as direct touches on the anchor.
        onAnchorTouch(anchorView, motionEvent);
    }

    @Override
    public void onElementFocusOut(ElementDescriptor info) {
        super.onElementFocusOut(info);
    }

    @Override
    public void dismiss() {
        // The superclass dismisses first; the popup is then hidden, released and cleared so later
        // callbacks skip it.
        super.dismiss();
        try {
            if (listener4 != null) {
                listener4.hide();
                listener4.release();
                listener4 = null;
            }
        } catch (Exception e){
            SynoTorLog.error(e.getMessage());
        }
    }
}
