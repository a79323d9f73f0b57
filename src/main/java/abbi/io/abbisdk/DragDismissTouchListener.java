/*
 * Turns a bubble view into a drag target. On touch down it records the raw touch point and the
 * start positions of the view and of an optional FrameLayout sibling. On a move beyond 50 px it
 * shifts both by the touch delta. For the "drag" dismiss action it also raises a close circle from
 * the bottom of the screen and vibrates once when the finger enters it. On release it fires a
 * close CTA if the finger is over the circle, removes the circle, and then snaps back or keeps
 * position according to the docking mode, saving offsets as screen percentages on the promotion;
 * cancel clears the drag state.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles touch events to turn bubble views into draggable targetView (moving bubble around within
 * the same screen area, slide bubble left/right, dismiss bubble by dragging it onto a close circle).
 */
public class DragDismissTouchListener implements View.OnTouchListener {
    /**
     * Position of targetView at ACTION_DOWN, truncated to int; each move places the view at this
     * value plus the raw touch delta.
     */
    public int viewStartX;
    public int viewStartY;
    /**
     * Matching start position of frameContainer, updated only when a container was found at touch
     * down.
     */
    public int containerStartX;
    public int containerStartY;
    /**
     * Raw screen coordinates of the ACTION_DOWN event, the origin for every drag delta and for the
     * 50 px threshold.
     */
    public float downRawX;
    public float downRawY;
    /**
     * Docking mode taken from the promotion: "horizontal", "vertical", "both" or "none"; null or
     * any other value leaves the view where it was dropped and stores no offsets.
     */
    public String swipeDirection;
    /**
     * Only the value "drag" enables the close circle and the dismiss-on-drop behaviour.
     */
    public String actionType;
    /**
     * First child of targetView's parent when that child is a FrameLayout; it is moved and
     * animated in step with targetView.
     */
    public View frameContainer;

    public View targetView;
    /**
     * Created on the first qualifying move of a "drag" gesture and set back to null when the
     * release or cancel removes it.
     */
    public ImageView closeCircle;
    /**
     * Set once a move passes the threshold; ACTION_UP reads and clears it in one step to tell a
     * drag from a tap.
     */
    public AtomicBoolean moved = new AtomicBoolean(false);
    /**
     * Held weakly so this listener does not keep the CTA handler alive; it is checked for null
     * before every call.
     */
    public WeakReference<ActionHandler.CtaListener> listenerRef;
    public WMPromotionObject promotion;
    /**
     * Allows one vibration per entry into the close circle and becomes true again as soon as the
     * finger leaves it.
     */
    public boolean canVibrate = true;
    public Context context;

    /**
     * Casts promotion to DraggableBubbleModel to read docking and dismissAction, so a promotion of
     * any other type throws ClassCastException here.
     */
    public DragDismissTouchListener(Context context, WMPromotionObject promotion, View targetView, ActionHandler.CtaListener listener) {
        this.promotion = promotion;
        this.targetView = targetView;
        this.listenerRef = new WeakReference<>(listener);
        this.context = context;
        swipeDirection = ((DraggableBubbleModel) promotion).docking;
        actionType = ((DraggableBubbleModel) promotion).dismissAction;
    }

    /**
     * Define the bubble view as draggable targetView
     */
    @SuppressLint("MissingPermission")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Looked up before the switch so that both touch down and move see the sibling container;
        // when no FrameLayout is found, the field keeps its previous value.
        if ((targetView.getParent() != null) && (((ViewGroup) targetView.getParent()).getChildAt(0) instanceof FrameLayout)) {
            frameContainer = ((ViewGroup) targetView.getParent()).getChildAt(0);
        }
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Save location of touch
                downRawX = motionEvent.getRawX();
                downRawY = motionEvent.getRawY();

                viewStartX = (int) targetView.getX();
                viewStartY = (int) targetView.getY();
                if (frameContainer != null) {
                    containerStartX = (int) frameContainer.getX();
                    containerStartY = (int) frameContainer.getY();
                }
                // Returning false leaves the event unconsumed, so the view's own touch and click
                // handling still runs for taps.
                return false;

