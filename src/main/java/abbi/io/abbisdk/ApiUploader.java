/*
 * Fetches editor data from the SDK backend and uploads screenshots. Each load method replaces its
 * own result field, builds a URL and calls sendRequest. sendRequest wraps the user-data JSON with
 * auth, source and optional key values and issues a GET through the shared ApiManager client. The
 * anonymous response callbacks parse the reply into that field, or into local lists for elements
 * and views. They hand the result to the caller's callback even when parsing fails part way. Since
 * a field is replaced before its request and filled when the reply arrives, it holds the list of
 * the most recently started load.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiUploader {
    /**
     * Result buffers: each load method gives its field a fresh collection and its response
     * callback fills it, while segmentations is only appended to, by SegmentationCallback, and
     * never cleared here.
     */
    public ArrayList<WMPromotionObject> promotions = new ArrayList<>();
    public ArrayList<CustomLabel> labels = new ArrayList<>();
    public HashMap<String, String> languages = new HashMap<>();
    public ArrayList<GoalItem> segmentations = new ArrayList<>();

    /**
     * Gets only a success or failure signal with no payload, as NotifyCallback delivers it.
     */
    public interface NavigationListener {
        void onFailure();
        void onSuccess();
    }

    /**
     * A null network id or byte array, or bytes that do not decode to a bitmap, mean nothing is
     * sent; otherwise the upload runs on a new background thread.
     */
    public void uploadScreenshot(String networkId, byte[] bytes, String url, String promotionId, String signature) {
        if (networkId == null || bytes == null) {
            return;
        }

        NetworkClient apiClient = ApiManager.getInstance().apiClient;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 keeps every second pixel in each direction, so a 1080x1920 capture
        // decodes to 540x960, a quarter of the pixels.
        options.inSampleSize = 2;

        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap != null) {
            new Thread(new ScreenshotUploadTask(apiClient, url, bitmap, networkId, promotionId, signature)).start();
        }
    }

    /**
     * Every request body starts from the current user data JSON: auth carries the user name or
     * token, qsrc is always sdk, and x-abbi-key is added only when an app key is given.
     */
    public final void sendRequest(String url, String appKey, String userName, ResponseCallback responseCallback) {
        JSONObject body = UserData.getInstance().toJson();
        try {
            body.put("auth", userName);
            body.put("qsrc", "sdk");
            if (appKey != null) {
                body.put("x-abbi-key", appKey);
            }
        } catch (Exception error) {
            // A failed put is only logged; the request still goes out with whatever fields were
            // added before it.
            SynoTorLog.error(error.toString());
        }

        ApiManager.getInstance().apiClient.get(body, url, false, responseCallback);
    }

    public interface ElementsCallback {
        void onLoaded(List<ElementInfo> elements, List<ChatEvent> screens);
        void onError(Error error);
    }

    /**
     * Loads the element and view segmentations from the app URL; a null app key leaves that path
     * segment empty.
     */
    public void loadElementsAndViews(final String appKey, final String token, final ElementsCallback callback) {
         String requestUrl = ApiManager.getInstance().apiClient.appUrl
                 + "private/apps/"
                 + (appKey == null ? "" : appKey)
                 + "/segmentations?qsrc=sdk&categories=[\"element\",\"view\"]";

         ResponseCallback responseCallback = new ResponseCallback() {

             @Override
             public void onError(JSONObject jsonObject, Error error) {
                 SynoTorLog.debug("getPromotions httpCallCompletedWithOk");

                 callback.onError(error);
             }

             @Override
             public void onResponse(JSONObject jsonObject, Map<String, List<String>> responseHeaders) {
                 SynoTorLog.debug("getPromotions httpCallCompletedWithOk");

                 ArrayList<ElementInfo> elements = new ArrayList<>();
                 try {
                     // Elements come as an object keyed by id under data[0].elements; a missing
                     // level throws inside the try and leaves the list empty.
                     JSONObject elementsJson = jsonObject.optJSONArray("data").optJSONObject(0).optJSONObject("elements");
                     if (elementsJson != null) {
                         Iterator<String> keys = elementsJson.keys();
                         while (keys.hasNext()) {
                             JSONObject elementJson = elementsJson.optJSONObject(keys.next());
                             elements.add(new ElementInfo(elementJson));
                         }
                     }
                 } catch (Exception e) {
                     SynoTorLog.error(e.toString());
                 }

                 // Views are parsed in their own try, so a failure while reading elements does not
                 // stop them; a missing modification_ts reads as 0.
                 ArrayList<ChatEvent> views = new ArrayList<>();
                 try {
                     JSONArray viewsJson = jsonObject.optJSONArray("data").optJSONObject(0).optJSONArray("views");
                     if (viewsJson != null && viewsJson.length() != 0) {
                         for (int i = 0; i < viewsJson.length(); i++) {
                             ChatEvent view = new ChatEvent();
                             view.id = viewsJson.optJSONObject(i).optString("id");
                             view.name = viewsJson.optJSONObject(i).optString("name");
                             view.data = viewsJson.optJSONObject(i).optString("data");
                             view.modificationTs = viewsJson.optJSONObject(i).optLong("modification_ts", 0);
                             views.add(view);
                         }
                     }
                 } catch (Exception e) {
                     SynoTorLog.error("Can't add screensObject object from JSON - " + e.getMessage());
                 }

                 // Runs on every HTTP success, with lists that may be empty or only partly filled.
                 callback.onLoaded(elements, views);
             }
         };

         promotions = new ArrayList<>();

        // The token goes in as auth, and no app key is passed, so no x-abbi-key is sent.
        sendRequest(requestUrl, null, token, responseCallback);
     }

    public interface LanguagesCallback {
        void onLanguagesLoaded(HashMap<String, String> languages);
    }

    /**
     * The callback must be a PromotionPreviewActivity.LanguageCallback, because both handlers cast
     * it to that type outside their try blocks.
     */
    public void loadLanguages(final String appKey, final String token, final LanguagesCallback callback) {
        String requestUrl = ApiManager.getInstance().apiClient.apiUrl + "protected/languages";

        ResponseCallback httpCallback = new ResponseCallback() {
            @Override
            public void onError(JSONObject jsonObject, Error error) {
                PromotionPreviewActivity.LanguageCallback languageCallback = (PromotionPreviewActivity.LanguageCallback) callback;
                try {
                    // An error message of "403" suppresses the dialog. A null error, a null
                    // message, any other code or a non-numeric message shows it.
                    if (error == null || error.getMessage() == null ||
                            !"403".equals(error.getMessage())) {
                        PromotionPreviewActivity.showErrorDialog(languageCallback.owner, "Failed to get languages");
                    }
                } catch (Exception e) {
                    SynoTorLog.error("failed to handle with onLanguagesErrorResponse " + e.getMessage());
                }
            }

            @Override
            public void onResponse(JSONObject jsonObject, Map<String, List<String>> responseHeaders) {
                SynoTorLog.debug("getLanguages httpCallCompletedWithOk");
                ApiUploader apiUploader = ApiUploader.this;

                try {
                    if (jsonObject != null) {
                        SynoTorLog.debug("==========GetAllLanguages Success.");

                        JSONArray jsonArray = jsonObject.optJSONArray("languages");

                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // An entry that is not an object makes this cast throw, which ends
                                // the loop; names read before it stay in the map.
                                JSONObject langObject = (JSONObject) jsonArray.get(i);

                                if (langObject != null) {
                                    // Maps a language name to its URL; when a name repeats, the
                                    // URL of its last entry wins.
                                    apiUploader.languages.put(langObject.optString("name"), langObject.optString("url"));
                                }
                            }
                        }
                    } else {
                        SynoTorLog.error("languages returned empty.");
                    }
                } catch (Exception e) {
                    SynoTorLog.error("===ERR getAllLanguages " + e);
                }

                PromotionPreviewActivity.LanguageCallback languageCallback = (PromotionPreviewActivity.LanguageCallback) callback;
                HashMap<String, String> languages = ApiUploader.this.languages;
                // Delivered on the main thread even when parsing failed or the body was null, in
                // which case the map is empty.
                new Handler(Looper.getMainLooper()).post(new PromotionPreviewActivity.LanguageListRunnable(languageCallback, languages));

            }
        };

        // Replaced before sending, so languages from an earlier call do not carry over.
        languages = new HashMap<>();

        sendRequest(requestUrl, appKey, token, httpCallback);
    }

    public interface PromotionsListCallback {
        void onLoaded(ArrayList<CustomLabel> labels);
        void onError();
    }

    public void loadLabels(final String appKey, final String token, final PromotionsListCallback callback) {
        final String requestUrl = ApiManager.getInstance().apiClient.apiUrl + "protected/campaignlabels";

        ResponseCallback httpCallback = new ResponseCallback() {
            @Override
            public void onError(JSONObject jsonObject, Error error) {
                callback.onError();
            }

            @Override
            public void onResponse(JSONObject responseJson, Map<String, List<String>> responseHeaders) {
                SynoTorLog.debug("getLabels httpCallCompletedWithOk");
                ApiUploader apiUploader = ApiUploader.this;
                try {
                    if (responseJson != null) {
                        SynoTorLog.debug("==========getAllLabels Success.");

                        JSONArray justData = responseJson.optJSONArray("data");
                        if(justData != null){
                            // Labels are the entries of the first object in
                            // data[0].campaignLabels, keyed by label id; a missing campaignLabels
                            // array throws inside the try and leaves the list empty.
                            JSONArray labelsTempJson = justData.getJSONObject(0).optJSONArray("campaignLabels");
                            if(labelsTempJson.length() > 0) {
                                JSONObject categoriesLabels = labelsTempJson.getJSONObject(0);

                                if (categoriesLabels != null) {
                                    Iterator<String> keys = categoriesLabels.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        apiUploader.labels.add(new CustomLabel(key, categoriesLabels.optJSONObject(key)));
                                    }
                                }
                            }
                        }
                    } else {
                        SynoTorLog.error("content promotion of id %s returned empty.");
                    }
                } catch (Exception e) {
                    SynoTorLog.error("===ERR getAllCampaigns " + e);
                }

                // Runs on every HTTP success, with an empty list when parsing failed.
                callback.onLoaded(ApiUploader.this.labels);
            }
        };

        labels = new ArrayList<>();

        sendRequest(requestUrl, appKey, token, httpCallback);
    }

    public interface CampaignsListCallback {
        void onLoaded(ArrayList<WMPromotionObject> promotions);
        void onError(Error error);
    }

    /**
     * A null promotion id loads the whole list from protected/promotions; a non-null id such as 42
     * gives protected/promotions/42.
     */
    public void loadPromotions(String promotionId, final String appKey, final String token, final CampaignsListCallback callback) {
        StringBuilder requestBuilder = new StringBuilder().append(ApiManager.getInstance().apiClient.apiUrl)
                .append("protected/promotions");
        if (promotionId != null) {
            requestBuilder.append("/").append(promotionId);
        }

        String requestUrl = requestBuilder.toString();

        ResponseCallback httpCallback = new ResponseCallback() {
            @Override
            public void onError(JSONObject jsonObject, Error error) {
                callback.onError(error);
            }

            @Override
            public void onResponse(JSONObject responseJson, Map<String, List<String>> responseHeaders) {
                SynoTorLog.debug("getPromotions httpCallCompletedWithOk");
                ApiUploader apiUploader = ApiUploader.this;
                try {
                    if (responseJson != null) {
                        SynoTorLog.debug("==========getAllCampaigns Success.");
                        // The list is read from data[0].promotions; when that key is absent, the
                        // data array itself is treated as the list of promotions.
                        JSONArray selectedPromotions = responseJson.optJSONArray("data").getJSONObject(0).optJSONArray("promotions");
                        if(selectedPromotions == null){
                            selectedPromotions = responseJson.optJSONArray("data");
                        }
                        for (int i = 0; i < selectedPromotions.length(); i++) {
                            WMPromotionObject promotionObject = parsePromotion(selectedPromotions.getJSONObject(i));
                            apiUploader.promotions.add(promotionObject);
                        }

                        // Sent only once every promotion has been parsed without an exception; a
                        // failure part way keeps the earlier ones in the list but skips this
                        // broadcast.
                        EventBroadcaster.instance.broadcastEvent("synotor.sdk.START_POWER_USER_MODE", null);

                    } else {
                        SynoTorLog.error("content promotion of id %s returned empty.");
                    }
                } catch (Exception e) {
                    SynoTorLog.error("===ERR getAllCampaigns " + e);
                }

                // The caller gets the list after every HTTP success, whether full, partial or
                // empty.
                callback.onLoaded(ApiUploader.this.promotions);
            }
        };

        promotions = new ArrayList<>();

        sendRequest(requestUrl, appKey, token, httpCallback);
    }

    /**
     * Builds a promotion from its server JSON: the content string is parsed and merged with the
     * promotion fields, then labels, context and revision id are copied from the raw JSON; any
     * exception yields null.
     */
    public static WMPromotionObject parsePromotion(JSONObject promotionJson) {
        try {
            JSONObject content = ContentParser.parse(promotionJson.optString("content"));
            // A content string that parses to null is merged as an empty object instead, so the
            // promotion fields still come through.
            JSONObject promotionData = JsonMerger.merge(promotionJson, content == null ? new JSONObject() : content);
            promotionData.put("campaign_labels", promotionJson.optJSONArray("campaign_labels"));
            promotionData.put("context", promotionJson.optJSONObject("context"));
            // The server's revision_id is stored under the key campaign_revision_id.
            promotionData.put("campaign_revision_id", promotionJson.optString("revision_id"));
            return WMPromotionObject.promotionWithData(promotionData);
        } catch (Exception e) {
            SynoTorLog.error("failed to create WMPromotionObject " + e.getMessage());
            return null;
        }
    }

    /**
     * Gets the reply body on success or an Error on failure; the capture, re-capture and login
     * callbacks forward to it.
     */
    public interface ResponseListener {
        void onResponse(JSONObject jsonObject);
        void onError(Error error);
    }

    /**
     * Declares no methods; SegmentationCallback casts it to SimulateErrorCallback, so callers must
     * pass that type.
     */
    public interface SimulateCallback {
    }

}
