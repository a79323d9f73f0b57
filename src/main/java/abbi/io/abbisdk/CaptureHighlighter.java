package abbi.io.abbisdk;

import android.graphics.RectF;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Draws the precise-capture highlight for ElementCaptureWalker: around a live view, or around a
 * frame (web elements) when the view reference is empty.
 */
public interface CaptureHighlighter {
    void showHighlight(WeakReference<View> view, RectF rect, boolean popUp);

    void removeHighlight();
}
