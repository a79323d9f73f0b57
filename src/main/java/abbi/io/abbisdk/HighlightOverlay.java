/*
 * Draws a dimmed overlay with a spotlight cut around one view of the current activity, plus a
 * round capture button placed below or above that spotlight. showHighlight builds everything and
 * stores the pieces in the shared fields dimLayer, overlayRoot, highlight, container and
 * captureButton, which the touch and click listeners later read and tear down. A touch inside the
 * spotlight removes the overlay, marks the view, calls the subclass hook onHighlightTapped and
 * forwards the event. A click on the capture button removes everything and calls showHighlight
 * again on the target's parent.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import fr.minetor.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public abstract class HighlightOverlay implements OverlayPresenter {

    /**
     * Receiver of overlay events handed in at construction; within this class it is only stored,
     * for subclasses to call.
     */
    public interface OverlayCallback {
        void onActionTriggered(CaptureTask clickedElement, View view);

        void onElementsReady(ArrayList<WalkthroughElement> elements, HashMap<String, byte[]> images);

        void onReset();

        void onFinished();
    }


    public OverlayCallback callback;

    public RelativeLayout dimLayer;
    public RelativeLayout overlayRoot;
    public SpotlightHighlight highlight;
    public ViewGroup container;

    public ImageButton captureButton;
    /**
     * Capture button side in pixels, converted from 30 dp once per instance; it sets the button's
     * width, height, corner radius and placement offset.
     */
    public int buttonSize = WindowViewUtils.dpToPx(30);
    /**
     * Tag key under which the target view receives Integer 2 when a touch lands inside the
     * spotlight.
     */
    public final int touchTagKey = R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog;

    public HighlightOverlay(OverlayCallback callback) {
        this.callback = callback;
    }

    public abstract void onElementAction(View view, CaptureTask capture, int screenWidth, int screenHeight, boolean dismiss);

    public abstract void onClose();

    public abstract void onShow();

    public abstract void onHighlightTapped(int touchX, int touchY, View realView);

    /**
     * Builds and shows the spotlight for realView. touchX and touchY are not used for drawing;
     * they are only handed to onHighlightTapped. dismiss decides whether touches inside the
     * spotlight are consumed. Calling this again while a capture button exists builds a new
     * overlay but adds no button, because the button block only runs when captureButton is null.
     */
    public void showHighlight(final int touchX, final int touchY, final View realView, final boolean dismiss) {
        Activity activity = AppInspector.getInstance().findCurrentActivity();
        // Without a current activity nothing is built and the fields keep their previous values.
        if (activity == null) {
            return;
        }

        // The root under the decor view gives the origin that the spotlight rectangle is measured
        // from.
        View rootView = WindowViewUtils.getRootBelowDecor(realView);
        int[] rootLocation = new int[2];
        rootView.getLocationInWindow(rootLocation);

        // Visible bounds of the view, relative to its root view
        Rect rect = new Rect();
        realView.getGlobalVisibleRect(rect);
        // Shifts window coordinates to root-relative ones: with the root at (0, 80), a visible top
        // of 300 becomes 220 and a left of 100 stays 100.
        rect.left -= rootLocation[0];
        rect.right -= rootLocation[0];
        rect.top -= rootLocation[1];
        rect.bottom -= rootLocation[1];

        SpotlightHighlight spotlight = new SpotlightHighlight(activity, realView, new RectF(rect));
        this.highlight = spotlight;
        // left and top are filled in before center is derived from them: a width of 200 and a left
        // of 40 give a center x of 140.
        spotlight.left = rect.left;
        spotlight.top = rect.top;
        spotlight.rounded = spotlight.isRoundedShape();
        spotlight.center = new Point(spotlight.width / 2 + spotlight.left, spotlight.height / 2 + spotlight.top);
        spotlight.defaultRadius = spotlight.computeCornerRadius();
        spotlight.bounds = spotlight.computeBounds();
        spotlight.glowRadius = spotlight.computeGlowRadius();
        // The drawable reads the same highlight object and becomes overlayRoot's background.
        SpotlightDrawable spotlightDrawable = new SpotlightDrawable(this.highlight);

        overlayRoot = new RelativeLayout(activity);
        overlayRoot.setTag("SYNOTOR_VIEW");
        // Layout direction is forced to left-to-right; a failure is only logged, so the overlay is
        // still built.
        try {
            overlayRoot.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        } catch (Throwable t) {
            SynoTorLog.error(t.getMessage());
        }

        dimLayer = new RelativeLayout(activity);
        dimLayer.setTag("SYNOTOR_VIEW");
        // Black at alpha 200 of 255, about 78 percent opaque.
        dimLayer.setBackgroundColor(Color.argb(200, 0, 0, 0));
        // The dim layer goes onto the decor view, while overlayRoot goes into the container chosen
        // below; with no decor view there is no dim layer.
        ViewGroup rootLayout = WindowViewUtils.getDecorView(activity);
        if (rootLayout != null) {
            rootLayout.addView(dimLayer);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        try {
            params.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        } catch (Throwable t) {
            SynoTorLog.error(t.getMessage());
        }
        overlayRoot.setLayoutParams(params);
        WindowViewUtils.setViewBackground(overlayRoot, spotlightDrawable);

        overlayRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Hit-tests against highlight.bounds in overlayRoot's own coordinates; a touch
                // outside the spotlight leaves everything in place.
                boolean tappedInside = false;
                try {
                    if (container != null && highlight != null
                            && highlight.bounds.contains(event.getX(), event.getY())) {
                        // Both layers are removed before onHighlightTapped runs, so the hook runs
                        // with the overlay already gone.
                        if (overlayRoot != null && overlayRoot.getParent() != null) {
                            ((ViewGroup) overlayRoot.getParent()).removeView(overlayRoot);
                        }
                        if (dimLayer != null && dimLayer.getParent() != null) {
                            ((ViewGroup) dimLayer.getParent()).removeView(dimLayer);
                        }
                        realView.setTag(touchTagKey, Integer.valueOf(2));
                        onHighlightTapped(touchX, touchY, realView);
                        tappedInside = true;
                        // The button is detached and cleared so that the next showHighlight call
                        // creates a new one.
                        if (captureButton != null) {
                            ((ViewGroup) captureButton.getParent()).removeView(captureButton);
                            captureButton = null;
                        }
                        TouchEventDispatcher.getInstance().dispatch(event);
                    }
                } catch (Exception e) {
                    // Errors are logged, and the return value is still computed from tappedInside.
                    SynoTorLog.error(e.getMessage());
                }
                // A tap inside the highlight is passed on when dismissing
                return !(dismiss && tappedInside);
            }
        });

        // When overlayRoot leaves the window by any route, the dim layer is removed too, so it
        // does not stay behind on the decor view.
        overlayRoot.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewDetachedFromWindow(View view) {
                if (dimLayer != null && dimLayer.getParent() != null) {
                    ((ViewGroup) dimLayer.getParent()).removeView(dimLayer);
                }
            }

            @Override
            public void onViewAttachedToWindow(View view) {
            }
        });

        // Prefers the front root view and falls back to the activity's decor root; if both are
        // null the overlay is never attached, though the button is still added to it.
        container = (ViewGroup) WindowViewUtils.getFrontRootView();
        if (container == null) {
            container = (ViewGroup) WindowViewUtils.getDecorRootView(activity);
        }
        if (container != null) {
            // Adding at index childCount places the overlay after all other children, and the
            // elevation lifts it further.
            container.addView(overlayRoot, container.getChildCount());
            ViewCompat.setElevation(overlayRoot, 100.0f);
        }

        if (captureButton == null) {
            Context applicationContext = activity.getApplicationContext();
            ImageButton button = new ImageButton(applicationContext);
            PlusButtonIconTarget plusIconTarget = new PlusButtonIconTarget(button);
            ImageCache.getInstance().loadImage(BubbleAssetKeys.capturePlusPath, plusIconTarget);
            button.setPadding(0, 0, 0, 0);
            captureButton = button;
            button.setId(R.id.abbi_walk_me_capture_plus_button);
            captureButton.setTag("SYNOTOR_VIEW");

            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.parseColor(ThemeConstants.captureButtonColor));
            // Half the side gives a circle: 30 dp at density 3 is 90 px, which gives a radius of
            // 45.
            background.setCornerRadius(buttonSize / 2);
            captureButton.setBackground(background);

            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            try {
                buttonParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } catch (Throwable t) {
                SynoTorLog.error(t.getMessage());
            }
            captureButton.setLayoutParams(buttonParams);

            // Moves the spotlight one level up: tears down the dim layer, button and overlay, then
            // rebuilds for the target's parent with the same touch and dismiss values. If the
            // parent is not a View, as at the top of the hierarchy, the click does nothing;
            // exceptions are swallowed.
            captureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (highlight != null && highlight.getView() != null
                                && highlight.getView().getParent() instanceof View) {
                            if (dimLayer != null && dimLayer.getParent() != null) {
                                ((ViewGroup) dimLayer.getParent()).removeView(dimLayer);
                            }
                            if (captureButton != null) {
                                ((ViewGroup) captureButton.getParent()).removeView(captureButton);
                            }
                            if (container != null) {
                                container.removeView(overlayRoot);
                            }
                            // Clearing the field first lets the recursive call pass its
                            // captureButton == null check and build a new button.
                            captureButton = null;
                            // Highlight the parent of the current target instead
                            if (highlight.getView() != null) {
                                showHighlight(touchX, touchY, (View) highlight.getView().getParent(), dismiss);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });

            try {
                captureButton.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } catch (Throwable t) {
                SynoTorLog.error(t.getMessage());
            }

            SpotlightHighlight current = highlight;
            // highlight was assigned earlier in this same call.
            Objects.requireNonNull(current);
            Rect hitBounds = new Rect();
            current.bounds.round(hitBounds);
            // Centers the button horizontally: a bounds center of 300 and a 90 px button give an x
            // of 255.
            float buttonX = hitBounds.centerX() - buttonSize / 2;
            int padding = highlight != null ? highlight.defaultRadius : 0;
            // Below the highlight if it fits in the root view, otherwise above it
            float buttonY = hitBounds.bottom + buttonSize + padding * 2 < rootView.getHeight()
                    ? hitBounds.bottom + padding * 2
                    : hitBounds.top - buttonSize - padding * 2;
            // Example of the vertical choice: a bottom of 500, a 90 px button and a radius of 10
            // need 610. In an 1800 px root the button sits at 520; in a 600 px root it moves to
            // the top minus 110.
            captureButton.setX(buttonX);
            captureButton.setY(buttonY);
            overlayRoot.addView(captureButton);
        }
    }
}
