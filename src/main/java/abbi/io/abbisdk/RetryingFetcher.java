/*
 * Base for fetchers that must wait until a dependency is ready. retryFetch checks isReady and
 * calls fetch once it passes, otherwise it checks again a second later. It gives up silently after
 * 120 retries, which is about two minutes. applyUserData copies a JSON response into the SDK: the
 * "id" key sets the user id, and other keys are matched by name against the collector's action
 * items.
 */
package abbi.io.abbisdk;

import java.util.Iterator;

import org.json.JSONObject;

public abstract class RetryingFetcher {
    public String[] keys;
    public PromotionMarker listener;
    public int retryCount = 0;

    /**
     * args is stored as given and not copied.
     */
    public RetryingFetcher(String[] args, PromotionMarker listener) {
        keys = args;
        this.listener = listener;
    }

    public abstract void fetch();

    public abstract boolean isReady();

    /**
     * Starting from retryCount 0, isReady is checked up to 121 times: one direct call and then 120
     * delayed retries, 1000 ms apart.
     */
    public void retryFetch() {
        if (isReady()) {
            fetch();
        } else if (retryCount < 120) {
            retryCount++;
            TaskExecutors.executeDelayed(new Runnable() {
                @Override
                public void run() {
                    retryFetch();
                }
            }, 1000L);
        }
    }

    /**
     * Only logs, and only when a listener is set; the listener itself is not notified.
     */
    public void reportFetchFailure() {
        if (listener != null) {
            SynoTorLog.error("WMPlugin data-fetching had failed");
        }
    }

    public void applyUserData(JSONObject jsonResponse) {
        if (listener == null || jsonResponse == null) {
            return;
        }

        // listener must also be a ParentRef. The cast is outside the try, so any other type throws
        // to the caller.
        ParentRef container = (ParentRef) listener;

        try {
            Iterator it = jsonResponse.keys();

            while (it.hasNext()) {
                String key = (String) it.next();

                // The "id" key is matched case-insensitively and only sets the user id; it is not
                // checked against action items.
                if (key.equalsIgnoreCase("id")) {
                    ABBI.setUserId(jsonResponse.optString(key));
                } else if (container.collector.actionItems != null) {
                    // Every binding whose name matches is applied, so two items with the same name
                    // both receive the value.
                    for (ActionItem binding : container.collector.actionItems) {

                        boolean isPublic = false;
                        if (binding.getName() != null && binding.getName().toLowerCase()
                                .equals(key.toLowerCase())) {
                            // Scopes starting with APP_PUBLIC go to ABBI.setUserAttribute; all
                            // others are posted as an AttributeEvent.
                            if (binding.scope != null && binding.scope
                                    .startsWith("APP_PUBLIC")) {
                                isPublic = true;
                            }

                            if (isPublic) {
                                ABBI.setUserAttribute(binding.getName(), jsonResponse.optString(key));
                            } else {
                                ApplicationHolder.post(new AttributeEvent(binding.getName(), jsonResponse.optString(key)));
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            SynoTorLog.error(ex.getMessage());
        }
    }
}
