/*
 * When run, it starts a StorageKeysTask for the given key set on TaskExecutors' parallel executor,
 * so that work happens away from the thread running this.
 */
package abbi.io.abbisdk;

import java.util.Set;

public class SaveKeysRunnable implements Runnable {
    public final Set keys;
    public final PromoStore owner;

    @Override
    public void run() {
        StorageHelper storage = owner.storage;
        Set keySet = keys;
        TaskExecutors.executeParallel(new StorageKeysTask(storage, keySet));
    }

    public SaveKeysRunnable(PromoStore promoStore, Set keys) {
        this.owner = promoStore;
        this.keys = keys;
    }
}
