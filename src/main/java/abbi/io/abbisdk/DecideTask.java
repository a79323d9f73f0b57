/*
 * One pass of the promotion scheduler. Each pass reads and clears request fields on a shared
 * PromotionManager2 that broadcast handlers and schedulers write. An explicitly triggered
 * promotion is tried first. Until the data-fetched broadcast arrives, nothing else runs. After
 * that, the static launcher list is handled, and then exactly one of these is chosen: a waiting
 * walkthrough, a running walkthrough (nothing is done), configuration-change relaunch, or the
 * scheduled promotion followed by the delayed list. A successful start leaves the labelled block
 * early. The block always reaches the final step, which re-posts the manager's repeating task to
 * its worker.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.text.TextUtils;

import java.util.List;

/**
 * Picks the next promotion to play and schedules itself again when {@link PromotionManager2#repeatingTask} is set.
 */
public class DecideTask implements Runnable
{
	/**
	 * The task keeps no state of its own, so each run acts on whatever the manager's public fields
	 * hold at that moment.
	 */
	public final PromotionManager2 manager;

	@Override
	public void run()
	{
		PromotionManager2 manager = this.manager;

		decide:
		{
			if (TextUtils.isEmpty(manager.triggeredPromotionId) == false)
			{
				String pId = manager.triggeredPromotionId;

				// A missing promotion leaves success false, so the same pass goes on to the other
				// sources instead of stopping.
				boolean success = false;

				try
				{
					if (!TextUtils.isEmpty(pId))
					{
						WMPromotionObject promo = PromotionDataManager.instance.loadPromotionFromCache(pId);

						if (promo != null)
						{
							SynoTorLog.info("Campaign " + pId + " was triggered");

							success = manager.startPromotion(promo, 3);
						}
						else
						{
							SynoTorLog.error("ABBI_SDK | Error | Can't show campaign with id " + pId
									+ " because campaign does not exist");
						}
					}
				}
				catch (Exception e)
				{
					manager.triggeredPromotionId = null;

					String logMassage = "Error: ";
					SynoTorLog.error(ErrorMessages.format(e, logMassage));
				}

				// The trigger is cleared whether or not it started, so a failed trigger is dropped
				// rather than retried on the next run.
				manager.triggeredPromotionId = null;

				if (success) {
					break decide;
				}
			}

			// dataFetchPending starts true and only the DATA_FETCHED broadcast clears it, so
			// before the first fetch only explicit triggers can play.
			if (manager.dataFetchPending.get())
			{
				SynoTorLog.verbose("decide() stopped. data wasn't fetched yet.");
			}
			else
			{
				try
				{
					List<String> campaignIds = PromotionDataManager.instance.promoState.staticIds;

					if (!campaignIds.isEmpty() || SessionStateHolder.getInstance().hasTrackingState())
					{
						if (manager.launcherShoutout == null)
						{
							// Before the session is ready, the first static id whose filter passes
							// is handed to dismissPromotion and started with play mode 5. Its id
							// is kept for the launcher check below. Once the session is ready, the
							// launcher captured in pendingPromotion is replayed with its stored
							// trigger.
							if (!CappingUtils.isSessionReady())
							{
								for (String promotionId : campaignIds)
								{
									if (PromotionManager.getInstance().evalPromotionFilter2(promotionId))
									{
										PromotionDataManager.instance.dismissPromotion(promotionId);

										WMPromotionObject promo = PromotionDataManager.instance.loadPromotionFromCache(promotionId);

										if (promo != null)
										{
											manager.lastStaticPromotionId = promo.mPromotionId;
											manager.startPromotion(promo, 5);
											break;
										}
									}
								}
							}
							else
							{
								// attempt to play captured launcher campaign
								WMPromotionObject pendingPromo = PromotionDataManager.instance.pendingPromotion;

								if (pendingPromo != null)
									manager.startPromotion(pendingPromo, pendingPromo.mPromotionEventsData.trigger);
							}
						}
						else if (!CappingUtils.isSessionReady() && !PromotionManager.getInstance().evalPromotionFilter2(manager.lastStaticPromotionId))
						{
							//will dismiss a launcher
							manager.launcherPromotionId = null;
							// A showing launcher is removed, with launcherPromotionId cleared
							// alongside it, when the session is not ready and the filter of the
							// last static promotion no longer passes.
							manager.dismissLauncher();
						}
					}
				}
				catch (Exception ignore)
				{
					// skip
				}

				// A walkthrough that startWalkthrough deferred while a shoutout was showing plays
				// only after no shoutout remains.
				if (manager.pendingWalkthrough != null && manager.currentShoutout == null)
				{
					manager.playWalkthrough(manager.pendingWalkthrough);
					manager.pendingWalkthrough = null;
				}
				else if (manager.walkthroughPlayer != null)
				{
					try
					{
						SynoTorLog.verbose("decide() stopped. WalkThrough: " + (manager.walkthroughPlayer.promotion != null ? manager.walkthroughPlayer.promotion.mPromotionId : "") + " is running.");
					}
					catch (Exception e)
					{
						SynoTorLog.error(ErrorMessages.format(e, ""));
					}
				}
				else if (manager.configChanged)
				{
					// After a configuration change, the launcher is relaunched if its filter still
					// passes and dropped otherwise. The active promotion is then relaunched, and
					// the flag is cleared so that showPromotion counts impressions again.
					if (!TextUtils.isEmpty(manager.launcherPromotionId)
							&& PromotionManager.getInstance().evalPromotionFilter2(manager.launcherPromotionId))
						PromotionDataManager.instance.launchPromotion(PromotionDataManager.instance.pendingPromotion);
					else
					{
						manager.launcherPromotionId = null;
						manager.dismissLauncher();
					}
					PromotionDataManager.instance.launchPromotion(PromotionDataManager.instance.activePromotion);
					manager.configChanged = false;
				}
				else
				{
					if (manager.currentShoutout == null && !TextUtils.isEmpty(manager.pendingPromotionId))
					{
						boolean success = false;

						try
						{
							if (!TextUtils.isEmpty(manager.pendingPromotionId))
							{
								WMPromotionObject promotion = PromotionDataManager.instance.loadPromotionFromCache(manager.pendingPromotionId);

								// in tracking state the promotion is taken from the repository
								if(SessionStateHolder.getInstance().hasTrackingState()) {
									// In tracking state the cached object is replaced by the
									// repository result, even when that result is null.
									promotion = PromotionRepository.getInstance().findPromotionById(manager.pendingPromotionId);
								}

								if (promotion != null)
								{
									// A playMode of 0 never starts the promotion.
									// pendingPromotionId then stays set, and the promotion is
									// checked again on every run.
									if (manager.playMode != 0)
									{
										promotion.mPromotionEventsData.label = manager.eventTagOne;
										promotion.mPromotionEventsData.auxText = manager.eventTagTwo;

										success = manager.startPromotion(promotion, manager.playMode);
									}
								}
							}
						}
						catch (Exception e)
						{
							SynoTorLog.error(ErrorMessages.format(e, "Error: "));
							manager.pendingPromotionId = null;
							manager.drawingPromotion = false;
							manager.startStepIndex = null;
						}

						// Only a successful start clears the schedule. A missing promotion keeps
						// it for the next run, while an exception clears it in the catch above.
						if (success)
						{
							manager.pendingPromotionId = null;
							manager.startStepIndex = null;
							break decide;
						}
					}

					if (manager.currentShoutout == null)
					{
						try
						{
							PromotionManager3 state = PromotionDataManager.instance.promoState;
							List<String> delayedIds = state.delayedIds;

							// Delayed ids are tried in list order. Ids with invalid capping or a
							// failing filter are skipped, and the first id that passes ends the
							// loop whether or not it plays.
							if (!delayedIds.isEmpty())
							{
								for (String promotionId : delayedIds)
								{
									if (!CappingUtils.isValidCapping(promotionId, PromotionTracker2.INSTANCE.state))
									{
										SynoTorLog.debug("tried to present campaign " + promotionId + " but capping is not valid");
										continue;
									}

									if (PromotionManager.getInstance().evalPromotionFilter2(promotionId))
									{
										PromotionDataManager.instance.dismissPromotion(promotionId);

										boolean activityIsSuspended = AppInspector.getInstance().trackingPaused;

										// When tracking is suspended or a drawing is in progress,
										// the loop stops before removePromotionFromList, so the id
										// stays listed for a later run.
										if (manager.currentShoutout != null ||
												activityIsSuspended ||
												manager.drawingPromotion)
										{
											SynoTorLog.debug("decide() stopped. %s is set to true.", "ABPromotionFragment.isRunning() || mIsKeyboardVisible = " + activityIsSuspended +  " || mIsInProcessOfDrawingPromotion = " + manager.drawingPromotion);

											break;
										}
										else
										{
											WMPromotionObject promo = PromotionDataManager.instance.loadPromotionFromCache(promotionId);
											PromotionDataManager.instance.removePromotionFromList(promotionId);

											if (promo != null)
											{
												// A walkthrough plays only if it has steps and
												// findStartStepIndex yields an index. It has already
												// been removed from the list either way.
												if (promo.isWalkthrough())
												{
													WMPromotion promotionSteps = (WMPromotion) promo;
													int stepCount = promotionSteps.getStepCount();

													if (stepCount > 0)
													{
														Integer preferedStepIndex = PromotionEventBus.findStartStepIndex(promotionSteps, false);

														if (preferedStepIndex != null)
														{
															manager.playWalkthrough(promotionSteps);
														}
													}
												}
												else
												{
													// drawingPromotion is set first, so later runs stop
													// at the check above until a reset, screen change or
													// CTA click clears it.
													manager.drawingPromotion = true;
													manager.startPromotion(promo, 5);
												}
											}
											break;
										}
									}
									else
									{
										SynoTorLog.debugStage(3, "tried to present campaign " + promotionId + " but the evaluation is false");
									}
								}
							}
						}
						catch (Exception e)
						{
							SynoTorLog.error(ErrorMessages.format(e, "tryPresentingStaticCampaigns() error: "));
						}
					}
				}
			}
		}

		// This sits outside the labelled block, so every path, including an early break, re-posts
		// repeatingTask after 1000 ms while it is non-null.
		if (manager.repeatingTask != null)
		{
			manager.promoDispatcher.runOnWorkerThreadDelayed(manager.repeatingTask, 1000);
		}
	}

	public DecideTask(PromotionManager2 manager)
	{
		this.manager = manager;
	}
}
