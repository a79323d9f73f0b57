/*
 * Shared state for one review flow: the activity, CTA listener and played flag that
 * ReviewCompleteListener reads.
 */
package abbi.io.abbisdk;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class InAppReviewHolder {

    public WeakReference<Activity> activityRef;
    public ActionHandler.CtaListener callback;
    public boolean played = false;
}
