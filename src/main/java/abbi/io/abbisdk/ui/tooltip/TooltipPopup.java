/*
 * Builds a tooltip view once from its builder's settings. When shown, it adds itself to a host
 * ViewGroup, positions itself beside an anchor rectangle and points the background's arrow at the
 * anchor. The constructor assembles a body (the text or custom view plus an optional close
 * button), inset on every side by the arrow size. show() attaches the view invisibly, and place()
 * then runs after layout, on every global layout, and again whenever the anchor is moved or
 * replaced. Closing goes through the builder's listener when one is set and otherwise straight to
 * hide(). release() cancels the timeout and drops the listener and host, after which place() does
 * nothing.
 */
package abbi.io.abbisdk.ui.tooltip;

import abbi.io.abbisdk.SynoTorLog;
import abbi.io.abbisdk.TooltipAnimations;
import abbi.io.abbisdk.TransitionConfig;
import abbi.io.abbisdk.WindowViewUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

/**
 * Tooltip view placed inside its host (the walkthrough overlay) next to an anchor, with an arrow
 * pointing at it. Built once from a Tooltip.TooltipBuilder.
 */
@SuppressLint("ViewConstructor")
public class TooltipPopup extends FrameLayout implements TooltipHandle, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * All settings are read from the builder after construction; release() clears its listener.
     */
    public final Tooltip.TooltipBuilder builder;
    public final FrameLayout body;
    public final TooltipBackgroundDrawable backgroundDrawable;
    public final int arrowSize;
    public final int gap;
    /** Anchor in window coordinates. */
    public Rect anchorRect;
    public ViewGroup host;
    public Handler handler = new Handler(Looper.getMainLooper());
    public Runnable timeoutTask;
    /**
     * Set on the first hide() and never cleared, so repeated close taps, or a timeout racing the
     * close button, start only one exit.
     */
    public boolean hiding;

    public TooltipPopup(Context context, Tooltip.TooltipBuilder builder) {
        super(context);
        this.builder = builder;
        // Flags the builder as having been used to build a popup.
        builder.built = true;
        // The arrow takes 8 dp only when the builder asks for one and the direction is not CENTER.
        // At zero, no arrow is drawn and the body gets no margin.
        arrowSize = builder.showArrow && builder.direction != Tooltip.ArrowDirection.CENTER
                ? WindowViewUtils.dpToPx(8) : 0;
        gap = WindowViewUtils.dpToPx(2);
        setClipChildren(false);
        setClipToPadding(false);

        // The shadow and arrow are drawn by the background drawable around the inset body.
        if (builder.shadow != null) {
            backgroundDrawable = new TooltipBackgroundDrawable(builder);
            // Insetting the drawable by the arrow size leaves a band around the body where the
            // arrow is painted.
            backgroundDrawable.inset = arrowSize;
            backgroundDrawable.arrowSize = arrowSize;
            backgroundDrawable.arrow = arrowSize > 0 ? builder.direction : null;
            WindowViewUtils.setViewBackground(this, backgroundDrawable);
        } else {
            backgroundDrawable = null;
        }

        body = new FrameLayout(context);
        body.setBackground(createBodyBackground());
        int pad = WindowViewUtils.dpToPx(builder.padding);
        body.setPadding(pad, pad, pad, pad);

        View content = builder.text;
        if (content == null) {
            TextView label = new TextView(context);
            label.setText(builder.title);
            label.setTextColor(builder.textColor);
            if (builder.typeface != null) label.setTypeface(builder.typeface);
            content = label;
        }
        // A view can have only one parent, and addView throws if the supplied content view is
        // still attached elsewhere, so it is detached first.
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        // With a fixed tooltip width or height, the content fills the body along that axis;
        // otherwise it wraps its content.
        body.addView(content, new FrameLayout.LayoutParams(
                builder.width > 0 ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT,
                builder.height > 0 ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT));

        if (builder.hasCloseButton) {
            ImageView close = new ImageView(context);
            close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            close.setColorFilter(builder.textColor);
            int size = WindowViewUtils.dpToPx(24);
            body.addView(close, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
            close.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener, when set, decides how to close; without one, the popup just
                    // hides itself.
                    if (TooltipPopup.this.builder.listener != null) {
                        TooltipPopup.this.builder.listener.onCloseRequested();
                    } else {
                        hide();
                    }
                }
            });
        }

        FrameLayout.LayoutParams bodyParams = new FrameLayout.LayoutParams(
                builder.width > 0 ? builder.width : LayoutParams.WRAP_CONTENT,
                builder.height > 0 ? builder.height : LayoutParams.WRAP_CONTENT);
        // Equal margins on all four sides make room for the arrow whichever way it points,
        // matching the background inset.
        bodyParams.setMargins(arrowSize, arrowSize, arrowSize, arrowSize);
        addView(body, bodyParams);

        // A tap on the body is taken by the tooltip; outside it the host decides.
        body.setClickable(true);
        if (builder.navigationMenu) {
            // Navigation drawers sit above the content, so the tooltip is raised above them.
            ViewCompat.setElevation(this, 200f);
        }
    }

    public GradientDrawable createBodyBackground() {
        int color = builder.backgroundColor;
        // A scale in (0, 1] is applied as the colour's alpha, so 0.5 halves the opacity; any other
        // value leaves the colour as it is. Gradient colours, when present, replace the solid
        // colour entirely.
        if (builder.scale > 0 && builder.scale <= 1) {
            color = WindowViewUtils.withAlpha(color, (float) builder.scale);
        }
        GradientDrawable drawable;
        int[] colors = builder.gradient != null ? builder.gradient.colors() : null;
        if (colors != null) {
            drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            if ("radial".equals(builder.gradient.type)) {
                drawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            }
        } else {
            drawable = new GradientDrawable();
            drawable.setColor(color);
        }
        drawable.setCornerRadius(builder.cornerRadius);
        return drawable;
    }

    @Override
    public void show(View hostView, TransitionConfig transition) {
        // Does nothing unless the host is a ViewGroup and the popup is not already attached, so a
        // second show() is ignored.
        if (!(hostView instanceof ViewGroup) || getParent() != null) return;
        host = (ViewGroup) hostView;
        anchorRect = currentAnchorRect();
        // Kept invisible while the host measures it, because place() needs the measured width and
        // height before it can put the tooltip in the right spot.
        setVisibility(View.INVISIBLE);
        host.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Placed once measured; then shown with the transition.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
        final TransitionConfig config = transition;
        // Posting defers placement until after the layout pass that follows addView, when
        // getWidth() and getHeight() are set.
        post(new Runnable() {
            @Override
            public void run() {
                place();
                setVisibility(View.VISIBLE);
                if (builder.animated) {
                    ObjectAnimator animator = TooltipAnimations.createTooltipAnimator(TooltipPopup.this, config, true);
                    if (animator != null) {
                        animator.start();
                    } else {
                        // A transition type without an animator fades in over the builder's time.
                        setAlpha(0f);
                        animate().alpha(1f).setDuration(builder.animationDuration).start();
                    }
                }
            }
        });
        if (builder.duration > 0) {
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    if (builder.listener != null) builder.listener.onCloseRequested();
                    else hide();
                }
            };
            // The builder's duration is in seconds, so 5 becomes a 5000 ms delay. The timeout
            // closes the tooltip the same way the close button does.
            handler.postDelayed(timeoutTask, builder.duration * 1000L);
        }
    }

    @Override
    public void onGlobalLayout() {
        // Re-placing on each layout keeps the tooltip beside the anchor when its own size or the
        // host changes. removeSelf() detaches this listener.
        place();
    }

    /** The anchor's rectangle in window coordinates: from the anchor view when there is one. */
    public Rect currentAnchorRect() {
        View anchor = builder.anchorView;
        // An anchor view counts only once it is laid out (non-zero width); otherwise the builder's
        // fixed rectangle is copied. With neither, the result is null and place() centres the
        // tooltip.
        if (anchor != null && anchor.getWidth() > 0) {
            int[] location = new int[2];
            anchor.getLocationInWindow(location);
            return new Rect(location[0], location[1], location[0] + anchor.getWidth(),
                    location[1] + anchor.getHeight());
        }
        return builder.anchorRect != null ? new Rect(builder.anchorRect) : null;
    }

    /** Positions the tooltip next to the anchor, kept inside the host, and points the arrow. */
    public void place() {
        // Without a host, or before measurement, there is nothing to place. release() nulls the
        // host, which turns any later call into a no-op.
        if (host == null || getWidth() == 0 || getHeight() == 0) return;
        int width = getWidth();
        int height = getHeight();
        int[] hostLocation = new int[2];
        host.getLocationInWindow(hostLocation);
        // A positive builder.offset caps the width the tooltip is centred and clamped within.
        int maxWidth = builder.offset > 0 ? Math.min(builder.offset, host.getWidth()) : host.getWidth();
        int maxHeight = host.getHeight();

        Tooltip.ArrowDirection direction = builder.direction;
        float x;
        float y;
        Rect anchor = anchorRect != null ? new Rect(anchorRect) : null;
        if (anchor == null || direction == Tooltip.ArrowDirection.CENTER) {
            x = (maxWidth - width) / 2f;
            y = (maxHeight - height) / 2f;
        } else {
            // The anchor is in window coordinates while setX/setY are relative to the host, so the
            // host's window position is subtracted. Example: an anchor at (100,400)-(200,450) and
            // a host at (0,50) give (100,350)-(200,400). With TOP, a 120x60 tooltip and a 2 px
            // gap, x = 150 - 60 = 90 and y = 350 - 60 - 2 = 288.
            anchor.offset(-hostLocation[0], -hostLocation[1]);
            switch (direction) {
                case LEFT:
                    x = anchor.left - width - gap;
                    y = anchor.centerY() - height / 2f;
                    break;
                case RIGHT:
                    x = anchor.right + gap;
                    y = anchor.centerY() - height / 2f;
                    break;
                case BOTTOM:
                    x = anchor.centerX() - width / 2f;
                    y = anchor.bottom + gap;
                    break;
                case TOP:
                default:
                    x = anchor.centerX() - width / 2f;
                    y = anchor.top - height - gap;
                    break;
            }
        }
        // Clamping keeps the tooltip inside the host. If the tooltip is wider than maxWidth, the
        // upper bound goes negative and max() pins x at 0, so the left edge stays visible.
        x = Math.max(0, Math.min(x, maxWidth - width));
        y = Math.max(0, Math.min(y, maxHeight - height));
        setX(x);
        setY(y);

        // Only a background with an arrow and a known anchor is updated. Continuing the example
        // with a 16 px arrow, the arrow point becomes (150 - 90 - 16, 375 - 288 - 16) = (44, 71).
        if (backgroundDrawable != null && anchor != null && arrowSize > 0) {
            // The arrow point is relative to the inset body.
            backgroundDrawable.anchor = new Point((int) (anchor.centerX() - x - arrowSize),
                    (int) (anchor.centerY() - y - arrowSize));
            // The path is rebuilt from the drawable's current bounds so the arrow follows each new
            // position.
            backgroundDrawable.updatePath(backgroundDrawable.getBounds());
            backgroundDrawable.invalidateSelf();
        }
    }

    @Override
    public void hide() {
        if (hiding) return;
        hiding = true;
        try {
            // The exit animator is built without a transition. When animation is off, or no
            // animator is produced, the popup is removed at once.
            ObjectAnimator animator = builder.animated
                    ? TooltipAnimations.createTooltipAnimator(this, null, false) : null;
            if (animator != null) {
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        removeSelf();
                    }
                });
                animator.start();
            } else {
                removeSelf();
            }
        } catch (Exception e) {
            // Any failure while animating out is logged, and the popup is still removed rather
            // than left on screen.
            SynoTorLog.error(e.getMessage());
            removeSelf();
        }
    }

    public void removeSelf() {
        // Removing the layout listener stops place() from running for a view that is leaving the
        // host.
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public void release() {
        // Cancelling the pending timeout keeps it from calling the listener or hide() on a
        // released handle.
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        // Clearing the listener makes the close button fall back to hide(), and clearing the host
        // turns place() into a no-op.
        builder.listener = null;
        host = null;
    }

    @Override
    public void updatePosition(int dx, int dy) {
        // Shifts the stored anchor in place. With no anchor rectangle the tooltip stays centred
        // and the call is ignored.
        if (anchorRect != null) {
            anchorRect.offset(dx, dy);
            place();
        }
    }

    @Override
    public void updateAnchorRect(Rect rect) {
        // The rectangle is copied, so later changes to the caller's Rect do not move the tooltip.
        anchorRect = new Rect(rect);
        place();
    }

    @Override
    public Tooltip.ArrowDirection getArrowDirection() {
        return builder.direction;
    }
}
