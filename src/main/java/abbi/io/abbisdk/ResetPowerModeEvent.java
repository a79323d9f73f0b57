package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

/**
 * Power-mode login. A stored session is reused; otherwise a login dialog asks for email and
 * password and posts them. On success the session is loaded (handleLinkedPromotions) and the menu
 * takes over, or the app integration runs first when the account has no app for this SDK yet.
 * Cancel goes back to the idle controller.
 */
public class ResetPowerModeEvent extends BaseController implements ApiUploader.ResponseListener {

    public ResetPowerModeEvent(SdkContext host) {
        super(host);
    }

    @Override
    public void register() {
        super.register();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject stored = ((SessionInfo) host.sessionInfo).getStoredSession();
                    if (stored != null && !TextUtils.isEmpty(stored.optString("token"))) {
                        handleLinkedPromotions(stored);
                    } else {
                        showLoginDialog(null);
                    }
                } catch (Exception e) {
                    SynoTorLog.error(e.getMessage());
                }
            }
        });
    }

    /**
     * Must run on the main thread. Without an activity this goes back to the idle controller.
     */
    public final void showLoginDialog(String email) {
        Activity activity = AppInspector.getInstance().findCurrentActivity();
        final EditText emailInput = ViewDialogs.createEditText(email, "Email",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText passwordInput = ViewDialogs.createEditText(null, "Password",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (activity == null || emailInput == null || passwordInput == null) {
            replaceCurrent(new StopSimulateEvent(host));
            return;
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = WindowViewUtils.dpToPx(16);
        layout.setPadding(padding, 0, padding, 0);
        layout.addView(emailInput);
        layout.addView(passwordInput);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConstants.dialogAlertTheme).setView(layout);
        builder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                login(emailInput.getText().toString().trim(), passwordInput.getText().toString());
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                replaceCurrent(new StopSimulateEvent(host));
            }
        });
        showStyledDialog(builder, "Power Mode Login", null, Color.BLACK);
    }

    /**
     * Posts the credentials; the reply comes back through onResponse / onError.
     */
    public final void login(String email, String password) {
        try {
            new Handler(Looper.getMainLooper()).post(new AddLoaderFragmentRunnable());
            JSONObject body = new JSONObject();
            body.put("email", email);
            body.put("password", password);
            AppDefinition def = AppInspector.getInstance().remoteConfig;
            if (def != null) {
                body.put("password_version", def.passwordVersion);
            }
            // Raw mode: the only request mode that keeps the body of a refused call (the server's
            // message, data.msg) and keeps the password out of the log. The route "login" is not
            // named anywhere in the code; the body's "password" is (HttpRequestTask's log guard).
            ApiManager.getInstance().apiClient.postRequest(body, NetworkClient.appUrl + "login", NetworkClient.currentApiUrl, true, new PowerModeLoginCallback(this));
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
            onError(new Error(e.getMessage()));
        }
    }

    @Override
    public void onResponse(final JSONObject response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject sdk = response.getJSONObject("user").optJSONObject("sdk");
                    String integrationUrl = sdk != null ? sdk.optString("integration_url", null) : null;
                    // No app for this SDK on the account yet: integrate it first, then load the
                    // session with the same response.
                    if (sdk != null && TextUtils.isEmpty(sdk.optString("app_id")) && !TextUtils.isEmpty(integrationUrl)) {
                        hideLoader();
                        replaceCurrent(new AppIntegrationStep(host, integrationUrl, response));
                    } else {
                        handleLinkedPromotions(response);
                    }
                } catch (Exception e) {
                    SynoTorLog.error(e.getMessage());
                    onError(new Error(""));
                }
            }
        });
    }

    @Override
    public void onError(final Error error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    hideLoader();
                    Activity activity = AppInspector.getInstance().findCurrentActivity();
                    if (activity == null) {
                        replaceCurrent(new StopSimulateEvent(host));
                        return;
                    }
                    String message = error != null && !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : "connection failed please try again";
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConstants.dialogAlertTheme)
                            .setTitle("Login Failed").setMessage(message);
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showLoginDialog(null);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            replaceCurrent(new StopSimulateEvent(host));
                        }
                    });
                    showStyledDialog(builder, null, null, Color.BLACK);
                } catch (Exception e) {
                    SynoTorLog.error(e.getMessage());
                }
            }
        });
    }
}
