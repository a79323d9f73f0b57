/*
 * Reads an incoming deep link and turns it into an SDK action. It acts only when the URI scheme
 * contains both "com.synotor" and the current app key. The first path segment names the command
 * and the second, when a command needs one, is its argument. Query parameters become a
 * name-to-value map that is passed to the attribute and event commands. Any exception, including a
 * missing path segment, is caught and logged, so a malformed link never escapes run().
 */
package abbi.io.abbisdk;

import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;

import java.util.HashMap;
import java.util.List;

public class DeepLinkHandler implements Runnable {
    public final Uri uri;
    public final Intent intent;

    public DeepLinkHandler(Uri uri, Intent intent) {
        this.uri = uri;
        this.intent = intent;
    }

    @Override
    public void run() {
        try {
            if (uri != null) {
                String scheme = uri.getScheme();

                if (scheme != null && scheme.contains("com.synotor")) {

                    // Matching on the app key keeps links built for other apps from acting on this
                    // one.
                    if (scheme.contains(AuthCache.appKey)) {
                        List<String> stepsList = uri.getPathSegments();
                        HashMap<String, Object> map = new HashMap<>();
                        List<UrlQuerySanitizer.ParameterValuePair> paramsList = null;
                        // The query is parsed from the intent's data string, not from uri, so the
                        // two are expected to describe the same link.
                        if (uri.getQuery() != null) {
                            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(intent.getDataString());
                            paramsList = sanitizer.getParameterList();

                            // If a parameter name repeats, the later value overwrites the earlier
                            // one in the map.
                            for (int i = 0; i < paramsList.size(); i++) {
                                map.put(((UrlQuerySanitizer.ParameterValuePair)paramsList.get(i)).mParameter, ((UrlQuerySanitizer.ParameterValuePair)paramsList.get(i)).mValue);
                            }
                        }

                        // For example, a path of /send_goal/checkout with query x=1 gives the
                        // command "send_goal", the goal "checkout" and the map {x=1}. An empty
                        // path makes get(0) throw, and the catch below logs it.
                        switch (stepsList.get(0)) {
                            case "set_user_id":
                                SynoTorLog.info("WMDeepLink - set_user_id");
                                String userId = stepsList.get(1);
                                ABBI.setUserId(userId);
                                break;
                            case "set_user_attribute":
                                SynoTorLog.info("WMDeepLink - set_user_attribute");
                                ApplicationHolder.submit(new ApplicationHolder.UserAttributesUpdate(map));
                                break;

                            case "set_private_user_attribute":
                                SynoTorLog.info("WMDeepLink - set_private_user_attribute");
                                ABBI.setPrivateUserAttributes(map);
                                break;
                            case "trigger_campaign":
                                SynoTorLog.info("WMDeepLink - trigger_campaign");
                                String cId = stepsList.get(1);

                                // With no query the campaign is triggered with a null second id.
                                if(paramsList == null){
                                    if(!ApplicationHolder.campaignsBlocked) {
                                        ApplicationHolder.triggerCampaign(cId, null);
                                    }
                                }
                                else{
                                    // The first query parameter's value becomes the second id,
                                    // whatever that parameter's name is.
                                    String sId = paramsList.get(0).mValue;
                                    if(!ApplicationHolder.campaignsBlocked) {
                                        ApplicationHolder.triggerCampaign(cId, sId);
                                    }
                                }

                                break;

                            case "send_tracked_event":
                                SynoTorLog.info("WMDeepLink - send_tracked_event");
                                ApplicationHolder.sendEvent(stepsList.get(1), map, "API");
                                break;
                            case "send_goal":
                                SynoTorLog.info("WMDeepLink - send_goal");
                                String goal = stepsList.get(1);

                                ApplicationHolder.sendEvent(goal, map, "API");
                                break;

                            case "restart_sdk":
                                SynoTorLog.info("WMDeepLink - restart_sdk");
                                ApplicationHolder.restart(true);
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }
}
