/*
 * Holds the base handler that each state class shown here extends, plus factories for a plain
 * default handler and a parameterised editing handler. The base handler hides each controlled view
 * and clears the layout transition. A subclass that calls super first therefore only has to turn
 * on what it needs, while handlers that skip super must set every part themselves. Each apply
 * overload targets one view type.
 */
package abbi.io.abbisdk;

import android.animation.LayoutTransition;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class ViewState {
    /**
     * Base handler, also usable as-is to hide every control it manages.
     */
    public static class DefaultBubbleState implements BubbleStateHandler {
        /**
         * Builds an oval filled with the given colour string. Color.parseColor parses it, so it
         * must be a format that method accepts, such as #RRGGBB; other strings throw
         * IllegalArgumentException.
         */
        public GradientDrawable createBackground(String color) {
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL);
            gd.setColor(Color.parseColor(color));
            return gd;
        }
        @Override
        public void apply(BubbleLayout layout) {
            layout.getMainBubbleView().setVisibility(View.GONE);
            // Re-enabled here because some handlers disable the main bubble. Without this, a
            // disabled bubble would stay disabled into the next state.
            layout.getMainBubbleView().setEnabled(true);
            layout.getSecondaryBubbleView().setVisibility(View.GONE);
            layout.getNavigateBubbleView().setVisibility(View.GONE);
            layout.getEditWtBadge().setVisibility(View.GONE);
            layout.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);
            // Clears any transition a previous handler installed. Handlers that want animation
            // install a fresh one afterwards.
            layout.setLayoutTransition(null);
        }
        @Override
        public void apply(StepLabelView v) {
            v.setVisibility(View.GONE);
        }
        @Override
        public void apply(PreciseCaptureView view) {
            view.setVisibility(View.GONE);
        }
        @Override
        public void apply(HighlightView2 highlightView) {
            highlightView.setVisibility(View.GONE);
        }
        @Override
        public void apply(ProgressTrackerView progressView) {
            progressView.setVisibility(View.GONE);
        }
    }
    public static BubbleStateHandler createDefault() {
        return new DefaultBubbleState();
    }
    /**
     * Builds the editing handler. edit switches the main bubble between an enabled error-coloured
     * state and a disabled white one. showCancelButton controls the cancel bubble, captureState
     * goes to the precise capture buttons, and label with actualLabel drive the step label.
     */
    public static BubbleStateHandler createBubbleState(final boolean edit, final boolean showCancelButton, final String label, final int captureState, final boolean actualLabel) {
        // Anonymous subclass that captures the final parameters. Like ConfigBubbleState, its
        // layout step does not call super.
        return new DefaultBubbleState() {
            @Override
            public void apply(BubbleLayout layout) {
                BubbleLoaderView mainButton = layout.getMainBubbleView();
                StatusBubbleView cancelButton = layout.getSecondaryBubbleView();
                mainButton.setVisibility(View.VISIBLE);
                mainButton.setEnabled(true);
                layout.getEditWtBadge().setVisibility(View.GONE);
                BubbleView navBubble = layout.getNavigateBubbleView();
                navBubble.setVisibility(View.VISIBLE);
                navBubble.setState(2);

                // When a popup is showing alongside the overlay, the normal edit layout below is
                // used instead.
                if (WindowViewUtils.hasOverlay() && !WindowViewUtils.isPopupShowing() ) { // overlay shown without a popup: hide the secondary controls
                    mainButton.setMainBubbleState(3);
                    WindowViewUtils.setViewBackground(mainButton, createBackground(ThemeConstants.colorError));
                    cancelButton.setVisibility(View.GONE);
                    layout.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);
                } else {

                    // edit gives state 3 on the error colour with clicks enabled. Otherwise the
                    // bubble gets state 9 on white and is disabled.
                    mainButton.setMainBubbleState(edit ? 3 : 9);
                    mainButton.setEnabled(edit);
                    WindowViewUtils.setViewBackground(mainButton, createBackground(edit ? ThemeConstants.colorError : ThemeConstants.colorWhite));
                    if(showCancelButton) {
                        cancelButton.setVisibility(View.VISIBLE);
                        cancelButton.setState(2);
                    } else {
                        cancelButton.setVisibility(View.GONE);
                    }
                    layout.setLayoutTransition(new LayoutTransition());

                    layout.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(captureState);
                    // Capture states 8 and 10 also set the levels state to 4, and they make
                    // apply(PreciseCaptureView) hide and reset the capture view.
                    if (captureState == 8 || captureState == 10) {
                        layout.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(4);
                    }
                }
            }
            @Override
            public void apply(PreciseCaptureView view) {
                // Unlike the layout step, this checks only hasOverlay, so an overlay with a popup
                // showing still hides the view.
                if (WindowViewUtils.hasOverlay()) {
                    view.setVisibility(View.GONE);
                } else {
                    if(captureState != 8 && captureState != 10) {
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.GONE);
                        view.reset();
                    }
                }
            }
            @Override
            public void apply(StepLabelView v) {
                // A label that isn't the actual one is drawn highlighted.
                v.setHighlighted(!actualLabel);
                v.setVisibility(View.VISIBLE);
                // label must be non-null. Beyond 50 chars it is cut to the first 50, so a 75-char
                // label becomes 50.
                v.setText(label.length() > 50 ? label.substring(0, 50) : label);
            }
        };
    }
}
