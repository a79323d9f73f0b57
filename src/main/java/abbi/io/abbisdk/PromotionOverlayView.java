/*
 * Overlay view for a promotion step, built on the fields it shares with PromotionOverlayView2,
 * such as promotionMeta, style, anchorView and containerRef. The constructor walks the step's
 * components. The promotion-type component creates the content container, adds an optional shadow
 * layer beneath it, and registers this view as the container's layout listener; mask and backcover
 * components post a BackgroundStyleTask to the main thread. onGlobalLayout keeps the container
 * inside the display frame, flips its vertical anchor when it covers the anchor, and applies the
 * transition once. The touch callbacks decide between acting, focusing input and cancelling.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionElement;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import java.lang.ref.WeakReference;

@SuppressLint("ViewConstructor")
public class PromotionOverlayView extends PromotionOverlayView2 implements ViewTreeObserver.OnGlobalLayoutListener {


    /**
     * Guards applyConfig so the transition is applied on the first qualifying layout pass only.
     */
    public boolean firstLayout = true;


    public PromotionOverlayView(Context context,
                                RelativeLayout.LayoutParams layoutParams,
                                WMPromotionObject promotion,
                                ActionHandler.CtaListener ctaListener) {

        super(context, layoutParams, promotion, ctaListener);

        // A promotion that is not a WMPromotion throws here, outside any try, and fails the
        // constructor.
        WMPromotion steps = (WMPromotion) promotion;

        try {
            if (promotionMeta != null) {

                for (PromotionElement element : promotionMeta.components) {
                    int index = element.canvasId;
                    Screen screen = promotionMeta.canvas.get(index);
                    if (screen == null) {
                        continue;
                    }

                    // This local style is parsed per screen and shadows the style field; the
                    // shadow check below reads the field.
                    PromotionConfig style = ViewStyleParser.parseViewStyle(screen.style);


                    switch (element.type) {

                        case abbi.io.abbisdk.model.ElementType.TypePromotion: {
                            if (legacyLayout) {
                                continue;
                            }

                            if ((innerView = createContainer(context)) == null) break;

                            this.containerRef = new WeakReference<>(innerView);
                            // Registered before the container is attached; onGlobalLayout removes
                            // it on a full-overlay pass.
                            innerView.getViewTreeObserver().addOnGlobalLayoutListener(this);

                            try {
                                if (this.style != null && this.style.shadowStyle != null) {
                                    // Added before the container, so the shadow layer draws
                                    // underneath it.
                                    overlay = new FrameLayout(context);
                                    PromotionViewBuilder.applyShadow(overlay, layoutParams, this.style);
                                    addView(overlay);
                                }
                            } catch (Exception e) {
                                SynoTorLog.error("failed to add shadow " + e.getMessage());
                            }

                            addView(innerView);

                            continue;
                        }

                        case abbi.io.abbisdk.model.ElementType.TypeMask: case abbi.io.abbisdk.model.ElementType.TypeBackcover: {

                            Handler handler = new Handler(Looper.getMainLooper());
                            // Posting to the main looper runs the styling on the main thread after
                            // the current message, whichever thread builds this view.
                            handler.post(new BackgroundStyleTask(this, style));
                            continue;
                        }

                        default:
                            continue;
                    }

                    // Stop processing components when the container could not be created
                    break;
                }

            }
        } catch (Exception ex) {
            SynoTorLog.error(ex.toString());
        }


        // promotionMeta.animation takes precedence; steps.animation is the fallback when
        // promotionMeta or its animation is null.
        TransitionConfig config;
        if (promotionMeta != null && promotionMeta.animation != null) {
            config = promotionMeta.animation;
        } else {
            config = steps.animation;
        }

        this.config = config;

        try {
            AppDefinition app = AppInspector.getInstance().remoteConfig;

            // Installed only when an anchor exists and the remote config enables accessibility; a
            // click event on the anchor then runs performAction.
            if (anchorView != null && app != null && app.accessibilityEnabled) {

                anchorView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override
                    public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                        super.onPopulateAccessibilityEvent(host, event);
                        if (AccessibilityEvent.TYPE_VIEW_CLICKED == event.getEventType()) {
                            performAction();
                        }
                    }
                });

            }


            // A translation Z of 1 draws this view above siblings that have no elevation.
            ViewCompat.setTranslationZ(this, 1);

        } catch (Exception ex) {
            SynoTorLog.error(ex.getMessage());
        }
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        // The isVisible flag is not used; the check runs on the parallel executor.
        TaskExecutors.executeParallel(new VisibilityCheckTask(this));
    }

    @Override
    public void onElementEditorAction(ElementDescriptor descriptor) {

        // Only an input bridge message on a hybrid element triggers the action; any other case
        // just records that the editor was dismissed.
        if (bridgeMessage != null && promotionMeta != null &&
                bridgeMessage.isInput() && promotionMeta.getElement() != null &&
                promotionMeta.getElement().isHybrid) {
            editorActionHandled = true;

            performAction();
        } else {
            editorDismissed = true;
        }
    }

    @Override
    public void onElementFrameChanged(ElementDescriptor element) {
        try {
            if (viewportTracker != null) {
                viewportTracker.updateSpotlightRect(element.frame);
            }

            // The stored descriptor lets onGlobalLayout take the anchor rect from this frame when
            // the anchor is a WebView.
            CaptureTask task = ((WMPromotion) promotion).getCurrentStyle();
            if (task != null) {
                task.descriptor = element;
            }
        } catch (Exception e) {
            SynoTorLog.error(e.toString());
        }
    }

    @Override
    public void onGlobalLayout() {


        try {

            if (containerRef == null || containerRef.get() == null) return;

            Activity activity = AppInspector.getInstance().findCurrentActivity();
            int dockOffset = 0;
            if (activity != null) {
                int statusTop = WindowViewUtils.getStatusBarTopOffset(activity);
                View decorView = getParent() instanceof View ? (View) getParent() : activity.getWindow().findViewById(android.R.id.content);
                int rootTop = decorView.getTop();
                // How far the content root sits below the status bar top: rootTop 72 and statusTop
                // 24 give 48, and a root at or above it gives 0.
                dockOffset = rootTop > statusTop ? rootTop - statusTop : 0;
            }


            WMPromotion steps = (WMPromotion) promotion;
            CaptureTask task = steps.getCurrentStyle();

            // Starts true when no capture is in progress; an EditText inside the anchor turns it
            // off, which keeps this listener registered for later passes.
            boolean fullOverlay = task == null || !task.isInProgress();


            if (fullOverlay && anchorView != null) {
                if (WindowViewUtils.findChildOfClass(EditText.class, anchorView) != null) {
                    fullOverlay = false;
                }
            }

            if (!fullOverlay && style != null && !TextUtils.isEmpty(style.verticalAnchor) && style.verticalAnchor.equals("bottom")) {

                Rect root = ViewHelper2.displayFrame(containerRef.get().getRootView());
                int containerHeight = root.bottom - root.top;
                // Docks the container to the display bottom: a frame 2000 tall, a container 400
                // tall and a dockOffset of 48 put its top at 1648.
                containerRef.get().setY(containerHeight - containerRef.get().getHeight() + dockOffset);
            }


            Rect containerRect = new Rect();
            containerRef.get().getGlobalVisibleRect(containerRect);

            if (containerRect.top < 0) {
                containerRef.get().setY(dockOffset);
            }

            boolean isVisible = true;

            Rect anchorRect = new Rect();
            if (anchorView != null) {

                // For a WebView anchor the rect comes from the element frame stored by
                // onElementFrameChanged, truncated to ints; without one it stays empty.
                if (anchorView instanceof WebView) {
                    CaptureTask capture = steps.getCurrentStyle();
                    if (capture != null && capture.descriptor != null) {
                        ElementDescriptor element = capture.descriptor;
                        RectF elementFrame = element.frame;
                        if (elementFrame != null) {
                            anchorRect = new Rect((int) elementFrame.left, (int) elementFrame.top, (int) elementFrame.right, (int) elementFrame.bottom);
                        }
                    }
                } else {
                    anchorView.getGlobalVisibleRect(anchorRect);
                }
            }


            int offsetHeight = dockOffset;
            Rect viewRect = ViewHelper2.displayFrame(containerRef.get().getRootView());


            // Marks that the container fits neither above nor below: with container 500, offset
            // 48, anchor top 400, anchor bottom 1700 and frame bottom 2000, 548 > 400 and 2200 >
            // 2000.
            if (containerRect.height() + offsetHeight > anchorRect.top && anchorRect.bottom + containerRect.height() > viewRect.bottom) {
                isVisible = false;
            }

            // These shifts move only the local rect back into the frame, keeping its size, so the
            // overlap test uses the clamped rect; left -30, right 270 becomes 0 to 300.
            if (containerRect.left < 0) {
                //Left
                containerRect.right = containerRect.right - containerRect.left;
                containerRect.left = 0;
            }

            if (containerRect.top < 0) {

                containerRect.bottom = containerRect.bottom - containerRect.top;
                containerRect.top = 0;
            }

            //Right
            if (containerRect.right > viewRect.right) {
                // Width is kept: a right edge of 1100 against a frame right of 1080 shifts the
                // left edge by 20.
                int diff = containerRect.right - viewRect.right;
                containerRect.left = containerRect.left - diff;
                containerRect.right = viewRect.right;
            }

            //Bottom
            if (containerRect.bottom > viewRect.bottom) {
                int diff = containerRect.bottom - viewRect.bottom;
                containerRect.top -= diff;
                containerRect.bottom = viewRect.bottom;

            }

            // When intersect() returns true it also shrinks containerRect to the overlap; the flip
            // happens only when no positionSpec is set or its parsed y is 0.
            if (style != null && isVisible && containerRect.intersect(anchorRect)
                    && (TextUtils.isEmpty(style.positionSpec) || ViewHelper3.parseDimension("y", style.positionSpec, 100) == 0)) {
                PromotionConfig config = style;

                String position = "bottom";

                // An empty or "top" anchor becomes "bottom", and any other value, such as
                // "bottom", becomes "top".
                if (!TextUtils.isEmpty(config.verticalAnchor) && !config.verticalAnchor.equals("top")) {
                    position = "top";
                }

                // config is the same object as style, so these writes change the style that later
                // layout passes read.
                config.verticalAnchor = position;
                config.verticalDock = position;
                config.verticalAlign = position;

                // The new container is used only to copy its layout params onto the existing one;
                // it is never added.
                RelativeLayout replacement = createContainer(getContext());

                if (replacement != null) {
                    containerRef.get().setLayoutParams(replacement.getLayoutParams());
                }

                fullOverlay = false;
            } else if (fullOverlay || (config != null && !(config.type == 1 && (config.direction == 1 || config.direction == 3)))) {
                if (firstLayout) {

                    firstLayout = false;
                    applyConfig(config);


                }
            }


            if (fullOverlay) {
                // Removed only on a full-overlay pass; on other passes the listener stays, so the
                // container is repositioned on later layouts.
                containerRef.get().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }



        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    @Override
    public boolean onAnchorTouch(View anchor, MotionEvent event) {


        WMPromotion steps = (WMPromotion) promotion;


        // An inside touch on a highlight step acts and returns true to consume the touch; other
        // inside touches return false, so the anchor still gets the event.
        if (isTouchInside(event)) {
            if (promotionMeta != null && promotionMeta.isHighlight) {

                performAction();
                return true;
            }

            // An unlocked step in input mode focuses the anchor's edit text instead of acting;
            // otherwise the action runs when the step is unlocked or no capture is in progress.
            if (!steps.isCurrentStepLocked() && inputMode) {
                if (anchorView != null) {
                    focusEditText(anchorView);
                }
            } else if (!steps.isCurrentStepLocked() || steps.getCurrentStyle() == null || !steps.getCurrentStyle().isInProgress()) {
                performAction();
            }

            return false;
        } else if (steps.getCurrentStep() != null && steps.getCurrentStep().getElement() != null && steps.getCurrentStep().getElement().isDismissible) {
            cancel();
            return style != null && style.consumeTouches;
        }

        return style != null && style.consumeTouches;
    }


    @Override
    public void onAnchorMoved(int x, int y) {
        if (viewportTracker != null) {
            viewportTracker.refresh();
        }
    }

    @Override
    public void onAnchorRectChanged(RectF rect) {
        if (viewportTracker != null) {
            viewportTracker.updateSpotlightRect(rect);
        }
    }

    @Override
    public void onTouchForwarded(MotionEvent event) {
        // No anchor is passed; onAnchorTouch reads only the event.
        onAnchorTouch(null, event);
    }
}
