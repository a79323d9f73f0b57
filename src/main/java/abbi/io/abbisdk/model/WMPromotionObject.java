/*
 * Parses a promotion definition from JSON into shared fields and writes it back with toJson.
 * promotionWithData reads the "cls" string through parseCls and builds the matching subclass,
 * whose constructor receives the same JSON. The resulting mCls code then drives isLauncher, isSWT
 * and isWalkthrough.
 */
package abbi.io.abbisdk.model;

import abbi.io.abbisdk.CtaData;
import abbi.io.abbisdk.DraggableBubbleModel;
import abbi.io.abbisdk.PromotionAction;
import abbi.io.abbisdk.SynoTorLog;
import abbi.io.abbisdk.WMPromotion;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.notifications.support.ValueConverter$$ExternalSyntheticCheckNotZero0;

import org.json.JSONArray;
import org.json.JSONObject;

public class WMPromotionObject {
	/**
	 * Code from parseCls, where 0 means unrecognised.
	 */
	public int mCls;
	public String mPromotionId;
	public int mTrigger;
	public String mUrl;
	public int mPriority;
	/**
	 * Total display cap; -1 in the JSON is stored as Integer.MAX_VALUE to mean unlimited.
	 */
	public int mCap;
	public int mInSessionCap;
	public String mName;
	public boolean mIsActive;
	public boolean mWasImpressionSent;
	public List<PromotionAction> mActions;
	/**
	 * Null when the JSON has no "accessibility" object; otherwise holds that object's
	 * requestAccessibilityFocus flag.
	 */
	public Boolean mIsRequestAccessibilityFocus;
	public String mDirection;
	public PromotionEventsData mPromotionEventsData;
	public String mRevisionId;
	public String mCampaignRevisionId;
	public long mPromotionRevisionId;
	public String mUiType;
	public ArrayList<Long> mLabels;
	public JSONObject mFrequencyObject;

	/**
	 * Sets non-null defaults. The JSON constructor runs this first, so every field it doesn't
	 * override keeps these values, and mPromotionEventsData exists before its trigger is assigned.
	 */
	public WMPromotionObject() {
		mPromotionId = "";
		mActions = new ArrayList<>();
		mInSessionCap = 1;
		mDirection = "ltr";
		mRevisionId = "-1";
		mCampaignRevisionId = "";
		mLabels = new ArrayList<>();
		mFrequencyObject = new JSONObject();
		mPromotionEventsData = new PromotionEventsData();
	}

