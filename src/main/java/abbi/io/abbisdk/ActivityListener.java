package abbi.io.abbisdk;

/**
 * Owner of a WindowCallback: told when the watched activity's screen changes (its layout size
 * changed or its window lost focus), so the new view can be reported.
 */
public interface ActivityListener {
    void onViewTransition();
}
