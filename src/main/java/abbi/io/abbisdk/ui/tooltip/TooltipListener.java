package abbi.io.abbisdk.ui.tooltip;

/**
 * Told when the user closes a tooltip (close button) or its timeout ends.
 */
public interface TooltipListener {
    void onCloseRequested();
}
