/*
 * Builds a string that names the screen currently shown, for use as a screen path.
 * updateCurrentScreenPath writes "Activity#Fragment" from the current activity, while
 * setRecyclerPath and setTabPath write list and tab variants that include a position; all three go
 * through getVisibleFragmentName. getPath (and toString) returns overridePath when it is
 * non-empty, and otherwise currentPath, with "|www|" and the URL appended when includeUrl is set.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

/**
 * for tracking full screen path
 * based on Activity#FragmentName
 */
public final class ScreenPathTracker {

    /**
     * Appended by getPath only when includeUrl is true and this is non-empty.
     */
    public String url;
    /**
     * When non-empty, replaces the whole path, including any URL suffix.
     */
    public String overridePath;
    /**
     * Stays "AB_START" until one of the update methods succeeds.
     */
    public String currentPath = "AB_START";
    public boolean includeUrl = false;

    /**
     * @param component activity to inspect
     * @return Fragment Name
     */
    @SuppressLint("RestrictedApi")
    public final String getVisibleFragmentName(final Activity component) {
        // An empty result means no fragment was found, and callers then leave the fragment part
        // out.
        String fragment = "";
        try {
            if (component instanceof FragmentActivity) {
                final FragmentActivity x = ((FragmentActivity) component);

                List<Fragment> lstFrgs = x.getSupportFragmentManager().getFragments();
                if (lstFrgs != null && lstFrgs.size() > 0) {
                    // The loop does not stop at a match, so when several fragments pass the
                    // visibility checks the last one in the list wins.
                    for (Fragment fragment1 : lstFrgs) {
                        if (fragment1 != null) {
                            if (fragment1.getUserVisibleHint()) {
                                View fragmentView = fragment1.getView();
                                boolean isVisible = fragment1.isAdded() && !fragment1.isHidden() &&
                                        fragmentView != null && fragmentView.getWindowToken() != null && fragmentView.getVisibility() == View.VISIBLE;
                                if (isVisible) {
                                    fragment = fragment1.getClass().getSimpleName();
                                }
                            }
                        }
                    }
                }
            } else {
                FragmentManager manager  = component.getFragmentManager();
                if (manager.getBackStackEntryCount() > 0) {
                    // Index 0 is the bottom, oldest entry of the back stack, not the most recent
                    // one.
                    final FragmentManager.BackStackEntry lastBackFragment = manager.getBackStackEntryAt(0);
                    // Entries with these two names return an empty name, so they never appear in
                    // the path. A null entry name throws here and is caught below, also giving an
                    // empty result.
                    if (lastBackFragment.getName().contentEquals("ABCaptureViewFragment") || lastBackFragment.getName().contentEquals("ABPromotionFragment")) {
                        return fragment; // skip
                    }
                    fragment = lastBackFragment.getName();
                }
            }
        } catch (Throwable tt) {
            // Any Throwable is logged and the name found so far is returned.
            SynoTorLog.error("===ERR getVisibleFragmentName " + tt.getLocalizedMessage());

        }

        return fragment;
    }

    /**
     * updates the current screen path from the activity being presented
     * e.g: ParentActivity#CurrentFragmentName
     */
    public void updateCurrentScreenPath() {

        // Stays null when no activity is found or an error occurs, and then currentPath keeps its
        // old value.
        String rootScreenName = null;

        try {
            final Activity activity = AppInspector.getInstance().findCurrentActivity();
            if (activity != null) {
                final String name = activity.getClass().getSimpleName();
                final String fragName = getVisibleFragmentName(activity);

                StringBuilder builder = new StringBuilder();
                builder.append(name);
                // Gives, for example, "MainActivity#HomeFragment", or just "MainActivity" when no
                // fragment is visible.
                if (!fragName.contentEquals("")) {
                    builder.append("#");
                    builder.append(fragName);
                }
                rootScreenName = builder.toString();
            }
        } catch (Exception e) {
            SynoTorLog.error("===ERR getCurrentScreenFullPath " + e);
        }


        if (rootScreenName != null) {
            currentPath = rootScreenName;
        }
    }


    public String getPath() {
        if (TextUtils.isEmpty(overridePath)) {
            // For example, currentPath "MainActivity" with url "example.com" and includeUrl true
            // gives "MainActivity|www|example.com".
            return currentPath + (!TextUtils.isEmpty(url) && includeUrl ? "|www|" + url : "");
        } else {
            return overridePath;
        }
    }

    /**
     * set path for ListLayout activity
     * @param position where in list - example: list[position]
     * @param component the activity holding the list
     */
    public void setRecyclerPath(final int position, final Activity component) {
        // A null activity leaves currentPath unchanged.
        if (component != null) {

            try {
                final String name = component.getClass().getSimpleName();
                final String fragName = getVisibleFragmentName(component);

                StringBuilder builder = new StringBuilder();
                builder.append(name);
                // Gives, for example, "MainActivity/ListLayout#3/HomeFragment"; here the fragment
                // follows "/" rather than "#".
                builder.append("/ListLayout");
                builder.append("#");
                builder.append(position);
                if (!fragName.contentEquals("")) {
                    builder.append("/");
                    builder.append(fragName);
                }
                currentPath = builder.toString();
            } catch (Exception e) {
                SynoTorLog.error("===ERR setCurrViewPathListRecyclerActivity " + e);
            }

        }
    }

    /**
     * set path for TabLayout activity
     * @param position selected tab position
     * @param component the activity holding the tabs
     */
    public void setTabPath(final int position, final Activity component) {

        if (component != null) {
            try {
                final String name = component.getClass().getSimpleName();
                final String fragName = getVisibleFragmentName(component);

                StringBuilder builder = new StringBuilder();
                builder.append(name);
                // Gives, for example, "MainActivity/TabLayout#1", followed by "/" and the fragment
                // name when one is visible.
                builder.append("/TabLayout");
                builder.append("#");
                builder.append(position);
                if (!fragName.contentEquals("")) {
                    builder.append("/");
                    builder.append(fragName);
                }
                currentPath = builder.toString();
            } catch (Exception e) {
                SynoTorLog.error("===ERR setCurrViewPathTabbedActivity " + e);
            }

        }
    }

    @Override
    public String toString() {
        return getPath();
    }
}
