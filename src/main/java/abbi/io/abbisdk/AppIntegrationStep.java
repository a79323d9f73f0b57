package abbi.io.abbisdk;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

/**
 * Uploads the app icon and font information to the integration URL while showing a progress dialog.
 */
public class AppIntegrationStep extends BaseController {
    public String     integrationUrl;
    public JSONObject payload;

    /**
     * Both views are built from the current activity when the step is constructed, so one must
     * exist at that time.
     */
    public ProgressBar progressBar = new ProgressBar(AppInspector.getInstance().findCurrentActivity(), null, android.R.attr.progressBarStyleSmall);
    public TextView messageView = new TextView(AppInspector.getInstance().findCurrentActivity());

    /**
     * @param sdkContext
     * @param intUrl     URL the integration data is uploaded to
     * @param payload    handed on once the integration succeeded
     */
    public AppIntegrationStep(SdkContext sdkContext, String intUrl, JSONObject payload) {
        super(sdkContext);
        this.payload = payload;
        integrationUrl = intUrl;
    }

    /**
     * Starts the integration on the main thread once the step is registered.
     */
    @Override
    public void register() {
        super.register();

        setCurrentStep(BubbleStateFactory.createDefault());

        // The work is posted to the main thread because it hides the loader and shows a dialog.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable serviceRunnable = new Runnable() {
            public void run() {
                try {
                    // The loader and campaigns are cleared before the progress dialog appears, so
                    // nothing else covers it.
                    hideLoader();

                    dismissAllCampaigns();

                    AppIntegrationStep.integrate(AppIntegrationStep.this);
                } catch (Exception e) {
                    SynoTorLog.error(e.getMessage());
                }
            }
        };

        handler.post(serviceRunnable);
    }

    /**
     * Shows the progress dialog and runs the upload on a background thread.
     *
     * @param appIntegrationStep
     */
    public static void integrate(final AppIntegrationStep appIntegrationStep) {
        try {
            // Without a message view no dialog is shown and no upload starts.
            if (appIntegrationStep.messageView != null) {
                appIntegrationStep.messageView.setText("Integrating App...");
                AlertDialog.Builder builder = ViewDialogs.createProgressDialog(appIntegrationStep.messageView, appIntegrationStep.progressBar);
                AlertDialog dialog = builder.create();

                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setCornerRadius(50);
                shape.setColor(Color.WHITE);

                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(shape);
                }

                // Touching outside does not close the dialog, so it stays until the task dismisses
                // it.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                appIntegrationStep.trackDialog(dialog);

                // The upload runs off the main thread, where network access would throw; the task
                // posts its result back to the main thread itself.
                Thread thread = new Thread(new AppIntegrationTask(appIntegrationStep, dialog));
                thread.start();
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    @Override
    public void unregister() {
        super.unregister();
    }

}
