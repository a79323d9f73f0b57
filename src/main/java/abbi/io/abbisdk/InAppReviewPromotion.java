/*
 * Presents a promotion as the store's in-app review dialog. show first finds the current activity
 * and a context to present from, and it stops if there is no activity. Only when the promotion's
 * mCls equals 13 does it build an InAppReviewHolder and request the review flow through
 * ReviewManager. ReviewCompleteListener receives the result of that request. release checks
 * whether the top activity is the store's dialog wrapper and, if it is, marks the review as
 * played.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.lang.ref.WeakReference;

public class InAppReviewPromotion extends PromotionPresenter {

    /**
     * Holds the state of the current review request. It stays null until show starts a native
     * presentation, and release checks it.
     */
    public InAppReviewHolder reviewState = null;


    public InAppReviewPromotion(WMPromotionObject promotion,
                                Listener clickedListener,
                                boolean supportSdkV2) {
        super(promotion, clickedListener,supportSdkV2);
    }

    @Override
    public void destroy() {
    }

    @Override
    public void show() {

            // Note for native presentation we need Activity context
            Context menuContext;
            // Step 1 - find activity
            Activity activity = AppInspector.getInstance().findCurrentActivity();
            if (activity != null) {
                // The context of the top decor view is preferred over the activity itself.
                View startView = WindowViewUtils.findTopDecorView(activity, true);
                if (startView != null) {
                    menuContext = startView.getContext();
                }
                else {
                    menuContext = activity;
                }
            }
            else {
                // unable to find activity to present native dialog, fail
                return;
            }

            WMPromotionObject realPromotion = this.promotion;
            // Any other mCls value leaves show with no visible effect.
            boolean isNativePresentation = realPromotion.mCls == 13;


            if (isNativePresentation) {

                InAppReviewHolder inAppReviewHolder = new InAppReviewHolder();
                this.reviewState = inAppReviewHolder;

                try {
                    // The activity is held only weakly, so the review state does not keep it alive
                    // after it finishes.
                    inAppReviewHolder.activityRef = new WeakReference<>(activity);
                    inAppReviewHolder.callback = this;

                        // Try not to pass an activity to in app review functions
                        // to prevent state leaks

                        // Create application context, if not possible then supply the original context
                        Context applicationContext = menuContext.getApplicationContext();
                        // Falls back to the presenting context if there is no application context.
                        applicationContext = applicationContext != null ? applicationContext : menuContext;
                        ReviewManager reviewManager = ReviewManagerFactory.create(applicationContext);
                        reviewManager.requestReviewFlow().addOnCompleteListener(new ReviewCompleteListener(inAppReviewHolder, reviewManager, this.promotion));


                } catch (Exception e) {
                    SynoTorLog.error("failed to play native in app rate " + e.getMessage());
                }

            }
    }

    @Override
    public void release() {

        try {
            if (this.reviewState != null) {
                // If we are released and the top activity is now PlayDialog
                Activity afterShow = AppInspector.getInstance().findCurrentActivity();
                // Seeing the store's dialog wrapper on top at release time is taken as evidence
                // that the review dialog was shown.
                if (afterShow instanceof PlayCoreDialogWrapperActivity) {
                    this.reviewState.played = true;
                }
            }
        }
        catch (Exception e){
            SynoTorLog.error("" + e.getMessage());
        }
    }

    @Override
    public void onCtaTriggered(long userId, String reason, String cta) {
        this.sendCta(userId, reason);
        // The listener is dropped after the CTA has been reported.
        listener = null;
    }
}
