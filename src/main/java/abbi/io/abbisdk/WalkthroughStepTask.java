/*
 * Simulates a tap for an automated walkthrough step. It computes the target's centre, optionally
 * draws a ripple there for 600 ms, moves the tap pointer to that point, reports a step click with
 * source 5, and advances the manager's walkthrough player. onStepChanged posts it on the main
 * looper after the step's automation delay, so it and its follow-up run on the UI thread.
 * Exceptions are logged rather than thrown.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import abbi.io.abbisdk.model.PromotionStep;

public class WalkthroughStepTask implements Runnable
{
    public final PromotionManager2 manager;
    public final ViewElementRef walkthroughTarget;
    public final PromotionStep nextStep;
    public final WMPromotion promotion;

    public WalkthroughStepTask(final PromotionManager2 manager, ViewElementRef walkthroughTarget, PromotionStep nextStep, WMPromotion promotion)
    {
        this.manager = manager;
        this.walkthroughTarget = walkthroughTarget;
        this.nextStep = nextStep;
        this.promotion = promotion;
    }

    @Override
    public void run()
    {
        try
        {
            // The coordinates stay at (0, 0) when a visible target has no capture task or
            // descriptor.
            float x = 0;
            float y = 0;

            // A visible target uses the centre of its captured frame. Otherwise the view's
            // on-screen visible rectangle is used, or an empty rect centred at (0, 0) when there
            // is no view.
            if (walkthroughTarget.isVisible())
            {
                CaptureTask captureTask = walkthroughTarget.step.captureTask;

                if (captureTask != null)
                {
                    ElementDescriptor elementDescriptor = captureTask.descriptor;

                    if (elementDescriptor != null)
                    {
                        x = elementDescriptor.frame.centerX();
                        y = elementDescriptor.frame.centerY();
                    }
                }
            }
            else
            {
                Rect rect = new Rect();
                View view = walkthroughTarget.getView();

                if (view != null)
                {
                    view.getGlobalVisibleRect(rect);
                }

                x = rect.centerX();
                y = rect.centerY();
            }

            // Targets captured on a dialog use the top popup root, others the front root view.
            // With no root, nothing happens and the step does not advance.
            boolean isTypePopup = nextStep.getElement() != null && nextStep.getElement().captureTask != null && nextStep.getElement().captureTask.onDialog;
            final View root = isTypePopup ? WindowViewUtils.getTopPopupRoot() : WindowViewUtils.getFrontRootView();

            if (root != null)
            {
                // The current activity is looked up only when the step enables the tap effect.
                final Activity activity = nextStep.isTapEffectEnabled() ? AppInspector.getInstance().findCurrentActivity() : null;

                if (activity != null)
                {
                    // With the tap effect on but no current activity, no ripple is drawn and the
                    // plain tap path below is used.
                    if (activity != null)
                    {
                        final RippleView ripple = new RippleView(activity, (int) x, (int) y);

                        if (isTypePopup && walkthroughTarget.getView() != null)
                        {
                            ViewGroup popupRoot = (ViewGroup) WindowViewUtils.getTopPopupRoot();
                            View rootView = WindowViewUtils.getRootBelowDecor(walkthroughTarget.getView());
                            // The window location of the target's root is subtracted, so the
                            // ripple added to the popup root is drawn in that window's
                            // coordinates. For example, a centre at (500, 900) in a root at (40,
                            // 300) becomes (460, 600). The ripple is sized to that root.
                            int[] locationCords = new int[2];
                            rootView.getLocationInWindow(locationCords);
                            // coordinates relative to the popup window
                            x -= locationCords[0];
                            y -= locationCords[1];
                            ripple.centerX = (int) x;
                            ripple.centerY = (int) y;
                            ripple.setLayoutParams(new RelativeLayout.LayoutParams(rootView.getWidth(), rootView.getHeight()));

                            if (popupRoot != null)
                            {
                                popupRoot.addView(ripple);
                            }
                        }
                        else
                        {
                            // Outside popups, the ripple is added to the activity's decor view.
                            WindowViewUtils.addViewToDecor(activity, ripple, true);
                        }

                        ripple.startRipple();
                        // Final copies for the follow-up, which runs 600 ms later to remove the
                        // ripple, move the pointer and advance.
                        final float targetX = x;
                        final float targetY = y;
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                WindowViewUtils.removeFromDecor(ripple);
                                TapPointer.moveTo(root, targetX, targetY);

                                // The player is read again when the follow-up runs, so a reset
                                // during the ripple stops the advance.
                                PromotionEventBus walkthroughPlayer = manager.walkthroughPlayer;

                                if (walkthroughPlayer != null)
                                {
                                    try
                                    {
                                        PromotionTracker.reportStepClick(promotion, nextStep, walkthroughPlayer.previousStep, 5);
                                        manager.walkthroughPlayer.advance();
                                    }
                                    catch (Exception e)
                                    {
                                        String logMessage = "Walkthrough player step ";
                                        SynoTorLog.error(ErrorMessages.format(e, logMessage));
                                    }
                                }
                            }

                        }, 600);
                    }
                }
                else
                {
                    // With no ripple, the pointer moves and the step advances immediately.
                    TapPointer.moveTo(root, x, y);

                    PromotionEventBus walkthroughPlayer = manager.walkthroughPlayer;

                    if (walkthroughPlayer != null)
                    {
                        try
                        {
                            PromotionTracker.reportStepClick(promotion, nextStep, walkthroughPlayer.previousStep, 5);
                            manager.walkthroughPlayer.advance();
                        }
                        catch (Exception e)
                        {
                            SynoTorLog.error("Walkthrough player step main " + e.getMessage());
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            SynoTorLog.error(e.getMessage());
        }
    }
}
