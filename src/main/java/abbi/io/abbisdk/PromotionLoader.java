/*
 * Resolves the element of a promotion step and tells a weakly held StepCallback the outcome.
 * Elements whose capture task reports async go through PromotionLoaderUtil.loadAsync, with a
 * LoadCallback that reads this loader's listenerRef. All others load synchronously against the
 * current activity. A ready result goes to onResolved, anything else to onResult(false).
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

import java.lang.ref.WeakReference;

public class PromotionLoader implements PromotionProvider {
    /**
     * Replaced on each execute call; LoadCallback reads it later, so an overlapping execute
     * redirects the pending asynchronous result to the newer listener.
     */
    public WeakReference<StepCallback> listenerRef;

    @Override
    public int getRetryCount() {
        // Fixed retry and timeout values returned to the PromotionProvider contract.
        return 40;
    }

    @Override
    public int getTimeout() {
        return 500;
    }

    @Override
    public void execute(PromotionStep request, StepCallback listener) {
        listenerRef = new WeakReference<>(listener);
        ElementInfo promotion = request.getElement();
        // A step without an element returns without notifying the listener.
        if (promotion == null) {
            return;
        }
        CaptureTask desc = promotion.captureTask;
        if (desc != null && desc.isAsync()) {
            StepElement r = request.getElement();
            if (r == null) {
                return;
            }
            // Load promotion
            PromotionLoaderUtil.loadAsync(r, true,
                    new LoadCallback(this, r, request));
        } else {
            try {
                StepElement r = request.getElement();
                if (r == null) {
                    return;
                }

                LoadResult loadResult = PromotionLoaderUtil.load(
                        new WeakReference<>(AppInspector.getInstance().findCurrentActivity()), r, true, true);

                // A null or not-ready result counts as failure, the same as an exception.
                if (loadResult != null && loadResult.ready) {
                    if (listenerRef != null && listenerRef.get() != null) {
                        listenerRef.get().onResolved(loadResult);
                    }
                } else {
                    if (listenerRef != null && listenerRef.get() != null) {
                        listenerRef.get().onResult(false);
                    }
                }
            } catch (Exception e) {
                SynoTorLog.error(e.toString());
                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onResult(false);
                }
            }
        }
    }
}
