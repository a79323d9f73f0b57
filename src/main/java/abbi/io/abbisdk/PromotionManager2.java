/*
 * Central player for promotions and walkthroughs, kept as a lazily created singleton. Other code
 * requests playback by writing fields such as pendingPromotionId, triggeredPromotionId and
 * pendingWalkthrough, which DecideTask reads. SDK broadcasts are re-posted onto the same
 * promoDispatcher worker. startPromotion sends a walkthrough to the PromotionEventBus player and
 * anything else to showPromotion. showPromotion builds a PromotionPresenter held in
 * currentShoutout or launcherShoutout. Presenter and walkthrough callbacks report impressions,
 * display counts, step, slide and CTA events to PromotionTracker and to the client's campaign
 * listener. dismissShoutout, dismissLauncher and resetPlayback tear that state down.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.info.WMCampaignInfo;
import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.notifications.support.ValueConverter$$ExternalSyntheticCheckNotZero0;

import org.json.JSONObject;

/**
 * Plays promotions and walkthroughs and reports their events.
 */
public class PromotionManager2 implements EventBroadcaster.Listener, PromotionEventBus.WalkthroughListener, PromotionPresenter.Listener
{
	@Override
	public void onBroadcastEvent2(String key, Bundle data)
	{
		// Every broadcast is handled on the promoDispatcher worker, so these field updates are
		// queued alongside DecideTask runs posted there; key and data are captured by the lambda.
		promoDispatcher.runOnWorkerThread(() -> {
			SynoTorLog.debug("onBroadcastEvent() run() = called with key: %s", key);
			switch (key)
			{
				case "synotor.sdk.DATA_FETCHED":
					dataFetchPending.set(false);
					break;
				case "synotor.sdk.BUS_KEY_CONFIGURATION_CHANGED":
				{
					SynoTorLog.debug("onBroadcastEvent() called with event: Events.BUS_KEY_CONFIGURATION_CHANGE");
					// A running walkthrough is redrawn at once for the new configuration.
					// Otherwise configChanged is set, so the next DecideTask run relaunches the
					// launcher and the active promotion, and showPromotion skips impression
					// counting meanwhile.
					if (walkthroughPlayer != null)
					{
						try
						{
							dismissShoutout();
							walkthroughPlayer.replay();
						}
						catch (Exception exc)
						{
							SynoTorLog.error(ErrorMessages.format(exc, "Walkthrough player config "));
						}
					}
					else
					{
						configChanged = true;
						dismissShoutout();
					}
					break;
				}
				case "synotor.sdk.SCREEN_CHANGED":
				{
					SynoTorLog.debug("onBroadcastEvent() called with event: Events.BUS_KEY_SCREEN_CHANGED");
					Activity activity = AppInspector.getInstance().findCurrentActivity();
					// The shoutout survives a screen change that comes from the activity being
					// recreated for a configuration change. The launcher is dismissed either way.
					if (currentShoutout != null && (activity == null || !activity.isChangingConfigurations()))
					{
						currentShoutout.release();
						dismissShoutout();
						drawingPromotion = false;
					}
					dismissLauncher();
					break;
				}
				case "synotor.sdk.PROMOTION_CALL_DISMISS":
				{
					resetPlayback();
					break;
				}
				case "synotor.sdk.IS_APP_FOREGROUND":
					// A missing flag counts as foreground. On returning, a walkthrough is
					// replayed; otherwise a non-walkthrough current promotion is shown again.
					if (data.getBoolean("synotor.sdk.IS_APP_FOREGROUND", true))
					{
						if (walkthroughPlayer != null)
						{
							dismissShoutout();
							try
							{
								walkthroughPlayer.replay();
							}
							catch (Exception exc)
							{
								SynoTorLog.error(ErrorMessages.format(exc, "Walkthrough player foreground "));
							}
						}
						else if (currentPromotion != null && !currentPromotion.isWalkthrough())
						{
							showPromotion(currentPromotion);
						}
					}
					break;
				default:
					SynoTorLog.debug("onBroadcastEvent() called with event: Events.DEFAULT");
					break;
			}
		});
	}

	/**
	 * Read without the lock on the fast path of getInstance, so it is volatile to publish the
	 * fully constructed object.
	 */
	public static volatile PromotionManager2 instance;
	public static final Object instanceLock = new Object();

	/**
	 * Presenter for the non-launcher promotion on screen. DecideTask starts scheduled,
	 * pending-walkthrough and delayed promotions only while this is null.
	 */
	public PromotionPresenter currentShoutout;
	/**
	 * Kept apart from currentShoutout, so a launcher and a regular promotion can be on screen at
	 * the same time.
	 */
	public PromotionPresenter launcherShoutout;
	public PromotionEventBus walkthroughPlayer;
	/**
	 * Non-launcher promotion last started or walkthrough last begun. It is reshown on returning to
	 * the foreground and is cleared by resetPlayback and CTA clicks.
	 */
	public WMPromotionObject currentPromotion;
	/**
	 * Single worker queue that processes broadcasts and the re-posted repeatingTask.
	 */
	public final BackgroundWorker promoDispatcher;

	/**
	 * Promotion scheduled by {@link #scheduleTrigger}, played by {@link DecideTask#run()}.
	 */
	public String pendingPromotionId;

