/*
 * Holds one JSONObject and has the owner's StorageHelper save it when the runnable is run.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class SaveJsonRunnable implements Runnable {
    public final JSONObject json;
    public final PromoStore owner;

    @Override
    public void run() {
        owner.storage.saveJson(json);
    }

    public SaveJsonRunnable(PromoStore storage, JSONObject json) {
        this.owner = storage;
        this.json = json;
    }
}
