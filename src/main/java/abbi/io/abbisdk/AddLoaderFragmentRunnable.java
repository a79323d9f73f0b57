/*
 * Adds a LoadingFragment on top of the current activity's content view with fade animations, under
 * the loader tag that RemoveLoaderFragmentRunnable looks up to remove it.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

public class AddLoaderFragmentRunnable implements Runnable {
  @Override
  public void run() {
    try {
      FragmentTransaction fragmentTransaction;
      final Activity activity = AppInspector.getInstance().findCurrentActivity();
      // With no current activity there is nothing to attach to, so no loader is added.
      if (activity == null) {
        return;
      }
      LoadingFragment loadingFragment = new LoadingFragment();
      FragmentManager fragmentManager = activity.getFragmentManager();
      fragmentTransaction = fragmentManager.beginTransaction();
      fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
      fragmentTransaction.add(android.R.id.content, loadingFragment, "SYNOTOR_FRAGMENT_LOADER");
      // Committing with state loss allowed avoids an exception when the activity has already saved
      // its state, at the cost that the add may not be restored.
      fragmentTransaction.commitAllowingStateLoss();
    } catch (Exception ex) {
      // Failures are only logged, so whoever posts this runnable never sees an exception.
      SynoTorLog.error(" addLoaderFragment failed :  " + ex.getMessage());
    }
  }
}
