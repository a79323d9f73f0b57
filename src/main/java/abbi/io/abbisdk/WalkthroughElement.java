/*
 * Captures a tapped native view or web element as a walkthrough step record and serializes it to
 * JSON. Both constructors build the view info, current view id, action and label, then measure the
 * element's position and derive a screen name. Any failure is logged and leaves fields at their
 * defaults. toJson hashes the serialized artifact to get its id and, when no label was captured,
 * takes one from the first non-empty idName in the artifact's path.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalkthroughElement {

    /**
     * Null when building the view info failed or returned null; toJson then omits the artifact
     * data, id and label.
     */
    public CaptureTask elementJson;
    public String elementLabel;
    public String screenName = "";
    public String viewId = "";
    public String action;
    /**
     * JSON string of screen size and element bounds set by captureElementPosition; stays empty if
     * that throws.
     */
    public String position = "";
    public String swipeDirection;
    /**
     * Serialized inverted, as 100 minus this value.
     */
    public int swipeSensitivity;
    public boolean skippable;
    public boolean dismissOnAnyTap;

    public String webElementDescription;

    public WalkthroughElement(View view, Activity currentScreen) {
        try {
            elementJson = ViewMapper.buildViewInfo(view, true);
            viewId = ApiManager.getInstance().getCurrentView();
            // Only EditText maps to "input"; every other native view is recorded as a click.
            action = view instanceof EditText ? "input" : "click";
            elementLabel = WindowViewUtils.getViewText(view);

            // The screen name must be derived after viewId is set, because it falls back to viewId
            // when there is no action bar title.
            captureElementPosition(view, currentScreen);
            captureScreenName(currentScreen);
        } catch (Exception e) {
            SynoTorLog.error("failed to create WalkthroughElement " + e.getMessage());
        }
    }

    public WalkthroughElement(WebView view,  Activity currentScreen, ElementDescriptor descriptor, String action, String label) {
        try {
            elementJson = ViewMapper.buildViewInfo(view, true);
            // A null descriptor throws here; the catch below logs it and the view id, action,
            // label and position keep their defaults.
            webElementDescription = descriptor.desc;
            if (elementJson  != null) elementJson.descriptor = descriptor;

            viewId = ApiManager.getInstance().getCurrentView();
            this.action = action;

            this.elementLabel = label;
            captureElementPosition(view, currentScreen);
            captureScreenName(currentScreen);
        } catch (Exception e) {
            SynoTorLog.error("failed to build WT element " + e.getMessage());
        }
    }

    public JSONObject toJson() {
        JSONObject resultJson = new JSONObject();
        try {
            if (elementJson != null) {
                JSONObject artifactJSON = elementJson.toJson();
                // Added before serializing, so the web description is part of the hashed data and
                // changes the artifact id.
                artifactJSON.put("web_element_description", webElementDescription);

                String artifactData = artifactJSON.toString();
                resultJson.put("artifact_data", artifactData);
                // The id is a hash of the exact serialized string, so identical artifact JSON
                // yields the same id.
                String artifactId = Hasher.hash(artifactData);
                resultJson.put("artifact_id", artifactId);

                // Label fallback. Example: path [{"idName":""},{"idName":"login_button"}] gives
                // label "login_button"; a path with no non-empty idName leaves the label "". An
                // empty or missing path leaves the label unchanged.
                boolean dynamicLabelOn = elementLabel == null || elementLabel.equals("");
                if (dynamicLabelOn) {
                    JSONArray jsonArray = artifactJSON.optJSONArray("path");
                    if (jsonArray != null && jsonArray.length() > 0) {

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            String idName = obj.optString("idName");
                            if (idName != null && !idName.isEmpty()) {
                                elementLabel = idName;
                                break;

                            } else {
                                elementLabel = "";
                            }
                        }
                    }
                }
                // The label is written only when artifact data exists.
                resultJson.put("artifact_label", elementLabel);
            }

            resultJson.put("view_id", viewId);
            resultJson.put("view_name", screenName);
            resultJson.put("action", action);
            resultJson.put("position", position);
            resultJson.put("type", "element");

            if (elementJson != null) resultJson.put("is_hybrid", elementJson.isHybrid());

            resultJson.put("skippable", skippable);
            resultJson.put("dismiss_on_any_tap", dismissOnAnyTap);

            if ("swipe".equals(action)) {
                resultJson.put("swipe_direction", swipeDirection);
                // Written as a string. Example: sensitivity 30 is sent as "70".
                resultJson.put("swipe_sensitivity", Integer.toString(100 - swipeSensitivity));
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to create json object " + e.getMessage());
        }
        return resultJson;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64).append("WalkthroughElement{");
        sb.append("mElementJson=").append(elementJson);
        sb.append(", mElementLabel='");
        sb.append(elementLabel);
        sb.append('\'');
        sb.append(", mCurrentScreen='");
        sb.append(viewId);
        sb.append('\'');
        sb.append(", mAction='");
        sb.append(action);
        sb.append('\'');
        sb.append(", mPosition='");
        sb.append(position);
        sb.append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Prefers the action bar title, using the support action bar for AppCompatActivity and the
     * platform one otherwise. With no title it builds a name from viewId. Any throwable from the
     * title lookup is logged and the empty title is kept.
     */
    public final void captureScreenName(Activity activity) {

        String title = "";
        try {
            if (activity instanceof AppCompatActivity) {
                AppCompatActivity casted = (AppCompatActivity) activity;
                ActionBar actionBar = casted.getSupportActionBar();
                if (actionBar != null && actionBar.getTitle() != null) {
                    title = actionBar.getTitle().toString();
                }
            } else {
                android.app.ActionBar actionBar = activity.getActionBar();
                // A null title makes toString throw, and the Throwable catch below handles it.
                if (actionBar != null) title = actionBar.getTitle().toString();
            }
        } catch (Throwable e) {
            SynoTorLog.error(e.toString());
        }
        try {
            // Example: viewId "UserProfileActivity" becomes "UserProfile", then "User Profile",
            // because the regex inserts a space between a lowercase letter and the uppercase
            // letter after it. "SettingsFragment" becomes "Settings".
            screenName = title.isEmpty() ? viewId
                    .replace("Activity", "")
                    .replace("Fragment", "")
                    .replaceAll("(\\p{Ll})(\\p{Lu})", "$1 $2") : title; //CamelCase fix
        } catch (Exception e) {
            SynoTorLog.error(e.toString());
        }
    }

    /**
     * Measures the element through a SpotlightHighlight for the activity and stores screen size,
     * element size and top-left corner as a JSON string in position.
     */
    public final void captureElementPosition(View view, Activity activity) {

        try {
            SpotlightHighlight highlight = new SpotlightHighlight(activity, view);

            JSONObject positionObj = new JSONObject();
            positionObj.put("screenWidth", highlight.screenWidth);
            positionObj.put("screenHeight", highlight.screenHeight);
            positionObj.put("elementWidth", highlight.width);
            positionObj.put("elementHeight", highlight.height);
            positionObj.put("x", highlight.left);
            positionObj.put("y", highlight.top);
            this.position = positionObj.toString();
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }
}
