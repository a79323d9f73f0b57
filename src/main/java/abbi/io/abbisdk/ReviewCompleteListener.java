/*
 * Receives the result of requesting a Play in-app review's ReviewInfo, launches the review flow on
 * the holder's activity and, once that flow completes, reports a CTA to the holder's callback. The
 * holder's played flag decides the CTA: when set, the promotion's ctaId and action are sent; when
 * clear, ctaId -1 with the cancel action. The promotion must be a CtaData on the played path,
 * since it is cast there.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;

public class ReviewCompleteListener implements OnCompleteListener<com.google.android.play.core.review.ReviewInfo> {

    public final InAppReviewHolder owner;

    public final ReviewManager manager;
    public final WMPromotionObject promotion;

    public ReviewCompleteListener(InAppReviewHolder owner, ReviewManager manager, WMPromotionObject promotion) {
        this.owner = owner;
        this.manager = manager;
        this.promotion = promotion;
    }

    @Override
    public void onComplete(Task<ReviewInfo> task) {
        // The review flow is started only when the ReviewInfo request succeeded.
        if (task.isSuccessful()) {
            // We got the ReviewInfo object
            ReviewInfo reviewInfo = task.getResult();
            // The weak reference yields null once the activity has been collected, and that value
            // is passed to launchReviewFlow as it is.
            Activity activity = owner.activityRef.get();
            // Launches the review dialog through the Play Core wrapper activity, or completes at
            // once when the review info asks for no dialog.
            Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
            flow.addOnCompleteListener(new OnCompleteListener<Void>(){
                @Override
                public void onComplete(Task<Void> task) {
                    long ctaId;
                    String action;
                    String promotionId;

                    // played is read when the flow finishes, so its value at that moment decides
                    // which CTA is sent.
                    if (owner.played) {
                        SynoTorLog.debug("native app rate survey played - send cta: "+((CtaData)promotion).action);
                        // With no callback nothing is reported, though the log line above is still
                        // written.
                        if (owner.callback == null) { return; }
                        ctaId = ((CtaData)promotion).ctaId;
                        action = (((CtaData)promotion).action);
                        promotionId = promotion.mPromotionId;
                    }
                    else {
                        SynoTorLog.debug("native app rate survey didn't play - send cta cancel");
                        if (owner.callback == null) { return; }
                        ctaId = -1;
                        action = "abbi://cancel";
                        promotionId = promotion.mPromotionId;
                    }

                    owner.callback.onCtaTriggered(ctaId, action, promotionId);

                }
            });
        } else {
            // On failure only a log line is written; the callback is never called, so no CTA, not
            // even cancel, is sent.
            SynoTorLog.error("failed to play native in app rate "+task.getException());
        }
    }
}
