/*
 * Reads fields of the signed-in Salesforce user through the Salesforce Mobile SDK, reaching every
 * SDK class by reflection. fetch builds a SOQL query for the requested keys and reads the user id
 * from the SDK's account manager. Then, on a new HandlerThread, it builds a query request, sends
 * it synchronously through the REST client, and passes the first record to applyUserData or calls
 * reportFetchFailure. Several reflective lookups try one method name and fall back to another when
 * the first throws. isReady only checks that a REST client can be obtained.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesforceRecordFetcher extends RetryingFetcher {

    /**
     * Calls RestRequest's static query factory with the API version and SOQL text. Returns null
     * when both method names fail.
     */
    public static Object createQueryRequest(SalesforceRecordFetcher fetcher, String query) {
        try {
            String apiVersion = fetcher.getApiVersion();
            try {
                // The fallback runs on any exception, including one thrown by the invoked method
                // itself.
                return Class.forName("com.salesforce.androidsdk.rest.RestRequest").getMethod("getRequestForQuery", new Class[]{String.class, String.class}).invoke(null, new Object[]{apiVersion, query});
            } catch (Exception e) {
                // Fall back to the alternate method name
                return Class.forName("com.salesforce.androidsdk.rest.RestRequest").getMethod("c", new Class[]{String.class, String.class}).invoke(null, new Object[]{apiVersion, query});
            }
        } catch (Exception e2) {
            SynoTorLog.error(e2.getMessage());
            return null;
        }
    }

    public SalesforceRecordFetcher(String[] strArr, PromotionMarker promotionMarker) {
        super(strArr, promotionMarker);
    }

    @Override
    public boolean isReady() {
        Object client;
        try {
            client = getRestClient();
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
            client = null;
        }
        if (client != null) {
            return true;
        }
        return false;
    }

    @Override
    public void fetch() {
        String[] keys = this.keys;
        // Id is always selected first. Empty keys and any casing of "id" are skipped, so keys
        // {"Email", "id", ""} give "SELECT ID, Email FROM User WHERE id='...'".
        StringBuilder sb = new StringBuilder("SELECT ID");
        for (String key : keys) {
            if (!TextUtils.isEmpty(key) && !key.equalsIgnoreCase("id")) {
                sb.append(", ");
                sb.append(key);
            }
        }
        StringBuilder append = sb.append(" FROM User WHERE id='");
        String userId = null;
        try {
            // The user id comes from the first account in the account manager's list. Any failure
            // here is logged and leaves userId null, which StringBuilder appends as the text
            // "null".
            Object accountManager = Class.forName("com.salesforce.androidsdk.accounts.UserAccountManager").getMethod("h", new Class[0]).invoke(null, new Object[0]);
            if (accountManager != null) {
                Object accounts = accountManager.getClass().getMethod("d", new Class[0]).invoke(accountManager, new Object[0]);
                if (accounts instanceof ArrayList) {
                    Object account = ((ArrayList) accounts).get(0);
                    if (account != null) {
                        Object accountJson = account.getClass().getMethod("g", new Class[0]).invoke(account, new Object[0]);
                        if (accountJson instanceof JSONObject) {
                            userId = ((JSONObject) accountJson).optString("userId");
                        }
                    }
                }
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
        final String query = append.append(userId).append("'").toString();
        // Each fetch gets its own thread for the synchronous send. The finally block quits it
        // after this single task.
        final HandlerThread handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();
        new Handler(handlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                Method sendMethod;
                Object response;
                try {
                    Object request = SalesforceRecordFetcher.createQueryRequest(SalesforceRecordFetcher.this, query);
                    Object client = SalesforceRecordFetcher.this.getRestClient();
                    JSONArray records = null;
                    // If the request or client is null nothing is sent, and the null response ends
                    // in reportFetchFailure.
                    if (request == null || client == null) {
                        sendMethod = null;
                    } else {
                        try {
                            // The parameter type for the method lookup is the request's runtime
                            // class.
                            sendMethod = client.getClass().getMethod("sendSync", new Class[]{request.getClass()});
                        } catch (Exception e) {
                            sendMethod = client.getClass().getMethod("g", new Class[]{request.getClass()});
                        }
                    }
                    if (sendMethod != null) {
                        response = sendMethod.invoke(client, new Object[]{request});
                    } else {
                        response = null;
                    }
                    JSONObject jsonResponse;
                    if (response != null) {
                        try {
                            // Converts the response to a JSONObject, falling back to the second
                            // method name if the first fails.
                            jsonResponse = (JSONObject) response.getClass().getMethod("asJSONObject", new Class[0]).invoke(response, new Object[0]);
                        } catch (Exception e2) {
                            jsonResponse = (JSONObject) response.getClass().getMethod("c", new Class[0]).invoke(response, new Object[0]);
                        }
                    } else {
                        jsonResponse = null;
                    }
                    if (jsonResponse != null) {
                        records = jsonResponse.optJSONArray("records");
                    }
                    // Only the first record is applied. A missing or empty records array counts as
                    // a failure.
                    if (records != null && records.length() > 0) {
                        SalesforceRecordFetcher.this.applyUserData(records.getJSONObject(0));
                    } else {
                        SalesforceRecordFetcher.this.reportFetchFailure();
                    }
                } catch (Exception e3) {
                    SynoTorLog.error(e3.getMessage());
                    SalesforceRecordFetcher.this.reportFetchFailure();
                } finally {
                    handlerThread.quit();
                }
            }
        });
    }

    /**
     * Walks from the SDK manager singleton to its client manager and then to the REST client. Any
     * link that is missing or throws results in null.
     */
    public final Object getRestClient() {
        try {
            Object sdkManager = null;
            try {
                sdkManager = Class.forName("com.salesforce.androidsdk.app.SalesforceSDKManager").getMethod("l", new Class[0]).invoke(null, new Object[0]);
            } catch (Exception e) {
                SynoTorLog.error(e.getMessage());
            }
            Object clientManager = null;
            if (sdkManager != null) {
                clientManager = sdkManager.getClass().getMethod("g", new Class[0]).invoke(sdkManager, new Object[0]);
            }
            if (clientManager != null) {
                try {
                    return clientManager.getClass().getMethod("peekRestClient", new Class[0]).invoke(clientManager, new Object[0]);
                } catch (Exception e) {
                    return clientManager.getClass().getMethod("d", new Class[0]).invoke(clientManager, new Object[0]);
                }
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
        return null;
    }

    /**
     * Uses the current Activity as the Context. If both method names fail it returns "", which
     * createQueryRequest still passes to the request factory.
     */
    public final String getApiVersion() {
        try {
            return (String) Class.forName("com.salesforce.androidsdk.rest.ApiVersionStrings").getMethod("getVersionNumber", new Class[]{Context.class}).invoke(null, new Object[]{AppInspector.getInstance().findCurrentActivity()});
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
            try {
                return (String) Class.forName("com.salesforce.androidsdk.rest.ApiVersionStrings").getMethod("a", new Class[]{Context.class}).invoke(null, new Object[]{AppInspector.getInstance().findCurrentActivity()});
            } catch (Exception e2) {
                SynoTorLog.error(e2.getMessage());
                return "";
            }
        }
    }
}
