/*
 * Builds and manages a guidance overlay drawn over whatever activity AppInspector reports as
 * current: a draggable bubble inside a wrapper layout, a step label, a capture result view, a
 * progress tracker and a highlight view. The constructor posts view construction to the main
 * looper, so every view field stays null until that message runs and must be null-checked.
 * refreshViews then attaches the views to the activity's decor, and one OnTouchListener handles
 * both dragging and taps for the bubble and the tracker. The tracker is either pinned under the
 * status bar or placed 15dp below the bubble, as chosen by trackerAtTop. A configuration-change
 * broadcast resets the drag offsets and lays the tracker out again.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import java.util.concurrent.atomic.AtomicBoolean;

public class OverlayController implements View.OnTouchListener, BubbleLayout.BubbleCallback, HighlightView2.HighlightListener, PreciseCaptureView.CaptureListener, EventBroadcaster.Listener {

    public BubbleLayout bubbleView;
    public HighlightView2 highlightView;
    public StepLabelView stepLabel;
    public PreciseCaptureView resultView;
    public RelativeLayout wrapperLayout;
    public ProgressTrackerView progressTracker;

    /**
     * These are the positions and raw touch coordinates captured on ACTION_DOWN; each ACTION_MOVE
     * adds the finger's travel since then to the starting values.
     */
    public int bubbleStartX;
    public int bubbleStartY;
    public int trackerStartY;
    public float touchDownX;
    public float touchDownY;
    /**
     * Set once a move travels more than 50 pixels from the down point and cleared on the next UP
     * or CANCEL, so a drag is never also handled as a tap.
     */
    public AtomicBoolean hasMoved = new AtomicBoolean(false);
    public BubbleClickListener bubbleListener = null;
    public PreciseCaptureListener captureListener = null;

    public BubbleStateHandler overlayCallback = null;
    /**
     * True while the tracker is pinned under the status bar. It flips on each tap inside the
     * tracker and selects the branch taken in layoutProgressTracker, and while it is true the
     * tracker itself cannot be dragged.
     */
    public Boolean trackerAtTop = true;

    public OverlayController() {
        // View creation runs on the main looper whatever thread builds the controller. The
        // broadcast registration below happens at once, before the views exist.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                AppInspector tracker = AppInspector.getInstance();
                Activity currentActivity = tracker.findCurrentActivity();
                if (currentActivity != null) {

                    bubbleView = new BubbleLayout(currentActivity, OverlayController.this);
                    RelativeLayout.LayoutParams bubbleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    wrapperLayout = new RelativeLayout(currentActivity);
                    wrapperLayout.setLayoutParams(bubbleParams);
                    wrapperLayout.addView(bubbleView);
                    wrapperLayout.setTag("SYNOTOR_VIEW");
                    bubbleView.setOnTouchListener(OverlayController.this);
                    // A capture listener stored by setPreciseCaptureListener2 before this message
                    // ran is applied here, once the buttons layout exists.
                    if (captureListener != null && bubbleView.getPreciseCaptureButtonsLayout() != null) {
                        bubbleView.getPreciseCaptureButtonsLayout().setPreciseCaptureListener(captureListener);
                    }
                    // Translation Z orders the overlays: highlight at 5, bubble wrapper and step
                    // label at 3, tracker at 2.
                    ViewCompat.setTranslationZ(wrapperLayout, 3);

                    RelativeLayout.LayoutParams stepParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    stepParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    stepParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    int statusBarHeight = WindowViewUtils.getStatusBarHeight((Context) currentActivity);
                    // A top margin equal to the status bar height keeps the centered step label
                    // below the status bar.
                    stepParams.topMargin = statusBarHeight;
                    stepLabel = new StepLabelView(currentActivity);
                    stepLabel.setTag("SYNOTOR_VIEW");
                    stepLabel.setLayoutParams(stepParams);
                    ViewCompat.setTranslationZ(stepLabel, 3);
                    stepLabel.setVisibility(View.GONE);

                    resultView = new PreciseCaptureView(currentActivity, OverlayController.this);
                    resultView.setTag("SYNOTOR_VIEW");
                    resultView.setVisibility(View.GONE);

                    progressTracker = new ProgressTrackerView(currentActivity);
                    progressTracker.setTag("SYNOTOR_VIEW");
                    // The initial margins come from the pinned branch, since trackerAtTop starts
                    // true.
                    layoutProgressTracker();
                    progressTracker.setOnTouchListener(OverlayController.this);
                    ViewCompat.setTranslationZ(progressTracker, 2);

                    RelativeLayout.LayoutParams highlightParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    highlightView = new HighlightView2(currentActivity, OverlayController.this);
                    highlightView.setLayoutParams(highlightParams);
                    ViewCompat.setTranslationZ(highlightView, 5);
                    highlightView.setVisibility(View.GONE);

                    // refreshViews posts again, so the views are attached in a later message,
                    // after this one finishes.
                    refreshViews();
                }

            }
        });

        EventBroadcaster.instance.register(this, "synotor.sdk.BUS_KEY_CONFIGURATION_CHANGED");
    }

    /**
     * Recenters the bubble when the screen position of its top-left corner falls outside the
     * visible rectangle of the decor root's first child. With that rectangle at 0,0,1080,1920 and
     * a 200x100 bubble, the bubble moves to x 440, y 910. Nothing happens when the rectangle is
     * empty, when there is no current activity or bubble, or when the root is not a ViewGroup with
     * children. Exceptions are logged.
     */
    public static void keepBubbleOnScreen(OverlayController overlayController) {
        try {
            AppInspector tracker = AppInspector.getInstance();
            Activity currentActivity = tracker.findCurrentActivity();
            if (currentActivity != null) {
                View rootView = WindowViewUtils.getDecorRootView(currentActivity);
                if (overlayController.bubbleView != null) {
                    if (rootView instanceof ViewGroup) {
                        ViewGroup parentView = (ViewGroup) rootView;
                        if (parentView.getChildCount() > 0) {

                            View firstChild = parentView.getChildAt(0);
                            int[] bubbleLocation = new int[2];
                            overlayController.bubbleView.getLocationOnScreen(bubbleLocation);
                            int x = bubbleLocation[0];
                            int y = bubbleLocation[1];
                            Rect childBoundaries = new Rect();
                            firstChild.getGlobalVisibleRect(childBoundaries);
                            if (childBoundaries.width() > 0 && childBoundaries.height() > 0) {
                                if (!childBoundaries.contains(x, y)) {
                                    overlayController.bubbleView.setX(childBoundaries.centerX() - overlayController.bubbleView.getWidth() / 2);
                                    overlayController.bubbleView.setY(childBoundaries.centerY() - overlayController.bubbleView.getHeight() / 2);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to handleWithPowerModeLayout " + e.getMessage());
        }
    }

    /**
     * Every event is consumed by returning true, so touches on the bubble and tracker never reach
     * the views beneath them. DOWN records the starting points, MOVE drags, and UP counts as a tap
     * only when hasMoved was not set.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                if (bubbleView != null) {
                    bubbleStartX = (int) bubbleView.getX();
                    bubbleStartY = (int) bubbleView.getY();
                }
                if (progressTracker != null) {
                    trackerStartY = (int) progressTracker.getY();
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                // Movement under 50 pixels on both axes still counts as a tap at UP, although the
                // views still follow the finger.
                if (Math.abs(event.getRawX() - touchDownX) > 50 || Math.abs(event.getRawY() - touchDownY) > 50) {
                    hasMoved.set(true);
                }
                if (bubbleView == null || progressTracker == null) {
                    break;
                }
                // the tracker can only be dragged while it is not pinned to the top
                if (v == progressTracker && trackerAtTop) {
                    break;
                }
                // The bubble and, when unpinned, the tracker both move with the finger, whichever
                // of them was touched. For a DOWN at raw Y 300 with the bubble at Y 500, a MOVE to
                // raw Y 380 puts the bubble at Y 580. The tracker moves only vertically.
                bubbleView.setX((int) (event.getRawX() - touchDownX + bubbleStartX));
                bubbleView.setY((int) (event.getRawY() - touchDownY + bubbleStartY));
                if (!trackerAtTop) {
                    progressTracker.setY((int) (event.getRawY() - touchDownY + trackerStartY));
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                hasMoved.set(false);
                break;
            case MotionEvent.ACTION_UP:
                // getAndSet clears the flag as it reads it, so the next gesture starts fresh, and
                // the UP that ends a drag stops here with no tap.
                if (hasMoved.getAndSet(false)) {
                    break;
                }
                if (v == progressTracker) {
                    try {
                        // The tap area is built from the tracker's own start and end coordinates
                        // and compared with the event's view-local X and Y.
                        Rect progressTrackerRect = new Rect(progressTracker.getStartX(), progressTracker.getStartY(), progressTracker.getEndX(), progressTracker.getEndY());
                        if (progressTracker.getVisibility() == View.VISIBLE && progressTrackerRect.contains((int) event.getX(), (int) event.getY())) {
                            // Translation is zeroed before the toggle, so the margins in
                            // layoutProgressTracker are computed with no leftover drag offset.
                            progressTracker.setTranslationY(0);
                            progressTracker.toggleOffset();
                            trackerAtTop = !trackerAtTop;
                            layoutProgressTracker();
                        }
                    } catch (Exception exc) {
                        SynoTorLog.error("failed to handle with set new LayoutParams to mProgressTrackerView" + exc.getMessage());
                    }
                } else if (bubbleView != null && bubbleListener != null) {
                    // Bubble taps are checked in the order main, secondary, navigate, and only the
                    // first hit fires. The main view must be enabled, and the other two must be
                    // visible.
                    Rect hitRect = new Rect();
                    bubbleView.getMainBubbleView().getHitRect(hitRect);
                    if (bubbleView.getMainBubbleView().isEnabled() && hitRect.contains((int) event.getX(), (int) event.getY())) {
                        bubbleListener.onClose();
                    } else {

                        bubbleView.getSecondaryBubbleView().getHitRect(hitRect);
                        if (bubbleView.getSecondaryBubbleView().getVisibility() == View.VISIBLE && hitRect.contains((int) event.getX(), (int) event.getY())) {
                            bubbleListener.onReady();
                        } else {

                            bubbleView.getNavigateBubbleView().getHitRect(hitRect);
                            if (bubbleView.getNavigateBubbleView().getVisibility() == View.VISIBLE && hitRect.contains((int) event.getX(), (int) event.getY())) {
                                // Passes true when the navigate view's state equals 2, and false
                                // otherwise.
                                bubbleListener.onVisibilityChanged2(bubbleView.getNavigateBubbleView().state == 2);
                            }
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * A level of 0 fires onCaptureLevelReset at once on the calling thread, while the button state
     * changes later on the main thread. Level 0 with setState gives state 5, a positive level with
     * setState gives 6, and a positive level without it gives 7. Level 0 without setState, a
     * negative level, or a null bubble leaves the buttons unchanged.
     */
    public void setPreciseCaptureLevel(int level, boolean setState) {

        if (captureListener != null && level == 0) {
            captureListener.onCaptureLevelReset();
        }
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (bubbleView != null) {
                    if (level == 0 && setState) {
                        bubbleView.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(5);
                    } else if (level > 0 && setState) {
                        bubbleView.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(6);
                    } else if (level > 0 && !setState) {
                        bubbleView.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(7);
                    }
                }
            }
        });
    }

    public void setPreciseCaptureListener2(PreciseCaptureListener listener) {
        captureListener = listener;
        // The listener only reaches the buttons now if the bubble already exists. Otherwise it is
        // stored and applied when the bubble is built.
        if (bubbleView != null && bubbleView.getPreciseCaptureButtonsLayout() != null) {
            bubbleView.getPreciseCaptureButtonsLayout().setPreciseCaptureListener(listener);
        }
    }

    /**
     * Acts only on the configuration-changed key it registered for. A null key throws in equals
     * and is logged by the outer catch. The view work is posted to the main looper because it
     * moves views.
     */
    @Override
    public void onBroadcastEvent2(String key, Bundle data) {
        SynoTorLog.debug("onBroadcastEvent() called with key: %s", key);
        try {
            if (key.equals("synotor.sdk.BUS_KEY_CONFIGURATION_CHANGED")) {
                android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            if (bubbleView != null) {
                                // reset drag offset
                                bubbleView.setTranslationX(0);
                                bubbleView.setTranslationY(0);
                            }
                            // Recentering runs after the offsets are cleared, so it checks the
                            // bubble at its laid-out position in the new configuration.
                            keepBubbleOnScreen(OverlayController.this);
                            // Only a visible tracker is laid out again; a hidden one keeps its old
                            // margins until its next layout.
                            if (OverlayController.this.progressTracker != null && OverlayController.this.progressTracker.getVisibility() == View.VISIBLE) {
                                progressTracker.setTranslationY(0);
                                progressTracker.setTranslationX(0);
                                layoutProgressTracker();
                            }
                        } catch (Exception e) {
                            SynoTorLog.error("failed to handleWithPowerModeLayout " + e.getMessage());
                        }
                    }
                });
            }

        } catch (Exception e) {
            SynoTorLog.error("Failed to handle with broadcast event " + e.getMessage());
        }
    }

    /**
     * Adds the five overlay views to the current activity's decor. When AppInspector has no
     * current activity nothing is added, but the callback and recentering below still run.
     */
    public void refreshViews() {
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppInspector tracker = AppInspector.getInstance();
                Activity currentActivity = tracker.findCurrentActivity();
                if (currentActivity != null) {

                    WindowViewUtils.addViewToDecor(currentActivity, resultView, true);

                    WindowViewUtils.addViewToDecor(currentActivity, stepLabel, false);

                    WindowViewUtils.addViewToDecor(currentActivity, highlightView, false);

                    WindowViewUtils.addViewToDecor(currentActivity, wrapperLayout, true);

                    WindowViewUtils.addViewToDecor(currentActivity, progressTracker, false);
                }

                if (overlayCallback != null) {
                    overlayCallback = overlayCallback;

                    android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                    // ViewAttachNotifier is posted rather than run inline, so it runs in a later
                    // main-thread message, after this one has added the views.
                    handler.post(new ViewAttachNotifier(OverlayController.this));
                }

                // Centering uses the bubble's measured size, so it is skipped until the first
                // layout gives a nonzero width and height.
                if (bubbleView != null && bubbleView.getWidth() > 0 && bubbleView.getHeight() > 0) {
                    keepBubbleOnScreen(OverlayController.this);
                }
            }
        });
    }

    /**
     * Returns null until the constructor's posted message has built resultView.
     */
    public ElementCaptureWalker getResult2() {
        if (resultView != null) {
            return resultView.getResult();
        }
        return null;
    }

    /**
     * Gives the tracker parent-sized layout params whose top and bottom margins leave a thin band.
     * When pinned, the top margin is the status bar height and the band is 27dp tall. With a
     * 2000-pixel screen, a 60-pixel status bar, and dpToPx giving 60 for 20dp and 21 for 7dp, top
     * is 60 and bottom is 1859, leaving 81 of the 2000 pixels. Exceptions are logged and leave the
     * old params in place.
     */
    public final void layoutProgressTracker() {
        try {
            FrameLayout.LayoutParams trackerLayoutParams = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            int bottomMargin;
            if (trackerAtTop) {
                Application application = ApplicationHolder.getApplication();
                // Without an application both margins stay 0, and the tracker fills its parent.
                if (application != null) {
                    int translationYValue = 0;
                    if (progressTracker != null) {
                        translationYValue = (int) progressTracker.getTranslationY();
                    }

                    // The current translationY is subtracted from the top margin and added to the
                    // bottom margin. This keeps the band's height fixed, so once translated on
                    // screen it lands where an untranslated band would.
                    trackerLayoutParams.topMargin = WindowViewUtils.getStatusBarHeight(application) - translationYValue;

                    bottomMargin = WindowViewUtils.getScreenRealSize().y - WindowViewUtils.dpToPx(20);
                    bottomMargin = bottomMargin - WindowViewUtils.getStatusBarHeight(application) - WindowViewUtils.dpToPx(7) + translationYValue;
                    trackerLayoutParams.bottomMargin = bottomMargin;
                }

            } else {

                int originalX = 0;
                int yCoord = 0;
                if (bubbleView != null) {
                    // originalX holds the bubble's Y and yCoord its height, so the 20dp band
                    // starts 15dp below the bubble's bottom edge. With the bubble at Y 400 and
                    // height 200, 45 pixels for 15dp and 60 for 20dp on a 2000-pixel screen, top
                    // is 645 and bottom is 1295, leaving 60 pixels.
                    originalX = (int) bubbleView.getY();
                    yCoord = bubbleView.getHeight();
                }
                trackerLayoutParams.topMargin = originalX + yCoord + WindowViewUtils.dpToPx(15);

                bottomMargin = WindowViewUtils.getScreenRealSize().y - WindowViewUtils.dpToPx(20);
                bottomMargin = (bottomMargin - originalX) - yCoord - WindowViewUtils.dpToPx(15);

                trackerLayoutParams.bottomMargin = bottomMargin;
            }

            if (progressTracker != null) {
                progressTracker.setLayoutParams(trackerLayoutParams);
            }

        } catch (Exception e) {
            SynoTorLog.error("handleWithProgressTrackerLayout failed " + e.getMessage());
        }

    }

}
