/*
 * Pairs a View, held weakly so it can be collected, with its ElementInfo step and a ready flag.
 * isVisible reports whether that step's capture task is asynchronous.
 */
package abbi.io.abbisdk;

import android.view.View;

import java.lang.ref.WeakReference;

public class LoadResult implements ViewVisibility {
    public boolean ready;
    public WeakReference<View> view;
    public ElementInfo step;

    public boolean isVisible() {
        try {
            CaptureTask element = this.step.captureTask;
            // Any exception, such as a null step, makes this return false.
            return element != null && element.isAsync();
        } catch (Exception ignored) {
            return false;
        }
    }

    public LoadResult(View view, ElementInfo step) {
        this.view = new WeakReference<>(view);
        this.step = step;
    }

    public View getView() {
        return this.view.get();
    }

    /** Why the lookup gave no view; null when a view was found. */
    public String getError() {
        return getView() == null ? "element not found" : null;
    }
}