	/**
	 * Trigger source scheduled together with {@link #pendingPromotionId}.
	 */
	public int playMode;
	public String eventTagOne;
	public String eventTagTwo;
	/**
	 * Step at which the next walkthrough starts. Null or a negative value starts from the player's
	 * beginning. It is cleared once a scheduled promotion starts or fails with an exception.
	 */
	public Integer startStepIndex = null;
	/**
	 * Starts true, so only explicit triggers play before the first data-fetch broadcast.
	 */
	public final AtomicBoolean dataFetchPending = new AtomicBoolean(true);
	/**
	 * Set by a configuration change when no walkthrough is running, and cleared by DecideTask
	 * after relaunching. While it is set, showPromotion skips impression, display-count and
	 * seen-timestamp updates.
	 */
	public boolean configChanged = false;

	/**
	 * Id of the last static promotion that DecideTask started. Its filter decides whether the
	 * launcher stays; it starts empty.
	 */
	public String lastStaticPromotionId = "";

	/**
	 * Promotion played by {@link DecideTask#run()} on its next run.
	 */
	public String triggeredPromotionId;

	/**
	 * Walkthrough waiting for the current shoutout to be dismissed, played by {@link DecideTask#run()}.
	 */
	public WMPromotion pendingWalkthrough;

	/**
	 * Set when DecideTask starts a delayed promotion. It is cleared by reset, a screen change, a
	 * non-bubble CTA click or a scheduling error, and while set no further delayed promotion
	 * starts.
	 */
	public boolean drawingPromotion = false;

	/**
	 * Id of the launcher whose impression was already sent; sendImpression uses it to suppress
	 * repeat reports.
	 */
	public String launcherPromotionId = null;

	/**
	 * When non-null, DecideTask posts this runnable to promoDispatcher after every run.
	 */
	public Runnable repeatingTask = null;

	public PromotionManager2()
	{
		// Subscribes to exactly the five keys that onBroadcastEvent2 switches on.
		EventBroadcaster.instance.register
				(
				this,
				"synotor.sdk.DATA_FETCHED",
				"synotor.sdk.BUS_KEY_CONFIGURATION_CHANGED",
				"synotor.sdk.SCREEN_CHANGED",
				"synotor.sdk.PROMOTION_CALL_DISMISS",
				"synotor.sdk.IS_APP_FOREGROUND"
				);
		promoDispatcher = new BackgroundWorker("PPD");
	}

	@Override
	public void onStart(WMPromotion pm)
	{
		sendImpression(pm);

		// Tracking state suppresses the client notification and display counting, but not the
		// impression report above.
		if (!SessionStateHolder.getInstance().hasTrackingState())
		{
			notifyCampaignPresented(pm);

			// The config flag picks where a walkthrough display is counted: here at start when
			// false, or in onPromotionShown at the first UI step when true. With no config it is
			// counted in neither place.
			if (UserData.getInstance().config != null && !UserData.getInstance().config.updateSwtFootprintOnFirstUiStep)
				PromotionTracker.incrementDisplayCount(pm);
		}
	}

	@Override
	public void onPromotionShown(WMPromotion pm)
	{
		if (UserData.getInstance().config != null && !SessionStateHolder.getInstance().hasTrackingState() && UserData.getInstance().config.updateSwtFootprintOnFirstUiStep)
			PromotionTracker.incrementDisplayCount(pm);
	}

	@Override
	public void onStepShown(WMPromotion pm)
	{
		String message = "Trying to play promotion: " + pm.mPromotionId + ", step: " + pm.currentStepId;
		Object[] args = new Object[0];
		boolean logEnabled = SynoTorLog.enabled;
		SynoTorLog.log("SynoTorSDK: " + SynoTorLog$LogStage$EnumUnboxingLocalUtility.stringValueOf(4) + ": ", 4, message, args);
	}

	/**
	 * Plays walkThrough from {@link #startStepIndex} when it is set
	 *
	 * @param pm walkThrough to play
	 * @return always true
	 */
	public final boolean playWalkthrough(WMPromotion pm)
	{
		boolean result = false;

		// Translations stored in PromoStore under the promotion id, if any, are loaded before
		// playback begins.
		String promotionResult = PromoStore.getInstance().getDbValueByKey(pm.mPromotionId);

		if (promotionResult != null)
		{
			LanguageTranslator.getInstance().loadTranslations(promotionResult);
		}

		WMPromotionObject step = null;

		// For SWT walkthroughs startStepIndex is looked up as a step id, otherwise as a position.
		// The matching step's priority is set to 5 before the player starts.
		if (startStepIndex != null && startStepIndex >= 0)
		{
			if (pm.isSWT())
			{
				step = pm.getStepById(startStepIndex);
			}
			else
			{
				step = pm.getStep(startStepIndex.intValue());
			}


			if (step != null)
			{
				step.mPromotionEventsData.priority = 5;
			}
		}

		// The result of startWalkthrough is discarded, so callers see true even when the
		// walkthrough was only parked in pendingWalkthrough or a player already existed.
		startWalkthrough(pm, startStepIndex);
		result = true;
		return result;
	}

