/*
 * Controller for power mode while campaigns are simulated for a chosen user; it reacts to long
 * presses, the bubble's close action and two broadcast events. A long press swaps the current step
 * for a reset event, and closing the bubble opens a dialog whose choices go to
 * SimulateActionListener, which calls resetSimulation. Simulation error messages become an alert
 * that ShowDialogTask shows on the main thread. Goal-reached messages become toasts through
 * GoalReachedToastTask, but only for goal names loaded at construction. resetSimulation clears
 * promotions, the simulated user's preferences and the simulation keys.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;

public class PowerModeSimulator extends BaseController implements LongPressDetector.LongPressListener {

    /**
     * Loaded once in the constructor; if loading fails it stays null, and no goal-reached toast is
     * shown.
     */
    public HashMap<Long, String> goalNames;
    /**
     * Receives every global touch and calls onLongPress when it detects a long press.
     */
    public LongPressDetector touchHandler = new LongPressDetector(this);

    public PowerModeSimulator(SdkContext sdkContext) {
        super(sdkContext);
        try {
            goalNames = PromoStore.getInstance().getGoalNames();
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    @Override
    public void register() {
        super.register();
        // Only when a presenter exists does this controller become the overlay's bubble listener
        // and start in the active bubble state.
        if (getPresenter() != null) {
            host.getOverlay().bubbleListener = this;
            setCurrentStep(new ActiveBubbleState());
        }
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    @Override
    public void onGlobalTouch(MotionEvent ev) {
        touchHandler.handleTouch(ev);
    }

    @Override
    public void onLongPress() {
        replaceCurrent(new ResetPowerModeEvent(host));
    }

    @Override
    public void onClose() {
        Activity activity = AppInspector.getInstance().findCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConstants.dialogAlertTheme);
        builder.setTitle("Simulate");
        // Item order matters: SimulateActionListener treats index 0 as stop simulating and index 1
        // as exit power mode.
        String[] items = {"Stop simulate", "Exit Power Mode"};
        SimulateActionListener simulateActionListener = new SimulateActionListener(this);
        builder.setItems(items, simulateActionListener);
        CancelClickListener positiveButtonListener = new CancelClickListener();
        builder.setNegativeButton("Cancel", positiveButtonListener);
        showStyledDialog(builder, null, null, Color.BLACK);
    }

    @Override
    public void onBroadcastEvent2(String eventType, Bundle args) {
        super.onBroadcastEvent2(eventType, args);

        if ("synotor.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE".equals(eventType)) {
            String message = args.getString("message");

            Activity activity = AppInspector.getInstance().findCurrentActivity();

            AlertDialog.Builder errorBuilder = new AlertDialog.Builder(activity, ThemeConstants.dialogAlertTheme);

            errorBuilder.setTitle("Campaign Segmentation Failed");
            errorBuilder.setMessage(message);

            OkClickListener okClickListener = new OkClickListener();

            errorBuilder.setPositiveButton("OK", okClickListener);

            SynoTorLog.debug("### simulate dialog show");
            // The dialog is built on the calling thread but shown from a post to the main looper.
            new Handler(Looper.getMainLooper()).post(new ShowDialogTask(this, errorBuilder));
        } else if ("synotor.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE".equals(eventType)) {
            String goalName = args.getString("goalName");
            if (!TextUtils.isEmpty(goalName)) {
                // containsValue compares against every stored name, so a toast appears only for a
                // name present in the map loaded at construction.
                if (goalNames != null && goalNames.containsValue(goalName)) {
                    new Handler(Looper.getMainLooper()).post(new GoalReachedToastTask(goalName));
                }
            }
        }

    }

    /**
     * Steps run in order: promotions are cleared, then the simulated user's preferences are wiped
     * and the stored user id restored, then the simulation keys are removed.
     */
    public static void resetSimulation(PowerModeSimulator context) {
        PromotionDataManager.instance.clearAllPromotions();

        // move to other user id
        PromoStore simulatedStore = PromoStore.getInstance();
        // The simulated device id is stored only while simulating; without it, only the key
        // removals below run.
        if (simulatedStore.storage.getValue(simulatedStore.preferences, "POWER_MODE_SIMULATE_DEVICE_ID") != null) {
            final PromoStore promoStore = PromoStore.getInstance();
            PreferenceStore storage = promoStore.storage;
            // clean the shared preferences of the simulated user id
            if (!TextUtils.isEmpty(storage.getString("POWER_MODE_SIMULATE_DEVICE_ID"))) {
                try {
                    Application application = ApplicationHolder.getApplication();
                    if (application != null) {
                        // The simulated device id is also the name of that user's own
                        // SharedPreferences file (mode 0, private); clear plus apply empties it,
                        // with the disk write done asynchronously.
                        SharedPreferences.Editor editor = application.getSharedPreferences(
                                storage.getString("POWER_MODE_SIMULATE_DEVICE_ID"), 0).edit();
                        editor.clear();
                        editor.apply();
                    }
                } catch (Exception e) {
                    SynoTorLog.error("failed to clean simulate sp " + e);
                }
            }
            // Switches the store back to the user id held in storage and encodes it again.
            promoStore.userId = promoStore.storage.getUserId();
            promoStore.encodeUserId();
        }

        PromoStore currentStore = PromoStore.getInstance();
        // remove user id
        currentStore.storage.remove(currentStore.preferences, "POWER_MODE_SIMULATE_DEVICE_ID");
        // remove simulated promotion list
        currentStore.storage.remove(currentStore.preferences, "POWER_MODE_SIMULATE_PROMOTIONS");
        // remove simulated goals-ids list
        currentStore.storage.remove(currentStore.preferences, "POWER_MODE_SIMULATE_GOALS_IDS");
        currentStore.clearGoalNames();
    }
}
