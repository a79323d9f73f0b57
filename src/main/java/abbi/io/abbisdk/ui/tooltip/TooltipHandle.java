package abbi.io.abbisdk.ui.tooltip;

import abbi.io.abbisdk.TransitionConfig;

import android.graphics.Rect;
import android.view.View;

/**
 * A shown (or ready to show) tooltip, as its owner view drives it.
 */
public interface TooltipHandle {
    /** Adds the tooltip to the host view and animates it in with the transition. */
    void show(View host, TransitionConfig transition);

    /** Animates the tooltip out and removes it. */
    void hide();

    /** Drops timers and references; the handle is not used afterwards. */
    void release();

    void setVisibility(int visibility);

    /** The anchor moved by dx, dy pixels. */
    void updatePosition(int dx, int dy);

    /** The anchor now covers this rectangle (window coordinates). */
    void updateAnchorRect(Rect rect);

    Tooltip.ArrowDirection getArrowDirection();
}