	@Override
	public void onStepChanged(WMPromotion promotion, PromotionStep previousStep, PromotionStep nextStep, ViewElementRef walkthroughTarget)
	{
		// A step with a target is shown in one of three ways. An automated step gets priority 6
		// and, unless paused, a WalkthroughStepTask posted after the automation delay (0 without
		// automation data). A visible target is shown after 300 ms with a spotlight on its
		// captured frame. An existing but not visible view gets a spotlight on the view itself.
		if (walkthroughTarget != null)
		{
			if (nextStep.isAutomationEnabled())
			{
				nextStep.mPromotionEventsData.priority = 6;
				if (!nextStep.isAutomationPaused())
				{
					new Handler(Looper.getMainLooper()).postDelayed(new WalkthroughStepTask(this, walkthroughTarget, nextStep, promotion), nextStep.automation != null ? nextStep.automation.delay : 0);
				}
			}
			else if (walkthroughTarget.isVisible())
			{
				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					try
					{
						Activity activity = AppInspector.getInstance().findCurrentActivity();

						CaptureTask captureTask = walkthroughTarget.step.captureTask;

						if (captureTask != null)
						{
							promotion.setCurrentStyle(captureTask);

							ElementDescriptor elementDescriptor = captureTask.descriptor;

							if (elementDescriptor != null && activity != null && walkthroughTarget.getView() != null)
							{
								promotion.setRenderer(new SpotlightHighlight(activity, walkthroughTarget.getView(), elementDescriptor.frame));
							}
						}

						showPromotion(promotion);
					}
					catch (Exception e)
					{
						SynoTorLog.error(e.toString());
					}
				}, 300);
			}
			else if (walkthroughTarget.getView() != null)
			{
				try
				{
					View view = walkthroughTarget.getView();

					final CaptureTask captureTask = walkthroughTarget.step.captureTask;

					Activity activity = AppInspector.getInstance().findCurrentActivity();

					if (activity != null && view != null)
					{
						promotion.setRenderer(new SpotlightHighlight(activity, view));
					}

					promotion.setCurrentStyle(captureTask);

					showPromotion(promotion);
				}
				catch (Exception e)
				{
					SynoTorLog.error(e.toString());
				}
			}
			else
			{
				SynoTorLog.errorStage(4, "onMoveFromStepToStepWithElement(): failed to play step !!!");
			}

