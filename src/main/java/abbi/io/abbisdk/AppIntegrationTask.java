/*
 * Runs on a background thread after the step has shown its progress dialog. It uploads the app
 * icon as a JPEG, with the app's font names appended to the URL, using the session id and token
 * from the step's host. About 4 seconds after the upload it reports on the main thread. On success
 * it updates the dialog text and, 3 seconds later, dismisses it and passes the step's payload to
 * its linked promotions. On failure it dismisses the dialog and offers retry and cancel buttons
 * bound to the same step.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

public class AppIntegrationTask implements Runnable {

    /**
     * Gives access to the upload URL, the payload, the progress views and the dialog helpers
     * shared with the step.
     */
    public final AppIntegrationStep step;
    public final AlertDialog dialog;

    public AppIntegrationTask(AppIntegrationStep step, AlertDialog dialog) {
        this.step = step;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // A null or empty URL makes run do nothing, so no result is ever posted to the main
        // thread.
        if (!TextUtils.isEmpty(step.integrationUrl)) {
            String url = step.integrationUrl;
            // The cast assumes the host's session info is a SessionInfo; any other type throws
            // here on the worker thread.
            String sessionId = ((SessionInfo) step.host.sessionInfo).getSessionId();
            String token = ((SessionInfo) step.host.sessionInfo).token;
            Application application = ApplicationHolder.getApplication();
            boolean isOK = false;
            // Without an Application, isOK stays false and the failure dialog is shown after the
            // delay.
            if (application != null) {
                try {
                    JSONObject fonts = new JSONObject();
                    fonts.put("app", FontsCache.getInstance().listFontNames(application));
                    // The list is sent as NO_WRAP Base64 of its UTF-8 JSON. If this block throws,
                    // the URL keeps no fonts parameter and the upload still goes ahead.
                    url = url + "&fonts=" + Base64.encodeToString(fonts.toString().getBytes("UTF-8"), Base64.NO_WRAP);
                } catch (Exception e) {
                    SynoTorLog.error("Err doIntegrateSDK :" + e.getMessage());
                }

                Drawable icon = application.getPackageManager().getApplicationIcon(application.getApplicationInfo());
                FileOutputStream fileStream = null;
                OutputStream bufferedStream = null;
                File file = null;
                Bitmap bitmap = null;
                try {
                    // Drawables without an intrinsic size report -1, so createBitmap throws here.
                    // The bitmap then stays null and an empty file is uploaded.
                    bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    icon.draw(canvas);
                } catch (Exception e) {
                    SynoTorLog.error(e.getMessage());
                }

                // Success is assumed before the upload; only the catch below can clear it.
                isOK = true;
                try {
                    SynoTorLog.debug("=== Orbit App Integrating START");
                    SynoTorLog.debug("=== Orbit UPLOAD ICON " + url);
                    // The temp file is placed in the cache directory under a generated name, and
                    // the finally block deletes it.
                    file = File.createTempFile("icon.jpg", null, application.getApplicationContext().getCacheDir());
                    fileStream = new FileOutputStream(file);
                    bufferedStream = new BufferedOutputStream(fileStream);
                    if (bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bufferedStream);
                    }
                    bufferedStream.flush();
                    MultipartUpload upload = new MultipartUpload(url, "UTF-8", sessionId, token);
                    upload.addFilePart("userfile", file, "screenshot.png");
                    upload.finish();
                    SynoTorLog.debug("=== Orbit App Integrating Done");
                } catch (Exception e) {
                    SynoTorLog.error("Failed to integrate: " + e.getLocalizedMessage());
                    // an error message of 400 still counts as integrated
                    try {
                        // A null or non-numeric exception message makes parseInt throw, which also
                        // counts as a failure.
                        if (Integer.parseInt(e.getMessage()) != 400) {
                            isOK = false;
                        }
                    } catch (Exception parseError) {
                        isOK = false;
                    }
                } finally {
                    // The finally block runs on success and failure, so the streams are closed and
                    // the temp file removed either way.
                    try {
                        if (fileStream != null) {
                            fileStream.close();
                        }
                        if (bufferedStream != null) {
                            bufferedStream.close();
                        }
                    } catch (IOException e) {
                        SynoTorLog.error("Failed to close OutPutStream or FileOutputStream: " + e.getLocalizedMessage());
                    }
                    if (file != null) {
                        file.delete();
                    }
                }
            }

            // The flag is copied to a final local so the anonymous runnable can read it.
            final boolean isOKFinal = isOK;
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable serviceRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isOKFinal) {
                        // update progress dialog
                        if (step.progressBar != null)
                            step.progressBar.setVisibility(View.GONE);

                        if (step.messageView != null)
                            step.messageView.setText("App successfully integrated");

                        //close dialog & handle the payload
                        Handler handler = new Handler(Looper.getMainLooper());
                        Runnable serviceRunnable = new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();

                                // The payload is handled only after the dialog is gone, and only
                                // on success.
                                step.handleLinkedPromotions(step.payload);
                            }
                        };

                        handler.postDelayed(serviceRunnable, 3000);
                    } else {
                        //close dialog & give the user a chance to cancel or retry
                        dialog.dismiss();
                        // With no current activity, the progress dialog is still dismissed but no
                        // retry prompt appears.
                        Activity activity = AppInspector.getInstance().findCurrentActivity();
                        if (activity == null) {
                            return;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConstants.dialogAlertTheme);
                        builder.setPositiveButton("Try Again", new RetryClickListener(step));
                        builder.setNegativeButton("Cancel", new CancelClickListener(step));
                        step.showStyledDialog(builder, "Oops! something went wrong.", "Pathly couldn't connect your app to the console. \nPlease check your app settings and internet connection.", Color.parseColor("#f0a7c0"));
                    }
                }
            };
            // The result appears 4000 ms after the upload ends. On success the dialog closes
            // another 3000 ms later, about 7 seconds in total.
            handler.postDelayed(serviceRunnable, 4000);
        }
    }
}
