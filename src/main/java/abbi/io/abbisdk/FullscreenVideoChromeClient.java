/*
 * Lets web video go fullscreen: onShowCustomView places the view the WebView hands it over the
 * current activity's decor view in immersive mode, and onHideCustomView undoes this. The two calls
 * share customView, customViewCallback and the saved UI visibility and orientation. Show saves
 * them; hide restores them and clears the view and the callback. The client also supplies a blank
 * video poster and denies every web permission request.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

public class FullscreenVideoChromeClient extends WebChromeClient {

    /**
     * Non-null while a fullscreen view is shown; show uses it to decide whether to show or hide.
     */
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public int originalOrientation;
    public int originalUiVisibility;


    @Override
    public Bitmap getDefaultVideoPoster() {
        // A blank 10x10 bitmap gives the WebView a poster to draw before playback; on failure,
        // null is returned.
        try {
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            SynoTorLog.info("Failed generating video poster");
        }
        return null;
    }

    @Override
    public void onHideCustomView() {

        try {
            Activity activity = AppInspector.getInstance().findCurrentActivity();
            // Without an activity or a decor view, hide returns early and leaves customView and
            // the callback untouched.
            if (activity == null)
                return;

            ViewGroup decorView = WindowViewUtils.getDecorView(activity);

            if (decorView == null)
                return;

            decorView.removeView(customView);

            customView = null;

            // Restores the flags and orientation saved by onShowCustomView; the callback is told
            // only after the view has left the decor view.
            decorView.setSystemUiVisibility(originalUiVisibility);

            activity.setRequestedOrientation(originalOrientation);
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
            }
            customViewCallback = null;

            activity.setRequestedOrientation(originalOrientation);

        } catch (Exception e) {
            SynoTorLog.info("Failed hide webview custom view");
        }
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        try {
            request.deny();
        } catch (Exception e) {
            SynoTorLog.info("Failed permission request");
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {

        try {
            // A show call while a view is already up only hides the current one; the new view is
            // not displayed.
            if (customView != null) {
                onHideCustomView();
                return;
            }

            Activity activity = AppInspector.getInstance().findCurrentActivity();

            if (activity == null)
                return;

            // customView is assigned before the decor check, so if the decor view is missing it
            // stays set and the next show call goes to the hide branch.
            customView = view;

            ViewGroup decorView = WindowViewUtils.getDecorView(activity);

            if (decorView == null || customView == null)
                return;

            // These are saved before any change so onHideCustomView can put them back.
            originalUiVisibility = decorView.getSystemUiVisibility();
            originalOrientation = activity.getRequestedOrientation();

            customViewCallback = callback;

            // -1 for both sizes is MATCH_PARENT, so the video covers the whole window.
            decorView.addView(customView, new FrameLayout.LayoutParams(-1, -1));
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

            // When the system bars come back, for example after a tap, this resets the view to
            // full size with no margins and reapplies the immersive flags.
            customView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {

                    try {
                        Activity activity = AppInspector.getInstance().findCurrentActivity();

                        if (customView != null && activity != null) {

                            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) customView.getLayoutParams();

                            lp.bottomMargin = 0;
                            lp.topMargin = 0;
                            lp.leftMargin = 0;
                            lp.rightMargin = 0;
                            lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
                            lp.width = FrameLayout.LayoutParams.MATCH_PARENT;

                            customView.setLayoutParams(lp);

                            ViewGroup decorView = WindowViewUtils.getDecorView(activity);
                            if (decorView != null) {
                                decorView.setSystemUiVisibility(
                                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                                View.SYSTEM_UI_FLAG_FULLSCREEN |
                                                View.SYSTEM_UI_FLAG_IMMERSIVE);
                            }

                        }

                    } catch (Exception e) {
                        SynoTorLog.info("Failed updating video controls");
                    }
                }
            });

        } catch (Exception e) {
            SynoTorLog.info("Failed show webview custom view");
        }
    }
}
