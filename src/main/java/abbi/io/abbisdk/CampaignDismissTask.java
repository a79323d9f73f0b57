/*
 * Builds a snapshot of a promotion's campaign info and passes it to the client's registered
 * campaign listener as a dismissal. It does nothing when no listener is registered or when the
 * promotion has no stored action URL. Any exception is logged instead of being thrown.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.info.WMCampaignInfo;
import abbi.io.abbisdk.model.WMPromotionObject;

import java.util.HashMap;

import app.notifications.support.ValueConverter$$ExternalSyntheticCheckNotZero0;

import org.json.JSONObject;

public class CampaignDismissTask implements Runnable
{
	public final String promoId;

	public CampaignDismissTask(String promoId)
	{
		this.promoId = promoId;
	}

	@Override
	public void run()
	{
		try
		{
			ABBI.WMCampaignInfoListener listener = AuthCache.campaignInfoListener;
			if (listener != null)
			{
				JSONObject baseCampaignInfo = UserData.getInstance().toJson();
				// The first action-URL lookup only gates the report, so a promotion with no
				// recorded click action produces no callback at all.
				if (PromotionDataManager.instance.getActionUrl(promoId) != null)
				{
					WMPromotionObject campaign = PromotionDataManager.instance.loadPromotionFromCache(promoId);

					String action = PromotionDataManager.instance.getActionUrl(promoId);

					IndexRange indexRange = PromotionDataManager.instance.promoState.priorities.get(promoId);
					// The click time that handleCtaClick stored in the promotion's priorities
					// entry is passed as a decimal string, or "0" when the promotion has no entry.
					String expression = String.valueOf(indexRange != null ? indexRange.timestamp : 0L);

					// The two attribute maps are copied into new HashMaps, so the listener gets
					// snapshots that later attribute updates do not change.
					WMCampaignInfo info = new WMCampaignInfo(
							baseCampaignInfo,
							action,
							expression,
							promoId,
							campaign != null && campaign.mCls != 0
									? ValueConverter$$ExternalSyntheticCheckNotZero0
									.label(
											campaign.mCls)
									: null,
							new HashMap<>(UserData.getInstance().userAttributes.allAttributes),
							new HashMap<>(UserData.getInstance().userAttributes.attributes),
							PromotionManager.getInstance().getPromotionExpression(promoId));

					listener.onCampaignDismissed(info);
				}
			}
		}
		catch (Exception ex)
		{
			String logMessage = "failed to call to CampaignListener ";
			SynoTorLog.error(ErrorMessages.format(ex, logMessage));
		}
	}
}
