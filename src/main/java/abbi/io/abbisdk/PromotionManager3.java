/*
 * Turns the campaign list from the server into campaigns ready to show. onPromotionsReceived reads
 * the context and filters the list by caps and statuses. For each remaining campaign it restores
 * stored content or requests it, and responses come back through ContentFetchCallback into
 * processPromotion. processPromotion merges list metadata into the content, saves it, files the id
 * as static or delayed, records priority and group, preloads images and requests linked campaigns.
 * fetchedCount and expectedCount track the batch; when they match, the lists are sorted and
 * default mode is enabled, so expectedCount must be set before any fetch starts.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;
import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.TriggerType;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import app.notifications.support.ValueConverter$$ExternalSyntheticCheckNotZero0;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionManager3 {
    /**
     * SESSION_CNT of the last received context, or null when neither the context nor its user
     * object has one.
     */
    public String sessionCount;
    /**
     * Campaign ids keyed by their events-data key, in processing order; campaigns with an empty
     * key are left out.
     */
    public final Map<String, List<String>> campaignIdsByGroup = new HashMap<>();
    /**
     * Ids with trigger 2 that were under their cap and not excludedId when processed; at batch
     * end, A-B test locked ids are removed and the rest are sorted by priority.
     */
    public final List<String> delayedIds = Collections.synchronizedList(new ArrayList<>());
    /**
     * Ids of campaigns whose class is 7; sorted by priority at batch end.
     */
    public final List<String> staticIds = Collections.synchronizedList(new ArrayList<>());
    /**
     * Campaigns of the current batch that have finished: raised by processPromotion on success and
     * by ContentFetchCallback on failure.
     */
    public final AtomicInteger fetchedCount = new AtomicInteger();
    /**
     * Campaigns the current batch waits for. Set by onPromotionsReceived before any fetch starts;
     * zero after reset.
     */
    public int expectedCount;
    public final Map<Map<String, String>, String> goalsByList = new HashMap<>();  // goals by element uuid -> promotion id
    public final Map<String, IndexRange> priorities = new HashMap<>(); // promotion id -> priority
    /**
     * Ids already requested as links or already processed, so fetchLinkedPromotion requests each
     * one at most once until reset.
     */
    public final Set<String> linkedIds = new HashSet<>();
    /**
     * Ids of the current list plus those added by addPromotion; cachePromotions hands this set to
     * storage.
     */
    public final Set<String> loadedIds = new HashSet<>();
    /**
     * Id that processPromotion keeps out of delayedIds; null after construction and after reset.
     */
    public String excludedId = null;
    /**
     * A-B test data from the last context that carried it; a later context without it leaves this
     * value in place.
     */
    public AbTestAssignment abTests = null;

    public PromotionManager3() {
        excludedId = null;
    }

    /**
     * Registers a campaign played outside the fetched list (preview, editor), so that its
     * priority entry (action URL, timestamp) exists like for fetched ones.
     */
    public void addPromotion(WMPromotionObject promotion) {
        // Without an id there is no key for loadedIds or priorities, so such calls do nothing.
        if (promotion == null || promotion.mPromotionId == null) return;
        loadedIds.add(promotion.mPromotionId);
        // An existing entry, such as one written by processPromotion, is kept rather than
        // replaced.
        if (!priorities.containsKey(promotion.mPromotionId)) {
            priorities.put(promotion.mPromotionId, new IndexRange(promotion.mPriority, promotion.mInSessionCap));
        }
    }

    /** Marks the campaign as the one being shown. */
    public void setCurrentPromotion(WMPromotionObject promotion) {
        PromotionDataManager.instance.activePromotion = promotion;
    }

    /** Forgets the campaigns of the last response, e.g. when the campaign request failed. */
    public void reset() {
        // goalsByList, abTests and sessionCount are not cleared here and carry over to the next
        // list.
        delayedIds.clear();
        staticIds.clear();
        priorities.clear();
        campaignIdsByGroup.clear();
        linkedIds.clear();
        loadedIds.clear();
        fetchedCount.set(0);
        expectedCount = 0;
        excludedId = null;
    }

    /**
     * Copies the list entry's metadata (source) into the fetched content (target) and returns
     * target itself, changed in place. Scalar fields always overwrite, using opt defaults when
     * missing: a source without "cap" gives target cap 0. Actions are copied only when target has
     * none. steps_filter, start_point and elements are copied only when source has them, so
     * otherwise target keeps its own values. Any exception returns a new empty JSONObject instead
     * of target.
     */
    public static JSONObject mergeMetadata(final JSONObject source, JSONObject target) {
        try {
            int docCap = source.optInt("cap");
            target.put("cap", docCap);
            int docPriority = source.optInt("priority");
            target.put("priority", docPriority);
            int docTrigger = source.optInt("trigger");
            target.put("trigger", docTrigger);
            int docType = source.optInt("type");
            target.put("type", docType);
            long docId = source.optLong("_id");
            target.put("_id", docId);
            String docName = source.optString("name");
            target.put("name", docName);
            boolean docEnabled = source.optBoolean("enabled");
            target.put("enabled", docEnabled);

            if (target.optJSONArray("actions") == null) {
                JSONArray docActions = source.optJSONArray("actions");
                target.put("actions", docActions);
            }
            if (source.optJSONObject("steps_filter") != null) {
                JSONObject docFilters = source.optJSONObject("steps_filter");
                target.put("steps_filter", docFilters);
            }
            if (source.optJSONObject("start_point") != null) {
                JSONObject docStartpoint = source.optJSONObject("start_point");
                target.put("start_point", docStartpoint);
            }
            if (source.optJSONObject("elements") != null) {
                JSONObject docStartpoint = source.optJSONObject("elements");
                target.put("elements", docStartpoint);
            }
            return target;
        } catch (Exception ex) {
            SynoTorLog.error("Problem inserting promotion meta data to promotion object: " + ex.getMessage());
            return new JSONObject();
        }
    }

    /**
     * Requests every campaign this one can lead to: each action's CTA, a step's back-cover CTA,
     * and, for SWT walkthroughs, the connected campaign of steps whose type is 7.
     * fetchLinkedPromotion ignores non-campaign links and ids already requested, so every CTA can
     * be passed without checks. An exception stops the walk and is logged.
     */
    public void fetchActionLinks(WMPromotionObject promo) {
        try {
            for (PromotionAction action : promo.mActions) {
                if (action.cta != null) {
                    fetchLinkedPromotion(action.cta);
                }
            }
            if (promo instanceof PromotionStep && ((PromotionStep) promo).backcoverCta != null) {
                fetchLinkedPromotion(((PromotionStep) promo).backcoverCta);
            }
            if (promo.isSWT()) {
                if (promo instanceof WMPromotion) {
                    for (PromotionStep step : ((WMPromotion) promo).steps) {
                        if (step.stepType == 7)
                            fetchLinkedPromotion(step.connectedCampaign);
                    }
                }
            }
        } catch (Exception ex)
        {
            SynoTorLog.error("Error: %s" + ex.getMessage());
        }
    }


    /**
     * Walkthroughs preload each of their steps, a single step preloads itself, and any other kind
     * preloads nothing.
     */
    public void preloadPromotion(WMPromotionObject promo) {
        if (promo.isWalkthrough()) {
            // isWalkthrough is taken to mean the object is a WMPromotion. A null step list
            // preloads nothing.
            List<PromotionStep> steps = ((WMPromotion) promo).steps;
            if(steps != null)
            for (PromotionStep step : steps) {
                preloadImages(step);
            }
        } else if (promo instanceof PromotionStep) {
            PromotionStep step = (PromotionStep) promo;
            preloadImages(step);
        }
    }

    /**
     * Works on the flattened entry widgets, so elements inside groups are reached. For each
     * element it requests campaigns linked from rich-text ops and from the CTA label. It then
     * warms the image cache with an img element's url or a btn element's icon url. An exception
     * not caught inside the loop ends the pass for the remaining elements.
     */
    public final void preloadImages(PromotionStep promo) {
        try {
            List<ElementData> entryWidgets = promo.getEntryWidgets();
            List<ElementData> widgets = new ArrayList<>();
            if (entryWidgets != null) {
                widgets = new ArrayList<>(entryWidgets);
            }

            if (!widgets.isEmpty()) {
                List<ElementData> elementsBtn = flattenElements(widgets);
                for (ElementData w : elementsBtn) {
                    String btnCta = w.ctaLabel;

                    JSONObject json = w.richText;
                    if(json != null) {
                        try {
                            JSONArray ops = json.optJSONArray("ops");
                            if (ops != null) {
                                for (int i = 0; i < ops.length(); i++) {
                                    JSONObject attr = ops.getJSONObject(i).optJSONObject("attributes");
                                    // Ops without a non-empty link attribute are skipped.
                                    if (attr != null && !attr.optString("link").isEmpty()) {
                                        fetchLinkedPromotion(attr.optString("link"));
                                    }
                                }
                            }
                        }catch (Exception ex){
                            SynoTorLog.error("failed to get link from rich text " + ex.getMessage());
                        }
                    }
                    // The label is passed as is; fetchLinkedPromotion returns at once for null or
                    // non-campaign links.
                    fetchLinkedPromotion(btnCta);
                    if (w.type.equals("img")) {
                        String url = w.url;
                        if (!TextUtils.isEmpty(url))
                            ImageCache.getInstance().loadImage(url, null);
                    } else if (w.type.equals("btn")) {
                        // A btn with no style or icon throws here, and the catch skips only that
                        // element's icon.
                        try {
                            JSONObject iconJson = w.style.optJSONObject("icon");
                            String url = iconJson.optString("url");
                            if (!TextUtils.isEmpty(url))
                                ImageCache.getInstance().loadImage(url, null);
                        }catch (Exception ex){
                            //keep going
                        }
                    }
                }
            }
        } catch (Exception ex)
        {
            SynoTorLog.error("Error: %s" + ex.getMessage());
        }
    }


    /**
     * Returns the given elements followed by the descendants of each group, recursively, with the
     * groups themselves kept. Example: [A, G(B, H(C))] gives [A, G] plus flatten([B, H]), which is
     * [B, H] plus [C], so the result is [A, G, B, H, C].
     */
    public final List<ElementData> flattenElements(List<ElementData> promoElementsBtn) {
        List<ElementData> flattenElements = new ArrayList<>(promoElementsBtn);

        for (ElementData w : promoElementsBtn) {
            if (w instanceof GroupWidget) {
                GroupWidget group = (GroupWidget) w;
                List<ElementData> innerWidgets = group.widgets;
                if (innerWidgets != null) {
                    flattenElements.addAll(flattenElements(innerWidgets));
                }
            }
        }

        return flattenElements;
    }


    /**
     * Stores one campaign fetched by id, outside the list batch. The id is written into _id and
     * promotion_id, and the JSON is saved with revision "-1". A default priority entry is added if
     * missing. The parsed campaign is then preloaded and scanned for further links, tagged with
     * the given events source. It does not raise fetchedCount and does not enter delayedIds or
     * staticIds; a null JSON is only logged.
     */
    public static void storePromotion(PromotionManager3 manager, JSONObject promoJSON, String promotionId, int promotionEventsSource) {
        try {
            if (promoJSON != null) {

                promoJSON.put("_id", promotionId);
                promoJSON.put("promotion_id", promotionId);
                PromoStore.getInstance().saveToDb(promotionId, "-1", promoJSON.optString("context_id"), promoJSON.toString());
                if (!manager.priorities.containsKey(promotionId)) {
                    manager.priorities.put(promotionId, new IndexRange());
                }
                WMPromotionObject promotion = WMPromotionObject.promotionWithData(promoJSON);
                if (promotion != null) {
                    promotion.mPromotionId = promotionId;
                    promotion.mPromotionEventsData.source = promotionEventsSource;

                    // pre load all images and fetch linked promotions
                    manager.preloadPromotion(promotion);
                    manager.fetchActionLinks(promotion);
                }
            } else {
                SynoTorLog.error("content promotion of id %s returned empty.", new Object[]{promotionId});
            }
        } catch (Exception e) {
            SynoTorLog.error("Get promotion data by ID error: " + e.getMessage());
        }
    }

    public final void fetchLinkedPromotion(String link) {
        if (link != null && (link.startsWith("abbi://promotion") || link.startsWith("abbi://safestart"))) {
            String linkedId = "";
            // events source: 2 for promotion links, 6 for safe start links
            int promotionEventsSource;
            if (link.startsWith("abbi://promotion")) {
                String[] splittedLink = link.split("promotion/");
                if (splittedLink.length > 1) {
                    linkedId = splittedLink[1];
                }
                promotionEventsSource = 2;
            } else {
                SafeStartLink safeStartLink = new SafeStartLink(link);
                if (safeStartLink.promotionId != null)
                    linkedId = safeStartLink.promotionId;
                promotionEventsSource = 6;
            }
            // Ids that do not parse as a long end here. Parsed values of zero or less are ignored
            // as well.
            long id;
            try {
                id = Long.parseLong(linkedId);
            } catch (NumberFormatException ex) {
                SynoTorLog.error("==ERR Failed to parse linked promotion" + ex.getMessage());
                return;
            }
            if (id > 0L) {
                try {
                    // linkedIds also holds ids processed from the list, so a link to a campaign
                    // already loaded is not requested again. The id is recorded before the
                    // request, so a failed request is not retried until reset.
                    if (!linkedIds.contains(linkedId)) {
                        linkedIds.add(linkedId);
                        ApiManager.getInstance().getPromotion(linkedId, "-1", new PromotionLinkCallback(this, linkedId, promotionEventsSource));
                    }
                } catch (Exception ex) {
                    SynoTorLog.logException(ex);
                    SynoTorLog.error("==ERR Failed to parse linked promotion" + ex.getMessage());
                }
            }
        }
    }

    /**
     * Bubble sort in place that moves the id with the larger startIndex forward, leaving
     * descending startIndex order. Example: [1, 3, 2] becomes [3, 1, 2] after the first compare,
     * then [3, 2, 1]. The compare is strict, so equal values keep their order. An id with no
     * IndexRange is never swapped with its neighbours.
     */
    public final void sortByPriority(List<String> listToSort, Map<String, IndexRange> idToRank) {
        try {
            int length = listToSort.size();
            for (int j = 0; j < length; j++)
                for (int i = 0; i < length - 1; i++) {
                    IndexRange iRange = idToRank.get(listToSort.get(i));
                    IndexRange jRange = idToRank.get(listToSort.get(i + 1));
                    if (iRange != null && jRange != null && jRange.startIndex > iRange.startIndex) {
                        String tmp = listToSort.get(i + 1);
                        listToSort.set(i + 1, listToSort.get(i));
                        listToSort.set(i, tmp);
                    }
                }
        } catch (Exception ex) {
            SynoTorLog.error(ex.getMessage());
        }
    }

    /**
     * Keeps the list entries that may show now. Tracking state returns the input unchanged.
     * Otherwise a disabled campaign is dropped unless simulator state is on. Each remaining
     * campaign must be under its cap and pass Hasher.isAllowedBySessions with its between-sessions
     * interval and type. Status never drops it, and maybe holds it until a stored time passes. An
     * empty, ok, close or unknown status uses only the cap and session check. Example: with cap 3,
     * 2 impressions pass and 3 do not.
     */
    public final List<JSONObject> filterByImpressions(List<JSONObject> camps) {
        if (SessionStateHolder.getInstance().hasTrackingState()) {
            return camps;
        }
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject p : camps) {
            if (!(SessionStateHolder.getInstance().hasSimulatorState() || p.optBoolean("enabled", false))) {
                continue;
            }
            String pId = p.optString("_id");
            int pCap = p.optInt("cap", 1);
            // a cap of -1 means unlimited, interpreted as Integer.MAX_VALUE
            if (pCap == -1) {
                pCap = Integer.MAX_VALUE;
            }
            String pFreqType = "";
            // Without a frequency block the interval stays 1 and the type empty; a betweenSessions
            // block without an interval gives 0.
            int pCapBetweenS = 1;
            try {
                final JSONObject pFreq = p.optJSONObject("frequency");
                if (pFreq != null) {
                    JSONObject pFBS = pFreq.optJSONObject("betweenSessions");
                    if (pFBS != null) {
                        pCapBetweenS = pFBS.optInt("interval");
                        pFreqType = pFBS.optString("type");
                    }
                }
            } catch (Exception ex) {
                SynoTorLog.error("" + ex.getMessage());
            }

            PromoStore promoStore = PromoStore.getInstance();
            final String status = promoStore.getPromoStatus(pId);

            final int impressions = promoStore.getImpressionCount(pId);
            if (TextUtils.isEmpty(status)) {
                if (impressions < pCap && Hasher.isAllowedBySessions(pId, pCapBetweenS, pFreqType)) {
                    result.add(p);
                } else {
                    SynoTorLog.info(String.format("Campaign %s will not be shown because it reached its impression limit", pId));
                }
                continue;
            }

            switch (status) {
                case "abbi://ok":
                    if (impressions < pCap && Hasher.isAllowedBySessions(pId, pCapBetweenS, pFreqType)) {
                        result.add(p);
                    } else {
                        SynoTorLog.info(String.format("Campaign %s will not be shown because it reached its impression limit", pId));
                    }
                    break;
                case "abbi://never":
                    SynoTorLog.info(String.format("Campaign %s will not be shown because CTA never was tapped", pId));
                    break;
                case "abbi://maybe":
                    TimedState timedState = promoStore.promoStatuses.get(pId);
                    Long availableTime = null;
                    String savedStatus = null;
                    if (timedState != null) {
                        availableTime = timedState.time;
                    }
                    if (timedState != null) {
                        savedStatus = timedState.state;
                    }
                    boolean availableMaybe = false;
                    long now = new Date().getTime();
                    // Maybe is released only when the in-memory timed state also says maybe and
                    // its time is not in the future; a missing timed state keeps the campaign out.
                    if (availableTime != null && savedStatus != null && savedStatus.equals("abbi://maybe")) {
                        if (now >= availableTime) {
                            availableMaybe = true;
                        }
                    }
                    if (availableMaybe) {
                        if (impressions < pCap && Hasher.isAllowedBySessions(pId, pCapBetweenS, pFreqType)) {
                            result.add(p);
                        } else {
                            SynoTorLog.info(String.format("Campaign %s will not be shown because it reached its impression limit", pId));
                        }
                    } else {
                        SynoTorLog.info(String.format("Campaign %s will not be shown because it is waiting for maybe period to pass", pId));
                    }
                    break;
                case "abbi://close":
                default:
                    if (impressions < pCap && Hasher.isAllowedBySessions(pId, pCapBetweenS, pFreqType)) {
                        result.add(p);
                    } else {
                        SynoTorLog.info(String.format("Campaign %s will not be shown because it reached its impression limit", pId));
                    }
                    break;
            }
        }

        // remove excluded campaigns
        try
        {
            // Entries that ImpressionFilter reports as excluded from the full input are removed
            // from the result with List.remove, one occurrence each.
            for (JSONObject impExcluded : (ArrayList<JSONObject>) ImpressionFilter.getExcluded(camps))
            {
                result.remove(impExcluded);

            }
        }catch (Exception e)
        {
            SynoTorLog.error(e.getMessage());
        }

        return result;
    }

    /**
     * Passes only each step's top-level entry widgets on, so an onboarding list nested inside
     * another group is not reached.
     */
    public final void handleOnBoardingGoals(WMPromotionObject promotionObject) {
        try {
            if (promotionObject.isWalkthrough()) {
                WMPromotion steps = (WMPromotion) promotionObject;
                for (PromotionStep step : steps.steps) {
                    if (step.getEntryWidgets() != null) {
                        for (ElementData element : step.getEntryWidgets()) {
                            collectOnBoardingGoals(promotionObject.mPromotionId, element);
                        }
                    }
                }
            } else {
                if (promotionObject instanceof PromotionStep) {
                    PromotionStep step = (PromotionStep) promotionObject;
                    List<ElementData> widgets = step.getEntryWidgets();
                    if (widgets != null) {
                        for (ElementData element : widgets) {
                            collectOnBoardingGoals(promotionObject.mPromotionId, element);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            SynoTorLog.error("Failed to handle with OnBoarding Goals " + ex.getMessage());
        }
    }

    /**
     * For an onboarding-list group, maps the uuid of each direct onboarding-list-item child to its
     * completionGoal style value, or "" when that is absent. The map is stored as a key pointing
     * to the campaign id. The oblist_ attribute is seeded with the GoalsManager percentage only
     * when the user has none, so recorded progress is kept.
     */
    @SuppressLint("DefaultLocale")
    public final void collectOnBoardingGoals(String promotionID, ElementData element) {
        try {
            if (element instanceof GroupWidget) {
                String groupType = ((GroupWidget) element).groupType;
                if (groupType != null && groupType.equals("onboarding-list")) {
                    List<ElementData> subElements = ((GroupWidget) element).widgets;
                    Map<String, String> goalsByElement = new HashMap<>();
                    if (subElements != null) {
                        for (ElementData subElement : subElements) {
                            String groupSubType = subElement instanceof GroupWidget ? ((GroupWidget) subElement).groupType : null;
                            if (groupSubType != null && groupSubType.equals("onboarding-list-item")) {
                                goalsByElement.put(subElement.uuid, subElement.style.optString("completionGoal", ""));
                            }
                        }
                    }
                    // The map is stored even when empty. Maps compare by content, so two lists
                    // with identical item goals share one key, and the later campaign id wins.
                    goalsByList.put(goalsByElement, promotionID);
                    if (UserData.getInstance().userAttributes.getAttribute("oblist_" + promotionID) == null)
                        ABBI.setUserAttribute("oblist_" + promotionID, GoalsManager.getInstance().countPercentage(promotionID));

                }
            }
        } catch (Exception ex) {
            SynoTorLog.error("Failed to parse goals " + ex.getMessage());
        }
    }

    /**
     * Called by onPromotionsReceived when the response has no list or nothing is left to fetch.
     */
    public void setDataFetchedState() {
        EventBroadcaster.instance.broadcastEvent("synotor.sdk.DATA_FETCHED", null);
    }

    /**
     * Builds one log entry per list entry. Example: index 0, id 55, cap -1, no key, priority 2,
     * one impression gives "1. \tCampaign 55 with unlimited impressions with priority 2 was seen 1
     * times" plus a newline. Any previous-session and CTA lines follow.
     */
    public final String describeCampaign(int paramVer, JSONObject p) {
        StringBuilder builder = new StringBuilder();

        String pId = p.optString("_id");
        int pCap = p.optInt("cap", 1);
        String capText = (pCap == -1) ? "unlimited impressions" : "impression limit " + pCap;
        builder.append((paramVer + 1)).append(". \t").append(String.format("Campaign %s with ", pId)).append(capText);
        String pKey = p.optString("key");
        builder.append((TextUtils.isEmpty(pKey)) ? "" : String.format(" with API trigger key %s", pKey));
        int priority = p.optInt("priority", 1);
        builder.append(" with priority " + priority);
        int impressions = PromoStore.getInstance().getImpressionCount(pId);
        builder.append(" was seen ").append(impressions).append(" times\n");
        if (ApiManager.getInstance().isPromoSeenBeforeSession(pId)) {
            builder.append(String.format("\tCampaign %s was seen in a previous session\n", pId));
        }
        // stored entries are "<campaign id>,<cta>"
        List<String> ctasTriggered = new ArrayList<>();
        for (String triggeredCta : CtaTriggerTracker.getInstance().currentSessionTriggers) {
            // The trailing comma keeps id 5 from matching entries of campaign 55; CTA "ANY" is not
            // listed.
            if (triggeredCta.startsWith(pId + ",")) {
                String[] ctaParts = triggeredCta.split(",");
                if (ctaParts.length > 1 && !ctaParts[1].equals("ANY")) {
                    ctasTriggered.add(ctaParts[1]);
                }
            }
        }
        if (!ctasTriggered.isEmpty()) {
            builder.append(String.format("\tCampaign %s was interacted by these CTAs: ", pId)).append(ctasTriggered).append("\n");
        }

        return builder.toString();
    }

    /**
     * Handles one campaign's content (rawCtx) together with its list entry (promoInfoJS). With
     * isCached true, as from ContentFetchCallback, the merged JSON is saved with the list's
     * revision id. With false, as for restored content, only the id and context id are saved. A
     * null rawCtx returns before the completion check. A parse failure leaves fetchedCount
     * unchanged, so that campaign is not counted.
     */
    public final void processPromotion(JSONObject rawCtx, JSONObject promoInfoJS, boolean isCached) {
        if (rawCtx == null) {
            return;
        }

        try {
            final String promoId = promoInfoJS.optString("_id");
            rawCtx.put("promotion_id", promoId);
            JSONObject mergedContextMeta = mergeMetadata(promoInfoJS, rawCtx);
            WMPromotionObject promo = WMPromotionObject.promotionWithData(mergedContextMeta);
            if (promo != null) {
                // Marking the id stops fetchLinkedPromotion from requesting it again as a link.
                linkedIds.add(promoId);
                String contextId = "";
                JSONObject promotionContext = promoInfoJS.optJSONObject("context");
                if (promotionContext != null)
                    contextId = promotionContext.optString("id");
                if (isCached) {
                    PromoStore.getInstance().saveToDb(promoId, promoInfoJS.optString("revision_id"), contextId, mergedContextMeta.toString());
                } else {
                    PromoStore promoStore = PromoStore.getInstance();
                    // on the main thread the write is handed to a background task
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        TaskExecutors.executeParallel(new SaveIdTask(promoStore, promoId, contextId));
                    } else {
                        promoStore.database.saveId(promoId, contextId);
                    }
                }
                // Class 7 goes to staticIds regardless of cap. Trigger 2 goes to delayedIds only
                // while under cap and not excludedId. Other triggers enter neither list but still
                // get a priority entry.
                boolean isStatic = promo.mCls == 7;
                if (isStatic) {
                    staticIds.add(promoId);
                } else if (promo.mTrigger == 2) {
                    long impressions = PromoStore.getInstance().getImpressionCount(promo.mPromotionId);
                    boolean reachedCap = impressions >= promo.mCap;
                    if (!reachedCap && !promoId.equals(excludedId)) {
                        delayedIds.add(promoId);
                    }
                }
                // Unlike addPromotion, this replaces any existing priority entry.
                priorities.put(promoId, new IndexRange(promo.mPriority, promo.mInSessionCap));
                String campaignGroup = promo.mPromotionEventsData.key;
                if (!TextUtils.isEmpty(campaignGroup)) {
                    if (campaignIdsByGroup.containsKey(campaignGroup)) {
                        campaignIdsByGroup.get(campaignGroup).add(promoId);
                    } else {
                        List<String> campIds = new ArrayList<>();
                        campIds.add(promoId);
                        campaignIdsByGroup.put(campaignGroup, campIds);
                    }
                }

                preloadPromotion(promo);
                handleOnBoardingGoals(promo);
                fetchActionLinks(promo);
                // The trigger text is "Static" only when TriggerType maps mTrigger to 1, "Unknown"
                // for any other nonzero trigger, and empty for 0.
                SynoTorLog.info("Campaign " + promo.mPromotionId + " was fetched from server:\nCampaign type - " + (promo.mCls != 0 ? ValueConverter$$ExternalSyntheticCheckNotZero0.label(promo.mCls) : "") + " ; " + "Campaign trigger - " + (promo.mTrigger != 0 ? TriggerType.toJsonValue(promo.mTrigger) == 1 ? "Static" : "Unknown" : "") + "\n");

                fetchedCount.incrementAndGet();
            }
        } catch (Exception ex) {
            SynoTorLog.error("===ERR getPromotionContent " + ex.getMessage());
        }
        // Runs on every call, even after a caught exception. Whichever campaign finishes last,
        // here or in ContentFetchCallback.onError, sorts the lists and enables default mode.
        // Example: with expectedCount 3, the third increment triggers it.
        if (fetchedCount.get() == expectedCount) {
            if (abTests != null) {
                delayedIds.removeAll((List<String>) abTests.lock);
            }
            sortByPriority(delayedIds, priorities);
            sortByPriority(staticIds, priorities);
            PromotionDataManager.instance.enableDefaultMode();
        }
    }

    /**
     * Returns the stored JSON for the id, or null when nothing is stored or the stored text does
     * not parse.
     */
    public final JSONObject getCachedPromotion(String promotionId) {
        String dbValue = PromoStore.getInstance().getDbValue(promotionId);
        if (dbValue != null) {
            try {
                return new JSONObject(dbValue);
            } catch (Exception ex) {
                SynoTorLog.error(ex.getMessage());
            }
        }
        return null;
    }

    /**
     * Records all ids first and saves them in the background. Then each campaign is fetched again
     * when its revision changed, or when it has no revision or the check fails. Otherwise it is
     * restored from storage, or fetched when nothing is stored.
     */
    public final void cachePromotions(List<JSONObject> toFetch) {
        for (JSONObject promoInfoJS : toFetch) {
            loadedIds.add(promoInfoJS.optString("_id"));
        }
        PromoStore promoStore = PromoStore.getInstance();
        // Either way the id set is written by a parallel task; off the main thread a different
        // task writes straight to the database object.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            TaskExecutors.executeParallel(new SaveKeysRunnable(promoStore, loadedIds));
        } else {
            TaskExecutors.executeParallel(new StorageKeysTask(promoStore.database, loadedIds));
        }
        for (JSONObject promoInfoJS : toFetch) {
            final String promoId = promoInfoJS.optString("_id");
            // Stays true when the revision is empty or isPromoChanged throws, so unclear cases are
            // fetched from the server.
            boolean fetchFromAPI = true;
            try {
                String revision_id = promoInfoJS.optString("revision_id");
                if (!TextUtils.isEmpty(revision_id)) {
                    fetchFromAPI = PromoStore.getInstance().isPromoChanged(promoId, revision_id);
                }
            } catch (Exception ex) {
                SynoTorLog.error("Failed to handle with cached promotion");
            }
            if (fetchFromAPI) {
                try {
                    String promotionId = promoInfoJS.optString("_id");

                    SynoTorLog.debug("promotion : " + promotionId + " has new revisionId, taking promotion from the server");
                    ApiManager.getInstance().getPromotion(promotionId, "-1", new ContentFetchCallback(this, promoInfoJS));
                } catch (Exception ex) {
                    SynoTorLog.logException(ex);
                    SynoTorLog.error("==ERR Failed to parse promotion" + ex.getMessage());
                }
            } else {
                try {
                    String dbValStr = PromoStore.getInstance().getDbValue(promoId);
                    if (dbValStr != null) {
                        // false marks restored content, so processPromotion saves only the id and
                        // context instead of the full JSON again.
                        processPromotion(new JSONObject(dbValStr), promoInfoJS, false);
                    } else {
                        ApiManager.getInstance().getPromotion(promoId, "-1", new ContentFetchCallback(this, promoInfoJS));
                    }
                } catch (Exception ex) {
                    SynoTorLog.error("failed to loadPromotionContent " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Entry point for the campaign-list response; a missing __ctx__ object ends processing with a
     * log. The context updates element tracking and becomes PromotionManager's promotionContext.
     * The session count falls back to user.SESSION_CNT in the context source. The list under "*"
     * is logged, filtered and joined with the API-triggered campaigns before expectedCount is set
     * and fetching begins.
     */
    public void onPromotionsReceived(JSONObject response, boolean cache) {
        try {
            JSONObject rawCtx = response.getJSONObject("__ctx__");
            ConfigHolder config = new ConfigHolder(rawCtx);
            try {
                if (config.getElements() != null) {
                    ElementStateTracker.getInstance().updateElements(config.getFilterElementIds(), config.getElements());
                }
            }catch (Exception e)
            {
                SynoTorLog.error(e.toString());
            }
            PromotionManager.getInstance().promotionContext = config;
            String sessionCnt = (String) config.sessionCnt;
            if (sessionCnt == null) {
                try {
                    sessionCnt = ((JSONObject) config.source).getJSONObject("user").getString("SESSION_CNT");
                    config.sessionCnt = sessionCnt;
                } catch (Exception e) {
                    SynoTorLog.error("getSessionCNT() Exception error: %s", new Object[]{e.getMessage()});
                    sessionCnt = null;
                }
            }
            sessionCount = sessionCnt;
            JSONObject userABTests = rawCtx.optJSONObject("ab_testings");
            if (userABTests != null) {
                this.abTests = new AbTestAssignment(userABTests);
            }
            JSONArray promoJSListJS = response.optJSONArray("*");
            if (promoJSListJS != null) {
                List<JSONObject> promoToFetch = new ArrayList<>();

                StringBuilder paramVer = new StringBuilder();
                paramVer.append("List of campaigns received:\n");
                for (int i = 0; i < promoJSListJS.length(); i++) {
                    JSONObject promoInfoJS = promoJSListJS.getJSONObject(i);
                    paramVer.append(describeCampaign(i, promoInfoJS));
                    promoToFetch.add(promoInfoJS);
                }
                if (!promoToFetch.isEmpty())
                    SynoTorLog.info(paramVer.toString());
                List<JSONObject> filteredPromotions = filterByImpressions(promoToFetch);
                List<JSONObject> apiTriggeredCampaigns = new ArrayList<>();
                for (JSONObject apiCamp : promoToFetch) {
                    if (!TextUtils.isEmpty(apiCamp.optString("key"))) {
                        apiTriggeredCampaigns.add(apiCamp);
                    }
                }
                // Campaigns with a non-empty key are kept even when filterByImpressions dropped
                // them. Both lists hold the same objects from promoToFetch, so a campaign in both
                // is counted once.
                Set<JSONObject> promoToFetchSet = new HashSet<>();
                promoToFetchSet.addAll(filteredPromotions);
                promoToFetchSet.addAll(apiTriggeredCampaigns);
                List<JSONObject> toFetch = new ArrayList<>(promoToFetchSet);
                // Must be set before any fetch below, because processPromotion can run
                // synchronously in the branches that follow and compares fetchedCount against it.
                expectedCount = toFetch.size();

                if (toFetch.isEmpty()) {
                    setDataFetchedState();
                } else if (cache && !SessionStateHolder.getInstance().hasSimulatorState()) {
                    try {
                        for (JSONObject promoInfoJS : toFetch) {
                            String cpId = promoInfoJS.optString("_id");
                            JSONObject rawCtxMirror = getCachedPromotion(cpId);
                            if (rawCtxMirror == null) {
                                ApiManager.getInstance().getPromotion(cpId, "-1", new ContentFetchCallback(this, promoInfoJS));
                            } else {
                                processPromotion(rawCtxMirror, promoInfoJS, false);
                            }
                        }
                    } catch (Exception ex) {
                        SynoTorLog.error(ex.getLocalizedMessage());
                    }
                } else {
                    cachePromotions(toFetch);
                }
                // The cleanup gets the full unfiltered list on its own thread, so oblist_
                // attributes are cleared only for campaigns missing from the whole response.
                if(!promoToFetch.isEmpty()){
                    Thread removeUnnecessaryOb = new Thread(new OnBoardingCleanupTask(promoToFetch));
                    removeUnnecessaryOb.start();
                }
            } else {
                setDataFetchedState();
            }
        } catch (Exception ex) {
            SynoTorLog.error("failed to get data " + ex.getMessage());
        }
    }
}
