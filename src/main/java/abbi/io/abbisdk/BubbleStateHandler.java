package abbi.io.abbisdk;

/**
 * A bubble state: sets the visibility and state of each overlay view when applied. The overlay
 * applies it to every view it has built (see ViewAttachNotifier).
 */
public interface BubbleStateHandler {
    void apply(BubbleLayout layout);

    void apply(StepLabelView v);

    void apply(PreciseCaptureView view);

    void apply(HighlightView2 highlightView);

    void apply(ProgressTrackerView progressView);
}
