/*
 * Finds a captured element on the current screen and draws a spotlight overlay around it, retrying
 * for a few seconds until the element appears. Each constructor resolves the element and calls
 * startPolling, which runs a main-thread task 500 ms later. That task looks the element up either
 * through the bridge, answered by ElementFetchCallback, or directly in the activity's views
 * through highlightElement. A hit stops polling, calls showOverlay and posts a bubble state
 * update; each miss calls onPollTick, which reposts the task or, once retriesLeft reaches zero,
 * posts the failure state. onClose offers a menu whose choices OptionsClickListener carries out on
 * this object's fields.
 */
package abbi.io.abbisdk;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ElementOverlay extends BaseController {
    public ViewGroup parentView;
    public RelativeLayout overlay3;
    public Handler handler;
    public Runnable pollTask;
    /**
     * Set to 6 by startPolling and decremented per miss, so a lookup gets six attempts 500 ms
     * apart, about three seconds in all, before giving up.
     */
    public int retriesLeft;
    public ElementInfo element;
    /**
     * element is the captured element's config; elementInfo is the repository entry it came from,
     * and stays null when the element was passed in directly.
     */
    public ModelHolder elementInfo;

    public ElementOverlay(SdkContext host, String pid) {
        super(host);
        
        // If no campaign has this id, element stays null and polling never starts.
        elementInfo = PromotionRepository.getInstance().findCampaignById(pid);
        if (elementInfo != null) {
            element = elementInfo.config;
            
            if (overlay3 == null || overlay3.getParent() == null) {
                startPolling();
            }
        }
    }
    
    public ElementOverlay(SdkContext host, ElementInfo el) {
        super(host);
        element = el;
        
        if (overlay3 == null || overlay3.getParent() == null) {
            startPolling();
        }
    }

    @Override
    public void register() {
        super.register();
        
        // Without a presenter nothing is hooked up; otherwise this becomes the overlay's bubble
        // listener and gets the same (true, false) state that Refresh Element sets.
        if (this.getPresenter() != null) {
            host.getOverlay().bubbleListener = this;
            updateState(new AlertBubbleState(true, false));
        }
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    public void updateState(BubbleStateHandler state) {
        setCurrentStep(state);
    }

    @Override
    public void onClose() {
        try {
            Activity activity = AppInspector.getInstance().findCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConstants.dialogAlertTheme);
            
            // Re-Capture is offered only when the session can edit content, so positions shift.
            // OptionsClickListener gets this same list and maps the tapped index back to its
            // label; for example, index 1 is Refresh Element when Re-Capture is left out.
            List<String> optionsList = new ArrayList<>();
            optionsList.add("Back to Items List");
            if (((SessionInfo) host.sessionInfo).canEditContent()) {
                optionsList.add("Re-Capture");
            }
            optionsList.add("Refresh Element");
            optionsList.add("Stop Element View");
            
            String[] options = optionsList.toArray(new String[0]);
            
            OptionsClickListener listener = new OptionsClickListener(this, optionsList);
            builder.setItems(options, listener);
            
            CancelClickListener cancelListener = new CancelClickListener();
            builder.setNegativeButton("Cancel", cancelListener);
            
            String title = "Element";
            // An element with no config gives an empty message.
            String message = element != null ? element.name : "";
            int color = Color.BLACK;
            
            showStyledDialog(builder, title, message, color);
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    /**
     * Synchronous lookup used for elements without an asynchronous capture task.
     */
    public static void highlightElement(ElementOverlay currentOverlay) {
        try {
            if (currentOverlay.element != null) {
                Activity activity = AppInspector.getInstance().findCurrentActivity();
                WeakReference<Activity> currentActivity = new WeakReference<>(activity);
                
                ViewElementRef find = PromotionLoaderUtil.findElement(currentActivity, currentOverlay.element, false, true);
                
                // Only a ready reference with a view counts as found; anything else goes to
                // onPollTick as a miss.
                if (find != null && find.getView() != null && find.ready) {
                    View ref = find.getView();
                    RectF frame = null;
                    
                    try {
                        frame = new RectF();
                        int[] location = new int[2];
                        ref.getLocationInWindow(location);
                        
                        // Frame in window coordinates: a view at (40, 100) that is 200 by 50 gives
                        // left 40, top 100, right 240, bottom 150.
                        frame.set(location[0], location[1], location[0] + ref.getWidth(), location[1] + ref.getHeight());
                        
                        currentOverlay.showOverlay(frame, ref);
                    } catch (Exception ignore) {}
                    
                    // The bubble update and stopPolling still run even if measuring or drawing
                    // above threw.
                    Handler handler = new Handler(Looper.getMainLooper());
                    Runnable alertBubbleRunnable = new OverlayUpdateRunnable(currentOverlay);
                    handler.post(alertBubbleRunnable);
                    
                    currentOverlay.stopPolling();
                    return;
                }
            }
            
            currentOverlay.onPollTick();
        } catch (Exception e) {
            SynoTorLog.error(e.toString());
            // An exception stops polling without posting the failure state that onPollTick would.
            currentOverlay.stopPolling();
        }
    }

    /**
     * Builds a fresh full-size container holding a SpotlightView cut around the frame and queues
     * it onto the activity's decor root; returns early when there is no current activity or root
     * view.
     */
    public final void showOverlay(RectF f, View ref) {
        try {
            Rect frame = null;
            Activity currentActivity = AppInspector.getInstance().findCurrentActivity();
            
            if (currentActivity == null) {
                return;
            }
            
            parentView = (ViewGroup) WindowViewUtils.getDecorRootView(currentActivity);
            if (parentView == null) {
                return;
            }
            
            overlay3 = new RelativeLayout(currentActivity);
            overlay3.setTag("SYNOTOR_VIEW");
            
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            overlay3.setLayoutParams(layoutParams);
            
            ViewGroup.LayoutParams spotLightParams;
            int vWidth = parentView.getWidth();
            int vHeight = parentView.getHeight();
            
            boolean viewableOverlay = WindowViewUtils.hasOverlay();
            
            // Shifts the window frame into the coordinates of the root below the decor view and
            // uses that root's size: with the root at (0, 24), a top of 100 becomes 76. This
            // changes the caller's RectF in place.
            if (viewableOverlay && ref != null) {
                // Make the frame relative to the root view below the decor view
                View frameParent = WindowViewUtils.getRootBelowDecor(ref);
                
                int[] location = new int[2];
                frameParent.getLocationInWindow(location);
                
                f.left = f.left - location[0];
                f.right = f.right - location[0];
                f.top = f.top - location[1];
                f.bottom = f.bottom - location[1];
                
                vWidth = frameParent.getWidth();
                vHeight = frameParent.getHeight();
                
                frame = new Rect();
                f.round(frame);
            }
            
            // Otherwise the frame stays in window coordinates and is sized against the decor root.
            if (frame == null) {
                frame = new Rect();
                f.round(frame);
            }
            
            SpotlightView spotlight = new SpotlightView(currentActivity, frame, vWidth, vHeight, null, true);
            
            // Sized explicitly to the same width and height the spotlight was built with.
            if (viewableOverlay) {
                spotLightParams = new RelativeLayout.LayoutParams(vWidth, vHeight);
                spotlight.setLayoutParams(spotLightParams);
            }
            
            overlay3.addView(spotlight);
            overlay3.setClickable(true);
            
            // overlayPending keeps a second add from being queued before the first one runs. The
            // queued task reads overlay3 and parentView only when it runs, so it adds whichever
            // overlay the latest call built.
            if (overlay3.getParent() == null && !overlayPending) {
                overlayPending = true;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (parentView != null) {
                            parentView.addView(overlay3);
                            // Fades the cover in from 0 to the spotlight's own alpha over 500 ms.
                            ValueAnimator alpha = ObjectAnimator.ofFloat(0, spotlight.backCoverAlpha);
                            alpha.setDuration(500);
                            alpha.addUpdateListener(new SpotlightAnimatorListener(spotlight));
                            alpha.start();
                            overlayPending = false;
                            
                            if (viewableOverlay) {
                                host.getOverlay().refreshViews();
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * True from queueing the add until the main-thread task performs it.
     */
    public boolean overlayPending = false;

    /**
     * Builds an alert titled with the message and an OK button that just dismisses it, then shows
     * it on the main thread through ShowDialogRunnable.
     */
    public static void showErrorDialog(ElementOverlay currentOverlay, String message) {
        AlertDialog.Builder builder;
        
        Activity activity = AppInspector.getInstance().findCurrentActivity();
        builder = new AlertDialog.Builder(activity, ThemeConstants.dialogAlertTheme);
        builder.setTitle(message);
        DismissClickListener listener = new DismissClickListener();
        builder.setNegativeButton("OK", listener);
        new Handler(Looper.getMainLooper()).post(new ShowDialogRunnable(currentOverlay, builder));
    }

    /**
     * Resets the retry budget and replaces the handler and task; the first attempt runs after 500
     * ms.
     */
    public final synchronized void startPolling() {
        handler = new Handler(Looper.getMainLooper());
        retriesLeft = 6;
        
        pollTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Elements whose capture task is asynchronous are looked up through the
                    // bridge, with the answer arriving later in ElementFetchCallback; all others
                    // go through highlightElement right away.
                    if (element != null && element.captureTask != null && element.captureTask.isAsync()) {
                        if (element == null) {
                            onPollTick();
                        } else {
                            PromotionLoaderUtil.findElementViaBridge(element, false, new ElementFetchCallback(ElementOverlay.this));
                        }
                    } else {
                        highlightElement(ElementOverlay.this);
                    }
                } catch (Exception e) {
                    // A thrown exception is logged and reposts nothing, so polling ends there.
                    SynoTorLog.error(e.toString());
                }
            }
        };
        
        handler.postDelayed(pollTask, 500);
    }

    /**
     * Removes any queued attempt and clears pollTask; a repeated call returns at once.
     */
    public final void stopPolling() {
        if (pollTask == null) {
            return;
        }
        
        if (handler != null) {
            handler.removeCallbacks(pollTask);
        }
        
        pollTask = null;
    }

    public final void onPollTick() {
        // Six misses after startPolling bring the count from 6 to 0, which posts the (false, true)
        // state and stops; until then the same task is reposted 500 ms later.
        --retriesLeft;
        
        if (retriesLeft == 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable alertBubbleRunnable = new Runnable() {
                @Override
                public void run() {
                    updateState(new AlertBubbleState(false, true));
                }
            };
            handler.post(alertBubbleRunnable);
            
            stopPolling();
        } else if (handler != null) {
            handler.postDelayed(pollTask, 500);
        }
    }

}
