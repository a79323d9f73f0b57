package abbi.io.abbisdk;

import android.view.View;

/**
 * Result of looking up a captured element on screen: the view found (held weakly, may be null),
 * the element that was looked up, and whether the view is ready (shown and visible).
 */
public class ViewElementRef extends LoadResult {

    public ViewElementRef(View view, ElementInfo element) {
        super(view, element);
    }
}
