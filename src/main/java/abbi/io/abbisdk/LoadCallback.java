/*
 * Finishes an asynchronous promotion load for PromotionLoader and reports to the listener that the
 * loader holds weakly. A missing or not-ready result, or any exception, is reported as
 * onResult(false). On success it copies the loaded element key onto the pending promotion's
 * descriptor. It then loads the request's element again in the foreground activity and passes that
 * result to onResolved.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

import java.lang.ref.WeakReference;

public class LoadCallback implements PromotionLoaderUtil.LoadListener {
    /**
     * Pending promotion whose descriptor key is overwritten once the asynchronous load succeeds.
     */
    public final ElementInfo promotion;

    public final PromotionStep request;
    public final PromotionLoader owner;

    public LoadCallback(PromotionLoader owner, ElementInfo promotion, PromotionStep request) {
        this.owner = owner;
        this.promotion = promotion;
        this.request = request;
    }

    @Override
    public void onResult(LoadResult loadResult) {
        try {
            if (loadResult == null) {
                // The listener is held weakly, so if it has been collected no outcome is
                // delivered.
                if (owner.listenerRef != null && owner.listenerRef.get() != null) {
                    owner.listenerRef.get().onResult(false);
                }
                return;
            }

            if (!loadResult.ready) {
                if (owner.listenerRef != null && owner.listenerRef.get() != null) {
                    owner.listenerRef.get().onResult(false);
                }
                return;
            }

            // Copy the loaded element id onto the pending promotion
            ElementDescriptor descriptor = promotion.captureTask != null ? promotion.captureTask.descriptor : null;
            // A loaded step without a capture task throws here and is reported as failure by the
            // catch below.
            ElementDescriptor loadedDescriptor = loadResult.step.captureTask.descriptor;
            if (descriptor != null && loadedDescriptor != null) {
                descriptor.key = loadedDescriptor.key;
            }

            StepElement r = request.getElement();
            // A request without an element ends silently, with neither onResult nor onResolved
            // called.
            if (r == null) {
                return;
            }
            // This second, synchronous load runs after the key copy so it works from the updated
            // descriptor; its result goes to onResolved without a ready check.
            LoadResult loadResult2 = PromotionLoaderUtil.load(
                    new WeakReference<>(AppInspector.getInstance().findCurrentActivity()), r, true, true);

            if (owner.listenerRef != null && owner.listenerRef.get() != null) {
                owner.listenerRef.get().onResolved(loadResult2);
            }
        } catch (Exception ex) {
            if (owner.listenerRef != null && owner.listenerRef.get() != null) {
                owner.listenerRef.get().onResult(false);
            }
        }
    }
}
