package abbi.io.abbisdk;

import java.util.Set;

/**
 * Background task that drops the cached campaigns whose ids are not in the given set.
 */
public class StorageKeysTask implements Runnable {
    public final StorageHelper storage;
    public final Set keys;

    public StorageKeysTask(StorageHelper storage, Set keys) {
        this.storage = storage;
        this.keys = keys;
    }

    @Override
    public void run() {
        storage.keepPromotions(new java.util.ArrayList<String>(keys));
    }
}