            case MotionEvent.ACTION_MOVE:
                try {
                    // Notify view is being dragged
                    if ((Math.abs(motionEvent.getRawX() - downRawX) > 50) || (Math.abs(motionEvent.getRawY() - downRawY) > 50)) {
                        moved.set(true);
                        // we were dragged
                        targetView.setX((int) (viewStartX + (motionEvent.getRawX() - downRawX)));
                        targetView.setY((int) (viewStartY + (motionEvent.getRawY() - downRawY)));
                        if (frameContainer != null) {
                            frameContainer.setX((int) (containerStartX + (motionEvent.getRawX() - downRawX)));
                            frameContainer.setY((int) (containerStartY + (motionEvent.getRawY() - downRawY)));
                        }
                        // Builds the circle at most once per gesture, because closeCircle stays
                        // non-null until release or cancel.
                        if (closeCircle == null && actionType != null && actionType.equals("drag")) {
                            ImageView xToClose = createCloseCircle();
                            if (xToClose != null) {
                                closeCircle = xToClose;
                                // The circle is 70 dp square. Its x is half the screen width minus
                                // 35 dp, which centres it. Its y starts at the bottom edge of the
                                // screen and then animates up by 105 dp over 500 ms.
                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(WindowViewUtils.dpToPx(70), WindowViewUtils.dpToPx(70));
                                closeCircle.setX((WindowViewUtils.getScreenSize().x / 2f) - WindowViewUtils.dpToPx(35));
                                closeCircle.setY(WindowViewUtils.getScreenSize().y);
                                if (targetView.getParent() != null) {
                                    // The parent is cast to RelativeLayout; any other parent type
                                    // throws, and the outer catch logs the exception.
                                    RelativeLayout parent = ((RelativeLayout) targetView.getParent());
                                    parent.addView(closeCircle, lp);
                                    parent.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                                }
                                closeCircle.animate().y(closeCircle.getY() - WindowViewUtils.dpToPx(105)).setDuration(500).start();
                            }
                        }
                        // Uses raw screen coordinates, which is why isInsideView compares against
                        // the circle's on-screen bounds.
                        boolean temp = closeCircle != null && isInsideView(closeCircle, (int) motionEvent.getRawX(), (int) motionEvent.getRawY());
                        if (temp) {
                            if (canVibrate) {
                                try {
                                    // Vibration is attempted only when the VIBRATE permission is
                                    // granted; createOneShot is used on API 26 and above, and the
                                    // plain duration call below that.
                                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                                        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                        if (v != null) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                v.vibrate(VibrationEffect.createOneShot(350, VibrationEffect.DEFAULT_AMPLITUDE));
                                            } else {
                                                v.vibrate(350);
                                            }
                                        }
                                    }
                                    // Cleared even when permission is missing or there is no
                                    // vibrator, so the check does not repeat on every move inside
                                    // the circle.
                                    canVibrate = false;
                                } catch (Exception e) {
                                    SynoTorLog.error("can't handle with vibrate " + e.getMessage());
                                }
                            }
                        } else {
                            canVibrate = true;
                        }
                    }
                } catch (Exception e) {
                    SynoTorLog.error("Cant handle Action Move " + e.getMessage());
                }
                return false;

            case MotionEvent.ACTION_UP:
                try {
                    // Did we just stop dragging?
                    if (moved.getAndSet(false)) {
                        if (actionType != null && actionType.equals("drag")) {
                            if (closeCircle != null) {
                                boolean inCircle = isInsideView(closeCircle, (int) motionEvent.getRawX(), (int) motionEvent.getRawY());
                                if (inCircle) {
                                    SynoTorLog.debug("I'm in the x circle - dismiss campaign");
                                    // Sends the close CTA with index -1 and the promotion id, but
                                    // only if the listener has not been collected.
                                    if (listenerRef != null && listenerRef.get() != null) {
                                        listenerRef.get().onCtaTriggered(-1, "abbi://close", promotion.mPromotionId);
                                    }
                                }
                                // The circle is removed on every drag release, whether or not the
                                // bubble was dismissed.
                                if (targetView.getParent() != null) {
                                    ((RelativeLayout) targetView.getParent()).removeView(closeCircle);
                                    closeCircle = null;
                                }
                            }
                        }
                        if (swipeDirection != null) {
                            // "horizontal" keeps the dropped y and animates x back to its start.
                            // The offsets are taken from the start x and from getY, which has just
                            // been set to the drop y.
                            switch (swipeDirection) {
                                case "horizontal":
                                    targetView.setY((int) (viewStartY + (motionEvent.getRawY() - downRawY)));
                                    targetView.animate().x(viewStartX).setDuration(500).start();
                                    if (frameContainer != null) {
                                        frameContainer.setY((int) (containerStartY + (motionEvent.getRawY() - downRawY)));
                                        frameContainer.animate().x(containerStartX).setDuration(500).start();
                                    }
                                    ((DraggableBubbleModel) promotion).offsetX = ViewHelper3.pxToPercent(viewStartX, "x");
                                    ((DraggableBubbleModel) promotion).offsetY = ViewHelper3.pxToPercent(targetView.getY(), "y");
                                    break;
                                // "vertical" mirrors the horizontal case: it keeps the dropped x,
                                // animates y back to its start, and stores the offsets from the
                                // drop x and the start y.
                                case "vertical":
                                    targetView.setX((int) (viewStartX + (motionEvent.getRawX() - downRawX)));
                                    targetView.animate().y(viewStartY).setDuration(500).start();
                                    if (frameContainer != null) {
                                        frameContainer.setX((int) (containerStartX + (motionEvent.getRawX() - downRawX)));
                                        frameContainer.animate().y(containerStartY).setDuration(500).start();
                                    }
                                    ((DraggableBubbleModel) promotion).offsetX = ViewHelper3.pxToPercent(targetView.getX(), "x");
                                    ((DraggableBubbleModel) promotion).offsetY = ViewHelper3.pxToPercent(viewStartY, "y");
                                    break;
                                // "both" animates the view back to its start on both axes and
                                // leaves the stored offsets unchanged.
                                case "both":
                                    targetView.animate().x(viewStartX).setDuration(500).start();
                                    targetView.animate().y(viewStartY).setDuration(500).start();
                                    if (frameContainer != null) {
                                        frameContainer.animate().x(containerStartX).setDuration(500).start();
                                        frameContainer.animate().y(containerStartY).setDuration(500).start();
                                    }
                                    break;
                                // "none" leaves the bubble where it was dropped and stores that
                                // position as percentage offsets.
                                case "none":
                                    ((DraggableBubbleModel) promotion).offsetX = ViewHelper3.pxToPercent(targetView.getX(), "x");
                                    ((DraggableBubbleModel) promotion).offsetY = ViewHelper3.pxToPercent(targetView.getY(), "y");
                                    break;
                            }
                        }
                        // Consuming the release after a drag stops it from also counting as a
                        // click.
                        return true;
                    }
                } catch (Exception e) {
                    SynoTorLog.error("Can't handle Action Up" + e.getMessage());
                }
                return false;

            // Clears the drag flag and detaches any visible circle, so the next gesture starts
            // fresh.
            case MotionEvent.ACTION_CANCEL:
                moved.set(false);
                if (closeCircle != null) {
                    if (closeCircle.getParent() instanceof ViewGroup) {
                        ((ViewGroup) closeCircle.getParent()).removeView(closeCircle);
                    }
                    closeCircle = null;
                }
                return false;

            default:
                return false;
        }
    }

    /**
     * Prefers the application context and falls back to the current activity, returning null if
     * neither is available. The result is a 40% opaque light-gray oval with a red stroke. Its icon
     * is loaded asynchronously through ImageCache and tinted red by the color filter.
     */
    public static ImageView createCloseCircle() {
        try {
            Application application = ApplicationHolder.getApplication();
            Context context = application != null ? application.getApplicationContext() : AppInspector.getInstance().findCurrentActivity();
            if (context == null) return null;
            ImageView ivCancelCircle = new ImageView(context);
            GradientDrawable backGroundCircle = new GradientDrawable();
            backGroundCircle.setColor(Color.LTGRAY);
            backGroundCircle.setShape(GradientDrawable.OVAL);
            backGroundCircle.setStroke(5, Color.RED);
            ivCancelCircle.setAlpha(0.4f);
            WindowViewUtils.setViewBackground(ivCancelCircle, backGroundCircle);
            ivCancelCircle.setColorFilter(Color.RED);
            ImageTarget urlTarget = new ImageTarget<ImageView>(ivCancelCircle) {
                @Override
                public void onBitmapLoaded(Bitmap loadedBitmap) {
                    // The target may already be gone by the time the image loads, so the bitmap is
                    // set only when it is still present.
                    ImageView closeCircle = getTarget();
                    if (closeCircle != null) {
                        closeCircle.setImageBitmap(loadedBitmap);
                    }
                }
            };
            ImageCache cache = ImageCache.getInstance();
            cache.loadImage(BubbleAssetKeys.cancelWhitePath, urlTarget);
            return ivCancelCircle;
        } catch (Exception e) {
            SynoTorLog.error("Failed creating close circle. message: %s. ", e.getMessage());
            return null;
        }
    }

    /*
    Checks whether the drop was within ImageView bounds
     */
    public final boolean isInsideView(View view, int x, int y) {
        // getDrawingRect gives local bounds, which are shifted by the view's screen position.
        // Example: a 70×70 view at screen (100,500) gives the rect (100,500)-(170,570);
        // Rect.contains accepts (150,520) but rejects (170,520), because the right and bottom
        // edges are excluded.
        Rect r = new Rect();
        int[] l = new int[2];
        view.getDrawingRect(r);
        view.getLocationOnScreen(l);
        r.offset(l[0], l[1]);
        return r.contains(x, y);
    }
}
