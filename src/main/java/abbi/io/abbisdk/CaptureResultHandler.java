/*
 * Receives the JS bridge's answer when capture moves to a parent element. On success it starts a
 * capture for the returned descriptor, records or resets the owner's history and highlights that
 * descriptor's frame. On failure it removes the highlight.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.JsBridge;

import android.graphics.RectF;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Handles responses from JS bridge during element capture.
 */
public class CaptureResultHandler implements JsBridge.ElementResultListener {

    public final boolean appendMode;
    public final ElementCaptureWalker owner;

    public CaptureResultHandler(ElementCaptureWalker owner, boolean append) {
        this.owner = owner;
        appendMode = append;
    }

    @Override
    public void onSuccess(ElementInfo elementInfo) {
        if (elementInfo == null) {
            return;
        }

        try {
            CaptureTask task = elementInfo.captureTask;
            if (task == null) {
                return;
            }

            // Passing true leaves the owner's pinnedDepth unchanged.
            owner.startCapture(task.descriptor, true);

            // Append mode keeps the element so advanceToParent can later revisit it by depth;
            // otherwise the history is emptied.
            if (appendMode)
                owner.elementHistory.add(elementInfo.captureTask.descriptor);
            else
                owner.elementHistory.clear();

            ElementDescriptor desc = elementInfo.captureTask.descriptor;
            RectF frame = desc != null ? desc.frame : null;

            ((CaptureHighlighter) owner.callback).showHighlight(new WeakReference<View>(null), frame, appendMode);

        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void onFailure() {
        // No parent found: clear the overlay
        ((CaptureHighlighter) owner.callback).removeHighlight();
    }
}