	/**
	 * The cast assumes that mCls 2 or 3 implies a WMPromotion, as promotionWithData
	 * builds it.
	 */
	public boolean isCampaignHasAutoSteps() {
		if (!isWalkthrough()) {
			return false;
		}
		for (PromotionStep step : ((WMPromotion) this).steps) {
			if (step.isAutomationEnabled()) {
				return true;
			}
		}
		return false;
	}

	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		try {
			if (mCls != 0) {
				result.put("cls", ValueConverter$$ExternalSyntheticCheckNotZero0.getType(mCls));
			}
			// Unknown is skipped because toJsonValue throws for it; an exception here would end
			// the try and drop every later field.
			if (mTrigger != TriggerType.Unknown) {
				result.put("trigger", TriggerType.toJsonValue(mTrigger));
			}
			result.put("key", mPromotionEventsData.key);
			// An empty id is written as 0. A non-numeric id makes parseLong throw, which is caught
			// below, so the result keeps only cls, trigger and key.
			long promotionId = TextUtils.isEmpty(mPromotionId) ? 0 : Long.parseLong(mPromotionId);
			result.put("_id", promotionId);
			result.put("url", mUrl);
			result.put("priority", mPriority);
			result.put("cap", mCap);
			result.put("name", mName);
			result.put("enabled", mIsActive);
			result.put("promotion_revision_id", mPromotionRevisionId);
			result.put("direction", mDirection);
			result.put("revision_id", mRevisionId);
			result.put("frequency", mFrequencyObject);
			if (mUiType != null) {
				result.put("ui_type", mUiType);
			}

			JSONArray arr = new JSONArray();
			for (int i = 0; i < mActions.size(); i++) {
				arr.put(i, mActions.get(i).toJson());
			}
			result.put("actions", arr);
		} catch (Exception e) {
			SynoTorLog.error(String.valueOf(e.getMessage()));
		}
		return result;
	}

	public WMPromotionObject(JSONObject promoObj) {
		this();

		mPromotionId = promoObj.optString("_id");
		int promotionTrigger = promoObj.optInt("trigger");
		// JSON -1 maps to TriggerApi and 1 to Static, mirroring TriggerType.JsonValue. A missing
		// trigger reads as 0 and, like any other value, gives Unknown, while the events data keeps
		// its LabelAuto default.
		switch (promotionTrigger) {
			case -1: {
				mPromotionEventsData.trigger = PromotionEnums.PromotionLabel.LabelTriggerApi;
				mTrigger = TriggerType.TriggerApi;
				break;
			}

			case 1: {
				mPromotionEventsData.trigger = PromotionEnums.PromotionLabel.LabelStatic;
				mTrigger = TriggerType.Static;
				break;
			}

			default: {
				mTrigger = TriggerType.Unknown;
				break;
			}
		}
		mUrl = promoObj.optString("url");
		mPriority = promoObj.optInt("priority", 1);
		mCap = promoObj.optInt("cap", 1);
		if (mCap == -1) {
			mCap = Integer.MAX_VALUE;
		}

		try {
			// Replaces the empty default, so a promotion without "frequency" leaves this field
			// null.
			mFrequencyObject = promoObj.optJSONObject("frequency");
			if (mFrequencyObject != null) {
				JSONObject inSessionObj = mFrequencyObject.optJSONObject("inSession");
				if (inSessionObj != null) {
					// Only impressions-type in-session frequency changes the cap; for example
					// interval 3 gives 3, a missing interval gives 1, and -1 gives
					// Integer.MAX_VALUE.
					if (inSessionObj.optString("type").equals("impressions")) {
						mInSessionCap = inSessionObj.optInt("interval", 1);
						//in-session capping value equals to -1 means unlimited
						if (mInSessionCap == -1){
							mInSessionCap = Integer.MAX_VALUE;
						}
					}
				}
			}
		} catch (Exception e) {
			SynoTorLog.error(String.valueOf(e.getMessage()));
		}


		mName = promoObj.optString("name");
		mIsActive = promoObj.optBoolean("enabled");

		String clsName = promoObj.optString("cls");
		mCls = parseCls(clsName);

		mPromotionEventsData.key = promoObj.optString("key", "");
		mCampaignRevisionId = promoObj.optString("campaign_revision_id");
		mPromotionRevisionId = promoObj.optLong("promotion_revision_id", 1);
		mRevisionId = promoObj.optString("revision_id", "-1");
		mUiType = promoObj.optString("ui_type");
		JSONArray promotionActionsArray = promoObj.optJSONArray("actions");
		if (promotionActionsArray != null) {
			for (int i = 0; i < promotionActionsArray.length(); i++) {
				// Each action is parsed in its own try, so one bad entry is logged and skipped
				// while the rest are still added.
				try {
					PromotionAction item = new PromotionAction(promotionActionsArray.getJSONObject(i));
					mActions.add(item);
				} catch (Exception e) {
					SynoTorLog.error("Can't add action object from JSON - " + e.getMessage());
				}
			}
		}

		if (mName == null) {
			mName = promoObj.optString("name");
		}

		// Falls back to the "promotionID" key when "_id" is missing or empty.
		if (TextUtils.isEmpty(mPromotionId)) {
			mPromotionId = promoObj.optString("promotionID");
		}

		JSONObject accessibilityObject = promoObj.optJSONObject("accessibility");
		mIsRequestAccessibilityFocus = null != accessibilityObject ? accessibilityObject.optBoolean("requestAccessibilityFocus") : null;

		mDirection = promoObj.optString("direction", "ltr"); //default direction is left-to-right

		try {
			// A single try covers the whole loop, so the first non-numeric entry stops it; for
			// example [5, "x", 7] leaves mLabels as [5].
			JSONArray campaignLabelsArray = promoObj.optJSONArray("campaign_labels");
			if (campaignLabelsArray != null) {
				for (int i = 0; i < campaignLabelsArray.length(); i++) {
					mLabels.add(campaignLabelsArray.getLong(i));
				}
			}
		} catch (Exception e) {
			SynoTorLog.error("Failed to handle with promotion label " + e.getMessage());
		}
	}

	/**
	 * Returns null when "cls" is unrecognised or maps to a code with no case below (4, 5, 9, 10,
	 * 11 or 12). "version" defaults to 0 and is passed to the step, launcher and walkthrough
	 * constructors.
	 */
	public static WMPromotionObject promotionWithData(JSONObject promotionData) {
		int version = promotionData.optInt("version");
		String typeStr = promotionData.optString("cls");

		int type = parseCls(typeStr);

		if (type == 0) {
			return null;
		}

		WMPromotionObject promotion = null;
		switch (type) {
			// PROMOTION_BUILDER, SURVEY, NATIVE_SURVEY
			case 1:
			case 6:
			case 8: {
				promotion = new PromotionStep(promotionData, version, "");
				break;
			}

			// LAUNCHER
			case 7: {
				promotion = new DraggableBubbleModel(promotionData, version, "");
				break;
			}

			// WALKTHROUGH, SWT
			case 2:
			case 3: {
				promotion = new WMPromotion(promotionData, version);
				break;
			}

			// NATIVE_RATE_US
			case 13: {
				promotion = new CtaData(promotionData);
				break;
			}
		}
		return promotion;
	}


	/**
	 * Matches exact, case-sensitive names to fixed codes that don't follow the order of the cases;
	 * for example "SWT_SPLIT" gives 4 and "SWT_PENDING" gives 5. Anything else, including an empty
	 * string, gives 0.
	 */
	public static int parseCls(String typeStr) {
		int type;
		switch (typeStr) {
			case "PROMOTION_BUILDER":
				type = 1;
				break;
			case "WALKTHROUGH":
				type = 2;
				break;
			case "SWT":
				type = 3;
				break;
			case "LAUNCHER":
				type = 7;
				break;
			case "SWT_PENDING":
				type = 5;
				break;
			case "SWT_SPLIT":
				type = 4;
				break;
			case "SURVEY":
				type = 6;
				break;
			case "NATIVE_SURVEY":
				type = 8;
				break;
			case "WM_DATA":
				type = 10;
				break;
			case "SWT_CONNECTED":
				type = 11;
				break;
			case "SWT_ACTION":
				type = 12;
				break;
			case "NATIVE_RATE_US":
				type = 13;
				break;
			case "WAIT_FOR":
				type = 9;
				break;
			default:
				type = 0;
				break;
		}
		return type;
	}

	public boolean isCurrentStepWT() {
		try {
			// The cast runs before the isWalkthrough check, so on an instance that isn't a
			// WMPromotion the ClassCastException is logged and false is returned.
			PromotionStep step = ((WMPromotion) this).getCurrentStep();
			return isWalkthrough() && step != null && step.isModalStep();
		} catch (Exception e) {
			SynoTorLog.error(String.valueOf(e.getMessage()));
		}
		return false;
	}

	// LAUNCHER
	public boolean isLauncher() {
		return mCls == 7;
	}

	// SWT
	public boolean isSWT() {
		return mCls == 3;
	}

	// WALKTHROUGH or SWT
	public boolean isWalkthrough() {
		return mCls == 2 || mCls == 3;
	}

	/**
	 * The trigger is shown through displayName, so Unknown prints as "null".
	 */
	@Override
	public String toString() {
		return "WMPromotionObject {" + "mPromotionId=" + mPromotionId +
			", mTrigger='" + TriggerType.displayName(mTrigger) + '\'' +
			", mUrl=" + mUrl + '\'' + ", mPriority=" + mPriority + '\'' +
			", mCap=" + mCap + '\'' +
			", mName=" + mName + '}';
	}
}
