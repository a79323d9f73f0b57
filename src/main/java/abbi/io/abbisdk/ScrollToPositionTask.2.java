package abbi.io.abbisdk;

import android.widget.AbsListView;
import android.widget.AdapterView;

/**
 * Posted by ViewFinder to the UI thread. It clears owner.scrollPending afterwards so that a later
 * search may post another scroll.
 */
public class ScrollToPositionTask implements Runnable {

	public final ViewFinder owner;
	public final AdapterView adapterView;
	public final int position;

	public ScrollToPositionTask(ViewFinder owner, AdapterView adapterView, int position) {
		this.owner = owner;
		this.adapterView = adapterView;
		this.position = position;
	}

	@Override
	public void run() {
		// AbsListView can scroll smoothly, other adapter views just select the position
		if (adapterView instanceof AbsListView) {
			((AbsListView) adapterView).smoothScrollToPosition(this.position);
		} else {
			// setSelection jumps straight to the position without animation.
			adapterView.setSelection(this.position);
		}
		owner.scrollPending = false;
	}
}
