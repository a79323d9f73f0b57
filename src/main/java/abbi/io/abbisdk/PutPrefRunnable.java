/*
 * Defers one key/value preference update on the owner's StorageHelper until the runnable is run,
 * so it can be queued on another thread.
 */
package abbi.io.abbisdk;

public class PutPrefRunnable implements Runnable {
    public final String key;
    public final String value;
    public final PromoStore owner;

    public PutPrefRunnable(PromoStore storage, String key, String value) {
        this.owner = storage;
        this.key = key;
        this.value = value;
    }

    @Override
    public void run() {
        owner.storage.updatePreference(key, value);
    }
}