			// This runs for every targeted step, including the logged failure case, so delayCount
			// counts attempts rather than displays.
			nextStep.mPromotionEventsData.delayCount++;
			PromotionTracker.recordStep(promotion, nextStep, previousStep);
		}
		else if (nextStep.isBeaconStep())
		{
			PromotionTracker.recordStep(promotion, nextStep, previousStep);
			showPromotion(promotion);
		}
	}

	/**
	 * Reports event type 7. slidesCount is sent as prev_sub_sequence_id and progressInt as
	 * play_count.
	 */
	public void reportSlideViewed(WMPromotionObject promo, int currentSlideIndex, int slidesCount, int progressInt)
	{
		Integer currentStepId = null;
		Integer previousStepId = null;

		if (promo.isWalkthrough())
		{
			WMPromotion swtCampaign = (WMPromotion) promo;

			if (walkthroughPlayer != null)
			{
				// indexOf returns -1 for a step not in the list, the same value sent below when no
				// player is running.
				currentStepId = swtCampaign.steps.indexOf(walkthroughPlayer.currentStep);
				previousStepId = swtCampaign.steps.indexOf(walkthroughPlayer.previousStep);
			}
		}

		try
		{
			JSONObject payload = new JSONObject();
			if (promo.isWalkthrough())
			{
				int stepIdx = currentStepId != null ? currentStepId : -1;
				int prevStepIdx = previousStepId != null ? previousStepId : -1;
				payload.put("step_idx", stepIdx);
				payload.put("prev_step_idx", prevStepIdx);
			}
			payload.put("sub_sequence_id", currentSlideIndex);
			payload.put("prev_sub_sequence_id", slidesCount);
			payload.put("content_type", "slide");
			payload.put("play_count", progressInt);
			PromotionTracker.reportPromotion(promo, payload, 7);
		}
		catch (Exception e)
		{
			SynoTorLog.logException(e);
		}
	}

	/**
	 * Shows the promotion to the user, replacing the one of the same kind that is currently shown.
	 */
	public final void showPromotion(WMPromotionObject promotion)
	{
		try
		{
			// Accessibility is on only when the remote config exists, enables it, and the user's
			// state string equals "enabled".
			boolean accessibilityEnabled =
					AppInspector.getInstance()
									.remoteConfig != null
							&& AppInspector.getInstance()
									.remoteConfig.accessibilityEnabled
							&& UserData.getInstance()
									.getAccessibilityState()
									.equals("enabled");

			// A launcher replaces only the previous launcher. A promotion with mCls 13 gets an
			// InAppReviewPromotion presenter, and any other promotion replaces currentShoutout.
			if (promotion.isLauncher())
			{
				dismissLauncher();
				launcherShoutout = new PromotionPresenter(promotion, this, accessibilityEnabled);
				launcherShoutout.show();
			}
			else if (promotion.mCls == 13)
			{
				dismissShoutout();
				currentShoutout = new InAppReviewPromotion(promotion, this, accessibilityEnabled);
				currentShoutout.show();
			}
			else
			{
				dismissShoutout();
				currentShoutout = new PromotionPresenter(promotion, this, accessibilityEnabled);
				currentShoutout.show();
			}

			Bundle bundle = new Bundle();
			bundle.putString("synotor.sdk.PROMOTION_ID", promotion.mPromotionId);
			EventBroadcaster.instance.broadcastEvent("synotor.sdk.KEY_SHOUTOUT_STARTED", bundle);

			// Walkthrough impressions come from onStart instead. While configChanged is set, a
			// reshow after a configuration change is not counted again.
			if (!promotion.isWalkthrough() && !configChanged)
			{
				sendImpression(promotion);
				PromotionTracker.incrementDisplayCount(promotion);
			}

			if (!configChanged)
			{
				long currentTime = System.currentTimeMillis();

				// The seen time is stored in epoch milliseconds, keyed by the promotion id.
				PromoStore.getInstance().saveObjectToDb("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", String.valueOf(promotion.mPromotionId), currentTime);
			}
		}
		catch (Exception e)
		{
			SynoTorLog.error(ErrorMessages.format(e, "failed to show promotion "));
		}
	}

	/**
	 * Starts playing the given promotion
	 *
	 * @param promotion promotion to play
	 * @param playMode  source trigger
	 * @return always true
	 */
	public boolean startPromotion(WMPromotionObject promotion, int playMode)
	{
		WMPromotionObject promo = promotion;

		boolean result = false;

		String promotionResult = PromoStore.getInstance().getDbValueByKey(promo.mPromotionId);

		if (promotionResult != null)
			LanguageTranslator.getInstance().loadTranslations(promotionResult);

		// The play mode is written to the event data before branching, so both the walkthrough and
		// regular paths carry it.
		promo.mPromotionEventsData.trigger = playMode;

		if (promo.isWalkthrough())
		{
			WMPromotion swtCampaign = (WMPromotion) promo;
			playWalkthrough(swtCampaign);
			result = true;
		}
		else
		{
			if (promo.isLauncher())
			{
				// A launcher goes to pendingPromotion, which DecideTask replays. Anything else
				// becomes both the active promotion (relaunched after a configuration change) and
				// currentPromotion (reshown on foreground).
				PromotionDataManager.instance.pendingPromotion = promo;
			}
			else
			{
				PromotionDataManager.instance.activePromotion = promo;
				currentPromotion = promo;
			}

			if (!SessionStateHolder.getInstance().hasTrackingState())
			{
				notifyCampaignPresented(promo);
			}

			showPromotion(promo);

			result = true;
		}

		return result;
	}

	public final void sendImpression(WMPromotionObject campaign)
	{
		try
		{
			// Walkthroughs and launchers report an impression at most once per object through
			// mWasImpressionSent, and never for the launcher id already recorded; other kinds
			// report on every call. For example, a launcher shown twice reports only the first
			// time.
			boolean shouldSetImpON = true;
			if (campaign.isWalkthrough() || campaign.isLauncher())
			{
				if (campaign.mPromotionId.equals(launcherPromotionId))
				{
					shouldSetImpON = false;
				}
				else if (!campaign.mWasImpressionSent)
				{
					campaign.mWasImpressionSent = true;

					if (campaign.isLauncher()) launcherPromotionId = campaign.mPromotionId;
				}
				else
				{
					shouldSetImpON = false;
				}
			}

			if (shouldSetImpON)
			{
				try
				{
					PromotionTracker.reportPromotionAttributes(campaign, new JSONObject(), 5);
				}
				catch (Exception e)
				{
					SynoTorLog.logException(e);
				}
			}
		}
		catch (Exception e1)
		{
		}
	}

	/**
	 * Stops playing current campaign and dismisses the launcher.
	 */
	public void destroyAllCampaigns()
	{
		try
		{
			resetPlayback();

			WebViewCache webViewCache = WebViewCache.getInstance();
			// The WebView cache is destroyed from a task posted to the main looper, because
			// Android WebViews must be used on the UI thread.
			new Handler(Looper.getMainLooper()).post(new WebViewDestroyer(webViewCache));
			launcherPromotionId = null;

			dismissLauncher();
		}
		catch (Exception e)
		{
			SynoTorLog.error(ErrorMessages.format(e, "failed to destroyAllCampaigns "));
		}
	}

	/**
	 * Stops playing and displaying of current campaign, including walkThrough.
	 */
	public void resetPlayback()
	{
		dismissShoutout();
		currentPromotion = null;
		drawingPromotion = false;

		PromotionEventBus player;
		// The player is swapped out under the lock, and reset then runs outside it, on the
		// instance that was taken out.
		synchronized (this)
		{
			player = walkthroughPlayer;
			walkthroughPlayer = null;
		}

		if (player != null)
		{
			player.reset();
		}
	}

	public void handleDeepLink(String action, WMPromotionObject campaign)
	{
		// Only promotion and safestart links are handled; other actions are ignored. A promotion
		// link is launched only for a non-zero mCls, while safestart passes the label for 3.
		if (action.startsWith("abbi://promotion"))
		{
			resetPlayback();
			if (campaign.mCls != 0)
			{
				ElementPathBuilder.launchPromotionLink
						(
						action,
						7,
						campaign.mPromotionId,
						ValueConverter$$ExternalSyntheticCheckNotZero0.label(campaign.mCls)
						);
			}
		}
		else if (action.startsWith("abbi://safestart"))
		{
			resetPlayback();
			ElementPathBuilder.launchSafeStart
					(
					action,
					7,
					campaign.mPromotionId,
					ValueConverter$$ExternalSyntheticCheckNotZero0.label(3)
					);
		}
	}

	@Override
	public void onFinished(WMPromotion campaign, String action)
	{
		try
		{
			// In tracking state, no dismiss callback, deep link or post action runs, but the
			// ok-click report below still does.
			if (!SessionStateHolder.getInstance().hasTrackingState())
			{
				//Handle Post actions
				String promotionId = campaign.mPromotionId;
				TaskExecutors.executeParallel(new CampaignDismissTask(promotionId));
				if (!TextUtils.isEmpty(action) )
				{
					handleDeepLink(action, campaign);
				}
				else
				{
					// With no action, onPromotionFinished runs the post actions and releases the
					// player after 500 ms.
					onPromotionFinished(campaign);
				}
			}
		}
		catch (Exception e1)
		{
			SynoTorLog.errorStage(4, ErrorMessages.describe(e1, "Failed to handle post actions: "));
		}

		try
		{
			JSONObject payload = new JSONObject();
			Map<String, Object> allAttributes  = UserData.getInstance().userAttributes.attributes;


			payload.put("clk_type", "abbi://ok");

			if(campaign.mCls != 0){
				payload.put("content_type", ValueConverter$$ExternalSyntheticCheckNotZero0.label(campaign.mCls));
			}else {
				payload.put("content_type", "");
			}

			// play_count carries the impression count stored for this promotion.
			payload.put("play_count", PromoStore.getInstance().getImpressionCount(campaign.mPromotionId));
			payload.put("__attributes__", new JSONObject(allAttributes));

			PromotionTracker.reportPromotion(campaign, payload, 6);
			PromotionTracker.recordClickType(campaign, "abbi://ok");

		}catch (Exception e)
		{
			SynoTorLog.logException(e);
		}

	}


	public final void notifyCampaignPresented(WMPromotionObject campaign)
	{
		ABBI.WMCampaignInfoListener listener = AuthCache.campaignInfoListener;
		if (listener != null)
		{
			JSONObject baseCampaignInfo = UserData.getInstance().toJson();
			String action = campaign.mCls != 0
							? ValueConverter$$ExternalSyntheticCheckNotZero0.label(campaign.mCls)
							: null;

			// The action-URL and timestamp slots that CampaignDismissTask fills are null here; the
			// class label goes in the fifth argument.
			WMCampaignInfo info = new WMCampaignInfo(
					baseCampaignInfo,
					null,
					null,
					campaign.mPromotionId,
					action,
					new HashMap<>(UserData.getInstance().userAttributes.allAttributes),
					new HashMap<>(UserData.getInstance().userAttributes.attributes),
					PromotionManager.getInstance().getPromotionExpression(campaign.mPromotionId));

			listener.onCampaignPresented(info);
		}
	}

	@Override
	public void onStepCancelled(WMPromotion pm, PromotionStep step)
	{
	}

	/**
	 * Reports event type 8. slidesCount is sent as play_count, and step positions are -1 when no
	 * walkthrough player is running.
	 */
	public void reportSlideChanged(WMPromotionObject promo, int toIndex, int fromIndex, int slidesCount)
	{
		Integer currentStepId = null;
		Integer previousStepId = null;

		if (promo.isWalkthrough())
		{
			WMPromotion swtCampaign = (WMPromotion) promo;

			if (walkthroughPlayer != null)
			{
				currentStepId = swtCampaign.steps.indexOf(walkthroughPlayer.currentStep);
				previousStepId = swtCampaign.steps.indexOf(walkthroughPlayer.previousStep);
			}
		}

		try
		{
			JSONObject payload = new JSONObject();
			if (promo.isWalkthrough())
			{
				int stepIdx = currentStepId != null ? currentStepId : -1;
				int prevStepIdx = previousStepId != null ? previousStepId : -1;
				payload.put("step_idx", stepIdx);
				payload.put("prev_step_idx", prevStepIdx);
			}
			payload.put("sub_sequence_id", toIndex);
			payload.put("prev_sub_sequence_id", fromIndex);
			payload.put("clk_type", "abbi://SlideChanged");
			payload.put("content_type", "slide");
			payload.put("play_count", slidesCount);

			PromotionTracker.reportPromotion(promo, payload, 8);
		}
		catch (Exception e)
		{
			SynoTorLog.logException(e);
		}
	}


	/**
	 * Invoked when CTA clicked within the promotion
	 * @param promotion promotion
	 * @param actionUrl url of CTA
	 * @param timestamp click time passed on to the click report
	 */
	public void handleCtaClick(WMPromotionObject promotion, String actionUrl, long timestamp)
	{
		// A DraggableBubbleModel click leaves currentPromotion and drawingPromotion untouched. Any
		// other promotion clears them, so DecideTask can start a delayed promotion.
		if (!(promotion instanceof DraggableBubbleModel))
		{
			drawingPromotion = false;
			this.currentPromotion = null;
		}

		// Local class whose handlers capture the clicked promotion and timestamp; each is called
		// from the action dispatch below.
		class CtaActions
		{

			public void handleStepBack(long timestamp, String actionUrl)
			{
				if (promotion.isWalkthrough())
				{
					try
					{
						PromotionEventBus walkthroughPlayer = PromotionManager2.this.walkthroughPlayer;

						if (walkthroughPlayer != null)
						{
							PromotionTracker.reportStepClickDetailed((WMPromotion) promotion, walkthroughPlayer.currentStep, walkthroughPlayer.previousStep, 0, timestamp, actionUrl);
						}
					}
					catch (Exception ignored)
					{
					}

					dismissShoutout();

					// go back function
					if (walkthroughPlayer != null && !walkthroughPlayer.stepHistory.isEmpty())
					{
						walkthroughPlayer.previousStep = walkthroughPlayer.currentStep;
						walkthroughPlayer.stepIndex = walkthroughPlayer.stepHistory.remove(walkthroughPlayer.stepHistory.size() - 1);

						if (walkthroughPlayer.promotion != null)
						{
							walkthroughPlayer.currentStep = walkthroughPlayer.promotion.getStepById(walkthroughPlayer.stepIndex);
							walkthroughPlayer.promotion.currentStepId = walkthroughPlayer.stepIndex;
							walkthroughPlayer.playStep(walkthroughPlayer.currentStep);
						}
					}
				}
			}

			public void handleStepForward(long timestamp, String actionUrl)
			{
				if (promotion.isWalkthrough())
				{
					try
					{
						PromotionEventBus walkthroughPlayer = PromotionManager2.this.walkthroughPlayer;

						if (walkthroughPlayer != null)
						{
							PromotionStep currentStep = walkthroughPlayer.currentStep;

							if (currentStep != null)
							{
								int source = 0;

								// The click is reported with source 1 when the current step's
								// event data is already marked sent, and 0 otherwise.
								if (currentStep.mPromotionEventsData.hasSent)
								{
									source = 1;
								}

								PromotionTracker.reportStepClickDetailed((WMPromotion) promotion, currentStep, walkthroughPlayer.previousStep, source, timestamp, actionUrl);
							}
						}
					}
					catch (Exception ignored)
					{
					}

					dismissShoutout();

					if (walkthroughPlayer != null)
					{
						walkthroughPlayer.advance();
					}
				}
			}

			public void handleClose(String actionUrl)
			{
				try
				{
					if (promotion.isWalkthrough())
					{
						PromotionEventBus walkthroughPlayer = PromotionManager2.this.walkthroughPlayer;

						if (walkthroughPlayer != null)
						{
							PromotionTracker.reportStepClick((WMPromotion) promotion, walkthroughPlayer.currentStep, walkthroughPlayer.previousStep, 0);
						}
					}
				}
				catch (Exception e1)
				{
					SynoTorLog.error(ErrorMessages.format(e1, "Failed to send Step Clk "));
				}

				if (launcherShoutout != null && promotion.isLauncher())
				{
					try
					{
						if (launcherShoutout != null && actionUrl.equals("abbi://close"))
						{
							PromotionManager3 promoState = PromotionDataManager.instance.promoState;
							try
							{
								promoState.staticIds.remove(promotion.mPromotionId);
							}
							catch (Exception e)
							{
								SynoTorLog.error("Can't remove promotion from list: " + e.toString());
							}
							PromotionDataManager.instance.pendingPromotion = null;
							launcherPromotionId = null;
							dismissLauncher();
						}
					}
					catch (Exception e)
					{
						String logMassage = "Can't check If Need To Dismiss Launcher, error is: ";
						SynoTorLog.error(ErrorMessages.format(e, logMassage));
					}
				}
				else
				{
					resetPlayback();
				}

				PromotionTracker.reportCtaClick(promotion, timestamp, actionUrl);

				if (!promotion.mPromotionEventsData.isLaunchable() && (actionUrl.equals("abbi://never") || actionUrl.equals("abbi://maybe")))
				{
					PromotionDataManager.instance.removePromotionFromList(promotion.mPromotionId);
				}

				// notify clients
				if (AuthCache.campaignInfoListener != null)
				{
					String promotionId = promotion.mPromotionId;
					TaskExecutors.executeParallel(new CampaignDismissTask(promotionId));
				}

			}

			public void handlePromotionLink(String actionUrl)
			{
				try
				{
					if (promotion.isWalkthrough())
					{
						PromotionEventBus walkthroughPlayer = PromotionManager2.this.walkthroughPlayer;

						if (walkthroughPlayer != null)
						{
							PromotionTracker.reportStepClick((WMPromotion) promotion, walkthroughPlayer.currentStep, walkthroughPlayer.previousStep, 0);
						}
					}
				}
				catch (Exception e1)
				{
					SynoTorLog.error(ErrorMessages.format(e1, "Failed to send Step Clk "));
				}

				PromotionTracker.reportCtaClick(promotion, timestamp, actionUrl);

				// Only the shoutout is dismissed here; playback is not reset, so a running
				// walkthrough player is kept.
				dismissShoutout();

				// notify clients
				if (AuthCache.campaignInfoListener != null)
				{
					String promotionId = promotion.mPromotionId;
					TaskExecutors.executeParallel(new CampaignDismissTask(promotionId));
				}

			}
		}

		CtaActions listener = new CtaActions();

		// register the clicked CTA as triggered in the current session
		SessionStateHolder sdkState = SessionStateHolder.getInstance();

		if (!sdkState.hasTrackingState())
		{
			CtaTriggerTracker tracker = CtaTriggerTracker.getInstance();
			String triggeredPromotionId = promotion.mPromotionId;
			try
			{
				String trigger = String.format("%s,%s", triggeredPromotionId, actionUrl);
				String anyTrigger = String.format("%s,%s", triggeredPromotionId, "ANY");
				tracker.currentSessionTriggers.add(trigger);
				tracker.currentSessionTriggers.add(anyTrigger);
				if (tracker.trackingEnabled)
				{
					PromoStore.getInstance().saveObjectToDb("CTA_MANAGER", "CTA_TRIGGERED_CURRENT_SESSION", tracker.currentSessionTriggers);
				}
			}
			catch (Exception e)
			{
				SynoTorLog.error(e.getMessage());
			}
		}

		try
		{
			// Clearing activePromotion keeps a clicked promotion from being relaunched after a
			// configuration change.
			PromotionDataManager.instance.activePromotion = null;

			String promotionId = promotion.mPromotionId;

			// The last action and click time are stored on the promotion's priorities entry, which
			// CampaignDismissTask reads; both lookups use the same key.
			IndexRange triple = PromotionDataManager.instance.promoState.priorities.get(promotionId);
			if (triple != null)
			{
				triple.label = actionUrl;
			}

			triple = PromotionDataManager.instance.promoState.priorities.get(promotionId);
			if (triple != null)
			{
				triple.timestamp = timestamp;
			}

			if (actionUrl.startsWith("abbi://settings"))
			{
				Intent settingsIntent = new Intent();
				settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
				Application app = ApplicationHolder.getApplication();

				if (app != null)
					settingsIntent.setData(Uri.parse("package:" + app.getPackageName()));

				Activity activity = AppInspector.getInstance().findCurrentActivity();
				if (activity != null)
					activity.startActivityForResult(settingsIntent, 0);
			}
			else if (actionUrl.startsWith("abbi://promotion"))
			{
				// Launchers pass screen position 4 and other promotions 2.
				int screenPosition = promotion.isLauncher() ? 4 : 2;
				listener.handlePromotionLink(actionUrl);
				ElementPathBuilder.launchPromotionLink
						(
						actionUrl,
						screenPosition,
						promotionId,
						promotion.mCls != 0 ? ValueConverter$$ExternalSyntheticCheckNotZero0.label(promotion.mCls) : ""
						);
				return;
			}
			else if (actionUrl.startsWith("abbi://nextSlide"))
			{
				Bundle bundle = new Bundle();
				bundle.putString("Slide", "Next");
				EventBroadcaster.instance.broadcastEvent("synotor.sdk.NAVIGATE_BUTTON_PRESSED", bundle);
				return;
			}
			else if (actionUrl.startsWith("abbi://previousSlide"))
			{
				Bundle bundle = new Bundle();
				bundle.putString("Slide", "Previous");
				EventBroadcaster.instance.broadcastEvent("synotor.sdk.NAVIGATE_BUTTON_PRESSED", bundle);
				return;
			}
			else if (actionUrl.startsWith("abbi://safestart"))
			{
				int screenPosition = 6;

				ElementPathBuilder.launchSafeStart
						(
							actionUrl,
						screenPosition,
						promotionId,
						promotion.mCls != 0 ? ValueConverter$$ExternalSyntheticCheckNotZero0.label(promotion.mCls): ""
							);
			}
			else if (actionUrl.startsWith("abbi://wt/step/prev"))
			{
				listener.handleStepBack(timestamp, actionUrl);
				return;
			}
			else if (actionUrl.startsWith("abbi://wt/step"))
			{
				listener.handleStepForward(timestamp, actionUrl);
				return;
			}
			else if (actionUrl.startsWith("abbi://submit") || actionUrl.startsWith("abbi://cancel"))
			{
				// do nothing
			}
			else if (actionUrl.startsWith("abbi://close"))
			{
				KeyboardVisibilityListener.hideKeyboard();
			}
			else if (actionUrl.startsWith("abbi://none"))
			{
				return;
			}
			else if (actionUrl.startsWith("abbi://custom"))
			{
				ElementPathBuilder.handleCustomAction(actionUrl);
			}
			else
			{
				if (Uri.parse(actionUrl.toLowerCase()) == null)
				{
					return;
				}
				// Any other action is opened as a URL.
				ElementPathBuilder.openUrl(actionUrl, null);
			}

			listener.handleClose(actionUrl);
		}
		catch (Exception e)
		{
			SynoTorLog.error("Could not process clk. error: %s", e.getMessage());
		}
	}

	@Override
	public void onDismissed(WMPromotion campaign)
	{
		// In tracking state a dismissal leaves playback running.
		if (!SessionStateHolder.getInstance().hasTrackingState())
			resetPlayback();
	}

	public static PromotionManager2 getInstance()
	{
		// Double-checked locking: only the first callers take instanceLock, and the second null
		// check stops two instances being created.
		PromotionManager2 localInstance = PromotionManager2.instance;

		if (localInstance == null)
		{
			synchronized (instanceLock)
			{
				localInstance = PromotionManager2.instance;
				if (localInstance == null)
				{
					PromotionManager2.instance = localInstance = new PromotionManager2();
				}
			}
		}

		return localInstance;
	}

	public void addWalkthroughListener(PromotionEventBus.WalkthroughListener listener)
	{
		PromotionEventBus localPlayer = walkthroughPlayer;

		// Without a running player the listener is dropped; the contains check prevents duplicate
		// registration.
		if (localPlayer != null && listener != null)
		{
			if (!localPlayer.listeners.contains(listener))
				localPlayer.listeners.add(listener);
		}
	}

	/**
	 * Schedules a promotion to be played by {@link DecideTask#run()}.
	 *
	 * @param campaignId    id of the promotion to play
	 * @param surveyTrigger source that caused the trigger
	 * @param labelOne      label stored in the promotion's event data
	 * @param labelTwo      text stored in the promotion's event data
	 * @param startStep     walkthrough step to start at
	 */
	public void scheduleTrigger(final String campaignId, int surveyTrigger, String labelOne, String labelTwo, Integer startStep)
	{
		this.pendingPromotionId = campaignId;
		this.playMode = surveyTrigger;
		this.eventTagOne = labelOne;
		this.eventTagTwo = labelTwo;
		this.startStepIndex = startStep;

		// Trigger 3 reports a cancel click, with timestamp -1, for a non-walkthrough current
		// promotion. This happens before resetPlayback, which clears currentPromotion.
		if (surveyTrigger == 3)
		{
			WMPromotionObject curPromo = currentPromotion;

			if (curPromo != null && !curPromo.isWalkthrough())
				PromotionTracker.reportCtaClick(currentPromotion, -1, "abbi://cancel");
		}

		resetPlayback();
	}

	public boolean startWalkthrough(WMPromotion pm, Integer initStep) {
		boolean result = false;
		try
		{
			// If a shoutout is showing, playback is reset, the walkthrough is parked for
			// DecideTask, and false is returned. If a player already exists, nothing starts and
			// false is returned.
			if (currentShoutout != null)
			{
				resetPlayback();
				pendingWalkthrough = pm;
				return false;
			}
			else
			{
				if (walkthroughPlayer == null)
				{
					walkthroughPlayer = new PromotionEventBus(this);

					// A non-negative initStep starts the new player at that step; otherwise the
					// player is reset and started from the beginning.
					if (initStep != null && initStep >= 0)
					{
						walkthroughPlayer.playWalkThrough2(pm, initStep);
					}
					else
					{
						walkthroughPlayer.reset();

						if (pm != null)
						{
							try
							{
								walkthroughPlayer.startPromotion(pm);
							}
							catch (Exception e)
							{
								SynoTorLog.error("failed to start walkthrough " + e.getMessage());
							}
						}
						else
						{
							SynoTorLog.error("playWalkThrough() failed with wt promotion object == null!!");
						}
					}

					currentPromotion = pm;
					result = true;
				}
			}
		}
		catch (Exception e)
		{
			SynoTorLog.error(ErrorMessages.format(e, " failed to start at step : " + initStep + " with error: "));
		}

		return result;

	}

	public void onPromotionFinished(WMPromotionObject session)
	{
		// After 500 ms, SAFE_START post actions are run as deep links. The player is then dropped,
		// without a reset, if it still plays this same walkthrough.
		TaskExecutors.executeDelayed(new Runnable() {
			@Override
			public void run() {
				try
				{
					if (session != null) {
						for (int j = 0; j < session.mActions.size(); j++)
						{
							PromotionAction action = session.mActions.get(j);
							if (action.type != null && action.type.equals("post_action"))
							{
								String campaignId = session.mPromotionId;
								String actionType = action.action;
								if (actionType != null && actionType.equals("SAFE_START"))
								{
									String actionValue = action.cta;
									SynoTorLog.info("Campaign %s has post action CTA %s", campaignId, actionValue);
									if (actionValue != null)
									{
										handleDeepLink(actionValue, session);
									}
								}
							}
						}
					try
					{
						if (walkthroughPlayer != null && session.isWalkthrough() && session.mPromotionId.equals(walkthroughPlayer.promotion == null ? "" : walkthroughPlayer.promotion.mPromotionId))
						{
							walkthroughPlayer = null;
						}
					}
					catch (Exception e)
					{
						SynoTorLog.error("Walkthrough player finish " + e.getMessage());
					}
				}
				} catch (Exception e){
					SynoTorLog.error(e.getMessage());
				}
			}
		}, 500L);
	}

	public final void dismissLauncher()
	{
		// Destroys and forgets the launcher presenter; does nothing when there is none.
		if (launcherShoutout != null)
		{
			launcherShoutout.destroy();
			launcherShoutout = null;
		}
	}

	public final void dismissShoutout()
	{
		PromotionPresenter shoutout;
		// The presenter is swapped out under the lock, so destroy runs outside it, on the
		// presenter that was taken out.
		synchronized (this)
		{
			shoutout = currentShoutout;
			currentShoutout = null;
		}

		if (shoutout != null)
		{
			shoutout.destroy();
		}
	}

}
