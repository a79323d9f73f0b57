/*
 * Singleton that holds the raw promotion JSON and a PromotionManager3 state built from it, and
 * passes promotion actions on to other managers. setPromoData2 replaces the JSON, feeds it into
 * the state and saves it unless a simulator state is active. restartPromoData2 rebuilds the state
 * from the last JSON. The other methods read or change the state's id lists, priority ranges and
 * A/B test map, or launch and load single promotions.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;
import abbi.io.abbisdk.model.WMPromotionObject;

import org.json.JSONObject;

public class PromotionDataManager {

	/**
	 * Created when the class loads, and all callers share this one instance.
	 */
	public static final PromotionDataManager instance = new PromotionDataManager();

	public JSONObject promoData = new JSONObject();

	public WMPromotionObject activePromotion;

	public WMPromotionObject pendingPromotion;

	public boolean defaultMode = false;

	public PromotionManager3 promoState = new PromotionManager3();

	public final void launchPromotion(WMPromotionObject promotion) {
		if (promotion == null) return;

		// a launcher is not started while a launcher shoutout is present
		if (promotion.isLauncher() && PromotionManager2.getInstance().launcherShoutout != null) return;

		// The trigger is read from the promotion's events data. If that data is null, a
		// NullPointerException escapes, because this method catches nothing.
		PromotionManager2.getInstance().startPromotion(promotion, promotion.mPromotionEventsData.trigger);
	}

	public String getActionUrl(String promotionId) {
		// The label of the stored priority range is returned, or null when no range exists for the
		// id.
		IndexRange r = this.promoState.priorities.get(promotionId);
		return r != null ? r.label : null;
	}

	public void fetchFirstPromotion(String promotionId) {
		PromotionManager3 promoState = this.promoState;
		try {
			// excludedId is set on every call, even when the id was already requested.
			promoState.excludedId = promotionId;
			// linkedIds stops a second request for the same id. The id is added to loadedIds
			// before the request is sent.
			if (!promoState.linkedIds.contains(promotionId)) {
				promoState.linkedIds.add(promotionId);
				promoState.loadedIds.add(promotionId);
				ApiManager.getInstance().getPromotion(promotionId,
						"-1", new PromotionRefreshCallback(promoState, promotionId, 3));
			}
		} catch (Exception e) {
			SynoTorLog.error("==ERR Failed to get first promotion" + e.getMessage());
		}
	}

	public WMPromotionObject loadPromotionFromCache(String promotionId) {
		String dbValue = PromoStore.getInstance().getDbValue(promotionId);
		// Returns null when nothing is cached or the cached text can't be parsed into a promotion.
		// Parse errors are logged.
		if (dbValue != null) {
			try {
				return WMPromotionObject.promotionWithData(new JSONObject(dbValue));
			} catch (Exception e) {
				SynoTorLog.error(e.getMessage());
			}
		}
		return null;
	}

	// updates the A/B test entry whose value is this promotion
	public void dismissPromotion(String promotionId) {
		AbTestAssignment assignment = this.promoState.abTests;
		String key = null;
		if (assignment != null) {
			// Linear search for the first key whose value equals the id. If several keys map to
			// it, only the first in iteration order is updated.
			for (String k : ((java.util.Map<String, String>) assignment.data).keySet()) {
				String id = ((java.util.Map<String, String>) assignment.data).get(k);
				if (id != null && id.equals(promotionId)) {
					key = k;
					break;
				}
			}
			if (key != null) {
				this.promoState.abTests.setAbTestUserAttribute(key, promotionId, true);
			}
		}
	}

	public void removePromotionFromList(String promotionId) {
		PromotionManager3 promoState = this.promoState;
		try {
			IndexRange r = promoState.priorities.get(promotionId);
			// A delayed id is dropped only when its type has reached endIndex - 1 or its label is
			// one of the two listed links. Example: type 2 with endIndex 3 removes it; type 1 with
			// endIndex 3 keeps it unless the label matches.
			if (promoState.delayedIds.contains(promotionId) && r != null) {
				if (r.type >= r.endIndex - 1
					|| r.label != null && (r.label.equals("abbi://never") || r.label.equals("abbi://maybe"))) {
					promoState.delayedIds.remove(promotionId);
				}
			}
		} catch (Exception e) {
			SynoTorLog.error("Can't remove promotion from list: " + e.toString());
		}
	}

	public void enableDefaultMode() {
		this.defaultMode = true;
		SynoTorLog.info("====================== DEFAULT  MODE ====================");
		if (SessionStateHolder.getInstance().hasSimulatorState()) {
			SynoTorLog.info("====================== SIMULATE  MODE ====================");
		}
		PromotionTracker2.INSTANCE.startSampling2();
		// The data-fetched event is broadcast with a null payload.
		EventBroadcaster.instance.broadcastEvent("synotor.sdk.DATA_FETCHED", null);
	}

	public void clearAllPromotions() {
		PromotionManager3 promoState = this.promoState;
		try {
			// Only delayedIds and staticIds are emptied. linkedIds, loadedIds and priorities are
			// kept.
			promoState.delayedIds.clear();
			promoState.staticIds.clear();
		} catch (Exception e) {
			SynoTorLog.error("Couldn't clearAllPromotionArrays %s", e.getMessage());
		}
	}

	/**
	 * Synchronized so that concurrent calls don't interleave swapping the JSON with updating the
	 * state.
	 */
	public synchronized void setPromoData2(JSONObject data, boolean fromCache) {
		try {
			// setting promoData.
			this.promoData = data;

			// updating the promoState with promotions data.
			this.promoState.onPromotionsReceived(data, fromCache);

			// storing PowerMode data in shared preferences.
			if (!SessionStateHolder.getInstance().hasSimulatorState()) {
				// The whole JSON is stored as one string under PROMOTION_DATA. While a simulator
				// state is active, nothing is saved.
				SecureDataStore.getInstance().storeSecureData("PROMOTION_DATA", data.toString());
			}
		} catch (Exception e) {
			SynoTorLog.error("setPromoData() crashed. error: " + e.getMessage());
		}
	}

	public void restartPromoData2() {
		try {
			this.defaultMode = false;
			// A new state object replaces the old one, so anything held only in the old state is
			// dropped. The stored JSON is replayed as not coming from cache.
			this.promoState = new PromotionManager3();
			this.promoState.onPromotionsReceived(this.promoData, false);
		} catch (Exception e) {
			SynoTorLog.error("restartPromoData() crashed. error: " + e.getMessage());
		}
	}

}
