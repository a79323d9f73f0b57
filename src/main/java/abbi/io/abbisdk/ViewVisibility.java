package abbi.io.abbisdk;

import android.view.View;

/**
 * A looked-up element: the view found for it, if any.
 */
public interface ViewVisibility extends PlaybackState {

    View getView();

    boolean isVisible();
}
