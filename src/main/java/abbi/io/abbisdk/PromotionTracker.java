/*
 * Reports promotion and step events to ApiManager and keeps the local display counters in
 * PromoStore in step with them. Step and click reports build a JSONObject of step details and pass
 * it to reportPromotion or reportPromotionAttributes. Those add the shared promotion fields and
 * send it under a numeric event type: 6 for CTA clicks, 7 for step views and 8 for step clicks.
 * incrementDisplayCount and recordClickType change stored impression counts and statuses, but skip
 * launcher, launchable and trigger-API promotions and skip everything while a tracking state is
 * active. The class also acts as a zzdu supplier and a pass-through Transformer.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;
import abbi.io.abbisdk.model.PromotionEventsData;
import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.model.d$b$EnumUnboxingLocalUtility;

import com.google.android.datatransport.Transformer;
import com.google.android.gms.internal.measurement.zzpk;
import com.google.android.gms.measurement.internal.zzdu;
import com.google.android.gms.measurement.internal.zzdx;
import com.google.android.gms.measurement.internal.zzdy;
import com.google.android.material.shape.ShapePath;

import java.util.Map;

import n.o.t.i.f.e.e.d$$ExternalSyntheticCheckNotZero0;

import org.json.JSONObject;

public class PromotionTracker implements zzdu, Transformer
{

    /**
     * The class has no instance fields, so both instances behave the same.
     */
    public static final PromotionTracker INSTANCE = new PromotionTracker();
    public static final PromotionTracker instanceCopy = new PromotionTracker();

    /**
     * Draws a straight edge by adding a line to (length, 0) on path; start and end are ignored.
     */
    public void getEdgePath(float length, float start, float end, ShapePath path) {
        path.lineTo(length, 0.0F);
    }

    /**
     * Maps step type codes 0 to 8 to the content_type labels reported in step events; any other
     * code gives an empty string.
     */
    public static String stepTypeName(int stepType) {
        String tag = "";
        switch (stepType) {
            case 0:
                tag = "Spotlight";
                break;
            case 1:
                tag = "Balloon";
                break;
            case 2:
                tag = "popup-step";
                break;
            case 3:
                tag = "wait";
                break;
            case 4:
                tag = "wm-data";
                break;
            case 5:
                tag = "split";
                break;
            case 6:
                tag = "pending";
                break;
            case 7:
                tag = "connected";
                break;
            case 8:
                tag = "swt-action";
                break;
        }
        return tag;
    }


    /**
     * Counts a display only for a promotion that is not launchable, not trigger-API and not a
     * launcher, and only when no tracking state is active. It records the impression in PromoStore
     * and raises the type field of the promotion's IndexRange when the id is also in delayedIds.
     * For a non-zero mTrigger it also records the impression in PromotionTracker2.
     */
    public static void incrementDisplayCount(WMPromotionObject promotion) {
        try {
            String promotionId = promotion.mPromotionId;
            if (!promotion.mPromotionEventsData.isLaunchable()
                    && !promotion.mPromotionEventsData.isTriggerApi()
                    && !promotion.isLauncher()
                    && !SessionStateHolder.getInstance().hasTrackingState()) {

                SynoTorLog.debug("increment display count for promotion id = %s", new Object[]{promotionId});

                PromoStore.getInstance().recordImpression(promotionId);

                PromotionManager3 promoManager = PromotionDataManager.instance.promoState;
                IndexRange pPriority = promoManager.priorities.get(promotionId);
                if (promoManager.delayedIds.contains(promotionId) && pPriority != null) {
                    pPriority.type++;
                }

                if (promotion.mTrigger != 0) {
                    PromotionTracker2.INSTANCE.recordImpression(promotionId, promotion.mTrigger);
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to update Promotion counter " + e.getMessage());
        }
    }

    /**
     * Shifts trigger codes 0 to 4 up by one, so 2 gives 3; every other value gives 0.
     */
    public static int toEnumCode(int trigger) {
        switch (trigger) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Adds the shared promotion fields to the caller's extras, overwriting keys of the same name,
     * and sends extras with eventType. Exceptions are logged, not thrown.
     */
    public static void reportPromotion(WMPromotionObject promotion, JSONObject extras, int eventType) {
        try {
            extras.put("promotion_id", promotion.mPromotionId);
            // Trigger 0 is reported as "auto"; other values go through getA.
            extras.put("trigger",
                    (promotion.mPromotionEventsData.trigger == 0) ? "auto" : d$b$EnumUnboxingLocalUtility.getA(promotion.mPromotionEventsData.trigger));

            // Only launched promotions name the campaign that launched them: trigger 3 reports
            // key, and other triggers report label.
            if (promotion.mPromotionEventsData.isLaunchable()
                    || promotion.mPromotionEventsData.isTriggerApi()) {
                extras.put("triggering_campaign_id",
                        ((promotion.mPromotionEventsData.trigger == 3) ? promotion.mPromotionEventsData.key : promotion.mPromotionEventsData.label));
                extras.put("triggering_campaign_type", promotion.mPromotionEventsData.auxText);
            }
            extras.put("promotion_revision_id", promotion.mPromotionRevisionId);
            // sequence_id comes from sessionCount.
            extras.put("sequence_id", promotion.mPromotionEventsData.sessionCount);
            if (eventType == 6) {
                ApiManager.getInstance().sendEvent(eventType, extras);
            } else {
                ApiManager.getInstance().sendEvent(eventType, extras);
            }

        } catch (Exception e) {
            SynoTorLog.logException(e);
        }
    }


    /**
     * Sends the same shared fields as reportPromotion, plus content_type, the stored impression
     * count as play_count, and the current user attributes under __attributes__.
     */
    public static void reportPromotionAttributes(
            WMPromotionObject promotion,
            JSONObject extras,
            int eventType) {
        try {
            final Map<String, Object> attributes = UserData.getInstance().userAttributes.attributes;
            extras.put("promotion_id", promotion.mPromotionId);
            extras.put("trigger",
                    (promotion.mPromotionEventsData.trigger == 0) ? "auto" : d$b$EnumUnboxingLocalUtility.getA(promotion.mPromotionEventsData.trigger));

            if (promotion.mPromotionEventsData.isLaunchable()
                    || promotion.mPromotionEventsData.isTriggerApi()) {
                extras.put("triggering_campaign_id",
                        ((promotion.mPromotionEventsData.trigger == 3) ? promotion.mPromotionEventsData.key : promotion.mPromotionEventsData.label));
                extras.put("triggering_campaign_type", promotion.mPromotionEventsData.auxText);
            }
            final int cls = promotion.mCls;
            // An mCls of 0 gives an empty content_type.
            extras.put("content_type", cls == 0 ? "" : d$$ExternalSyntheticCheckNotZero0._a(cls));
            extras.put("play_count", PromoStore.getInstance().getImpressionCount(promotion.mPromotionId));
            extras.put("promotion_revision_id", promotion.mPromotionRevisionId);
            extras.put("sequence_id", promotion.mPromotionEventsData.sessionCount);
            extras.put("__attributes__", new JSONObject(attributes));

            ApiManager.getInstance().sendEvent(eventType, extras);
        } catch (Exception e) {
            SynoTorLog.logException(e);
        }
    }

    /**
     * Sends a step-view event of type 7. step_idx is the step's uuid when present, otherwise its
     * index in promotion.steps, which is -1 if the step is not in the list.
     */
    public static void recordStep(WMPromotion promotion, PromotionStep step, PromotionStep prevStep) {
        try {
            JSONObject extras = new JSONObject();
            extras.put("step_idx", step.stepUuid != null ? step.stepUuid : promotion.steps.indexOf(step));
            if (prevStep != null)
                extras.put("prev_step_idx", prevStep.stepUuid != null ? (prevStep == step ? -1 : prevStep.stepUuid) : promotion.steps.indexOf(prevStep));
            extras.put("content_type", stepTypeName(step.stepType));
            PromotionEventsData eventsData = step.mPromotionEventsData;
            // A step whose events were already sent is reported with priority 3. This overwrites
            // the step's stored priority, so later reports see 3 as well.
            if (eventsData.hasSent) {
                eventsData.priority = 3;
            }
            extras.put("play_reason", ABBIFlags$EnumUnboxingSharedUtility.ordinal(eventsData.priority));
            extras.put("play_count", step.mPromotionEventsData.delayCount);


            reportPromotion(promotion, extras, 7);
        } catch (Exception e) {
            SynoTorLog.logException(e);
        }
    }

    /**
     * Sets ctaId to -1 and clickType to null when the step has no element, then delegates; a null
     * step sends nothing.
     */
    public static void reportStepClick(WMPromotion promotion, PromotionStep step, PromotionStep prevStep, int clickReason) {
        if (step == null) return;

        JSONObject extras = new JSONObject();
        long ctaId = -1;
        String clickType = null;

        if (step.getElement() != null) {
            ctaId = step.getElement().ctaId;
            clickType = step.getElement().cta;
        }

        reportStepClickDetailed(promotion, step, prevStep, clickReason, ctaId, clickType);
    }

    /**
     * Builds the same step fields as recordStep plus cta_id, clk_type and clk_reason, and sends
     * them as a step-click event of type 8.
     */
    public static void reportStepClickDetailed(WMPromotion promotion, PromotionStep step, PromotionStep prevStep, int clickReason, long ctaId, String clickType) {
        if (step == null) return;

        try {
            JSONObject extras = new JSONObject();
            extras.put("cta_id", ctaId);
            extras.put("clk_type", clickType);
            extras.put("step_idx", step.stepUuid != null ? step.stepUuid : promotion.steps.indexOf(step));
            if (prevStep != null)
                extras.put("prev_step_idx", prevStep.stepUuid != null ? (prevStep == step ? -1 : prevStep.stepUuid) : promotion.steps.indexOf(prevStep));
            extras.put("clk_reason", clickReason);
            extras.put("content_type", stepTypeName(step.stepType));
            PromotionEventsData eventsData = step.mPromotionEventsData;
            if (eventsData.hasSent) {
                eventsData.priority = 3;
            }
            extras.put("play_reason", ABBIFlags$EnumUnboxingSharedUtility.ordinal(eventsData.priority));
            extras.put("play_count", step.mPromotionEventsData.delayCount);

            reportPromotion(promotion, extras, 8);
        } catch (Exception e) {
            SynoTorLog.logException(e);
        }
    }

    public static void recordClickType(WMPromotionObject promotion, String clickType) {
        try {
            if (promotion.isLauncher() || SessionStateHolder.getInstance().hasTrackingState()
                    || promotion.mPromotionEventsData.isLaunchable()
                    || promotion.mPromotionEventsData.isTriggerApi()) {
                SynoTorLog.debug("Don't updateEventPromotions (maybe,ok...)");
                return;
            }

            final String promotionId = promotion.mPromotionId;
            if (clickType.equals("abbi://maybe")) {
                PromoStore store = PromoStore.getInstance();
                int count = store.getImpressionCount(promotionId);
                Map<String, Integer> impressions = store.impressionCounts;
                impressions.put(promotionId, count > 0 ? count - 1 : 0);
                store.saveMapToDb(store.encodedUserId, "io.abbi.abbisdk", "ABBI_SDK_PROMOTIONS_IMPRESSION", store.impressionCounts);
            }
            PromoStore.getInstance().setPromoStatus(promotionId, clickType);

        } catch (Exception e) {
            SynoTorLog.error("Click type Event update FAILED , err %s", new Object[]{e.getLocalizedMessage()});
        }
    }

    /**
     * Reports first, then calls recordClickType, so play_count holds the count from before a
     * "maybe" click lowers it.
     */
    public static void reportCtaClick(WMPromotionObject promotion, long ctaId, String clickType) {
        try {
            JSONObject extras = new JSONObject();
            extras.put("clk_type", clickType);
            extras.put("cta_id", ctaId);
            reportPromotionAttributes(promotion, extras, 6);
            recordClickType(promotion, clickType);
        } catch (Exception e) {
            SynoTorLog.logException(e);
        }
    }

    @Override
    public Object zza() {
        zzdx<Long> sc = zzdy.zza;

        return zzpk.zza.zzb.zza().zza();
    }

    /**
     * Acts as an identity transform that returns the same byte array; any other type throws
     * ClassCastException.
     */
    @Override
    public Object apply(Object obj) {
        return (byte[]) obj;
    }
}
