/*
 * Removes the loader that AddLoaderFragmentRunnable adds, found by the same tag in the current
 * activity's fragment manager, with matching fade animations. With no activity or no loader found,
 * nothing happens.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

public class RemoveLoaderFragmentRunnable implements Runnable {
  @Override
  public void run() {
    try {
      Activity activity = AppInspector.getInstance().findCurrentActivity();
      if (activity == null) {
        return;
      }
      FragmentManager fragmentManager = activity.getFragmentManager();
      fragmentManager.executePendingTransactions(); // a loader added but not yet committed is removed too
      Fragment fragment = fragmentManager.findFragmentByTag("SYNOTOR_FRAGMENT_LOADER");
      if (fragment != null) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        SynoTorLog.debug("remove fragment with tag  = ");
        // State loss is allowed on commit, as when the loader is added, so a removal after the
        // activity has saved its state does not throw.
        fragmentTransaction.remove(fragment).commitAllowingStateLoss();
      }
    } catch (Exception ex) {
      SynoTorLog.error(" removeLoaderFragment failed :  " + ex.getMessage());
    }
  }
}
