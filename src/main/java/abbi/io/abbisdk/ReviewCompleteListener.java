package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.zzc;
import com.google.android.play.core.review.zzd;

/**
 * Once the review info request completes, runs the review flow and reports the outcome to
 * owner.callback.
 */
public class ReviewCompleteListener implements OnCompleteListener<com.google.android.play.core.review.ReviewInfo> {

    public final InAppReviewHolder owner;

    public final zzd manager;
    public final WMPromotionObject promotion;

    public ReviewCompleteListener(InAppReviewHolder owner, zzd manager, WMPromotionObject promotion) {
        this.owner = owner;
        this.manager = manager;
        this.promotion = promotion;
    }

    @Override
    public void onComplete(Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            // We got the ReviewInfo object
            ReviewInfo reviewInfo = task.getResult();
            Activity activity = owner.activityRef.get();
            Task<Void> flow;
            if (reviewInfo.zzb()) {
                // When zzb() is true, the flow completes at once without starting any activity.
                flow = Tasks.forResult(null);
            } else {
                // Launch the review dialog through the Play Core wrapper activity
                Intent intent = new Intent(activity, PlayCoreDialogWrapperActivity.class);
                intent.putExtra("confirmation_intent", reviewInfo.zza());
                intent.putExtra("window_flags", activity.getWindow().getDecorView().getWindowSystemUiVisibility());
                TaskCompletionSource<Void> source = new TaskCompletionSource<>();
                intent.putExtra("result_receiver", new zzc(manager.zzb, source));
                activity.startActivity(intent);
                // This flow completes through source, which is handed to the zzc receiver.
                flow = source.zza;
            }
            flow.addOnCompleteListener(new OnCompleteListener<Void>(){
                @Override
                public void onComplete(Task<Void> task) {
                    long ctaId;
                    String action;
                    String promotionId;

                    if (owner.played) {
                        Logger2.debug("native app rate survey played - send cta: "+((CtaData)promotion).action);
                        // Without a callback, nothing is reported.
                        if (owner.callback == null) { return; }
                        ctaId = ((CtaData)promotion).ctaId;
                        action = (((CtaData)promotion).action);
                        promotionId = promotion.mPromotionId;
                    }
                    else {
                        Logger2.debug("native app rate survey didn't play - send cta cancel");
                        if (owner.callback == null) { return; }
                        ctaId = -1;
                        action = "abbi://cancel";
                        promotionId = promotion.mPromotionId;
                    }

                    owner.callback.onCta(ctaId, action, promotionId);

                }
            });
        } else {
            // A failed request is only logged, and the callback is never called.
            Logger2.error("failed to play native in app rate "+task.getException());
        }
    }
}
