package abbi.io.abbisdk.ui.tooltip;

import abbi.io.abbisdk.PromotionConfig;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

/**
 * Settings of a walkthrough tooltip: where it sits against its anchor (ArrowDirection) and the
 * builder TooltipPopup is made from.
 */
public class Tooltip {

    /**
     * Side of the anchor the tooltip sits on; its arrow is on the opposite edge and points at the
     * anchor. CENTER puts the tooltip in the middle of its host without an arrow.
     */
    public enum ArrowDirection {
        LEFT, RIGHT, TOP, BOTTOM, CENTER
    }

    /**
     * Collects the tooltip settings. Once a TooltipPopup is built from it, it may not be changed
     * (checkNotBuilt throws).
     */
    public static class TooltipBuilder {
        public final int id;
        public boolean built;

        /** Custom content view; when null the title is shown as text. */
        public View text;
        public String title;
        public View anchorView;
        /** Anchor rectangle in window coordinates, used when there is no anchor view. */
        public Rect anchorRect;
        public ArrowDirection direction = ArrowDirection.TOP;
        /** Content padding in dp. */
        public int padding = 2;
        /** Touches outside the tooltip may reach the screen below (the host view decides). */
        public boolean outsideTouchable = true;
        public boolean hasCloseButton;
        /** The anchor is inside a navigation drawer/menu, which draws above the content. */
        public boolean navigationMenu;
        public Typeface typeface;
        /** Seconds before the tooltip closes by itself; 0 keeps it open. */
        public int duration;
        /** Opacity of the tooltip body, 0..1; 0 leaves the colour's own alpha. */
        public double scale;
        public int textColor = Color.WHITE;
        public int backgroundColor = Color.parseColor("#ff0099cc");
        public long animationDuration = 300;
        public boolean animated;
        /** Width the tooltip is kept inside; 0 uses the host's width. */
        public int offset;
        public TooltipListener listener;
        public PromotionConfig.GradientStyle gradient;
        public PromotionConfig.ShadowStyle shadow;
        /** Size in pixels; 0 or less wraps the content. */
        public int width;
        public int height;
        public boolean showArrow;
        public float cornerRadius = 16;

        public TooltipBuilder(int id) {
            this.id = id;
        }

        public void checkNotBuilt() {
            if (built) {
                throw new IllegalStateException("Tooltip " + id + " is already built");
            }
        }
    }
}
