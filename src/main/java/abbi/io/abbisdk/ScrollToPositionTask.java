package abbi.io.abbisdk;

import android.widget.AbsListView;
import android.widget.AdapterView;

/**
 * Posted to the main looper to bring an adapter position into view. The caller must look the view
 * up again later. When posted by ViewFinder (the constructor with an owner), it clears
 * owner.scrollPending afterwards so that a later search may post another scroll.
 */
public class ScrollToPositionTask implements Runnable {
    public final ViewFinder owner;
    public final AdapterView adapterView;
    public final int position;

    public ScrollToPositionTask(AdapterView adapterView, int position) {
        this.owner = null;
        this.adapterView = adapterView;
        this.position = position;
    }

    public ScrollToPositionTask(ViewFinder owner, AdapterView adapterView, int position) {
        this.owner = owner;
        this.adapterView = adapterView;
        this.position = position;
    }

    @Override
    public void run() {
        // AbsListView animates, so the item may not be laid out until the animation finishes.
        // Other adapter views jump with setSelection.
        if (AbsListView.class.isInstance(adapterView)) {
            AbsListView absListView = (AbsListView) adapterView;
            absListView.smoothScrollToPosition(this.position);
        } else {
            this.adapterView.setSelection(this.position);
        }
        if (this.owner != null) {
            owner.scrollPending = false;
        }
    }
}
