/*
 * Runs a promotion step's data actions and reports the outcome through the callback. For each
 * stepActions entry of type set_user_attribute, it copies every attribute pair into UserData's
 * shared attribute values. When the remote config enables global storage and an activity is
 * current, it also writes each pair through the WMContentProvider URI. Actions of other types are
 * passed over. The callback gets null after every action is processed, or false if anything throws
 * outside the per-attribute storage block.
 */
package abbi.io.abbisdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Iterator;

import abbi.io.abbisdk.api.WMContentProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import abbi.io.abbisdk.model.PromotionStep;

public class StepDataHandler implements StepHandler {

    @Override
    public int getRetryCount() {
        return 0;
    }

    @Override
    public int getTimeout() {
        return 0;
    }

    @Override
    public void execute(final PromotionStep step, final StepCallback callback) {
        try {
            JSONArray stepActions = step.stepActions;
            if (stepActions != null) {
                for (int actionIndex = 0; actionIndex < stepActions.length(); actionIndex++) {
                    JSONObject jsonObject = stepActions.getJSONObject(actionIndex);
                    String type = jsonObject.optString("type");
                    // A final local set from a literal is a constant expression, which a case
                    // label requires.
                    final String SET_USER_ATTRIBUTE = "set_user_attribute";
                    switch (type) {
                        case SET_USER_ATTRIBUTE:
                            JSONObject attributes = jsonObject.optJSONObject("attributes");
                            // An action without an attributes object makes keys() throw here, and
                            // the outer catch then reports false.
                            Iterator<String> keys = attributes.keys();
                            while (keys.hasNext()) {
                                String attr = keys.next();
                                UserData.getInstance().userAttributes.values.put(attr, attributes.optString(attr));
                                // Read afresh for each attribute, so each write follows the remote
                                // config as it stands at that moment.
                                boolean persistAttribute = AppInspector.getInstance().remoteConfig != null && AppInspector.getInstance().remoteConfig.globalStorageEnabled;
                                if (persistAttribute) {
                                    Context context = AppInspector.getInstance().findCurrentActivity();
                                    if (context != null) {
                                        try {
                                            Uri uri = WMContentProvider.CONTENT_URI;
                                            if (uri != null) {
                                                ContentValues values = new ContentValues();
                                                values.put(attr, attributes.optString(attr));
                                                // The attribute name is passed as the selection, and
                                                // whether any row comes back decides between update
                                                // and insert.
                                                Cursor rs = context.getContentResolver().query(uri,
                                                        null, attr,
                                                        null, null);

                                                boolean exists = rs != null && rs.moveToFirst();
                                                // The cursor is closed before writing, whichever
                                                // branch follows.
                                                if (rs != null)
                                                    rs.close();
                                                if (exists)
                                                    context.getContentResolver().update(uri, values,
                                                            null, null);
                                                else
                                                    context.getContentResolver().insert(uri, values);
                                            }
                                        } catch (Exception e) {
                                            // A storage failure for one attribute is only logged,
                                            // so the loop goes on and the step can still report
                                            // success.
                                            SynoTorLog.error("failed to save wmData to globalStorage " + e.getMessage());
                                        }
                                    }
                                }
                            }
                            break;
                    }
                }
            }
            callback.onResult(null);
        } catch (Exception e) {
            SynoTorLog.error(MessageBuilder.appendMessage(e, new StringBuilder("DataStep exception: ")));
            callback.onResult(false);
        }
    }
}
