/*
 * Defers saving one object through the owner's StorageHelper into the app-level prefsName store
 * until run.
 */
package abbi.io.abbisdk;

public class PutRunnable implements Runnable {
    public final String key;
    public final String name;
    public final Object value;
    public final PromoStore owner;

    public PutRunnable(PromoStore promoStore, String key, String name, Object value) {
        this.owner = promoStore;
        this.key = key;
        this.name = name;
        this.value = value;
    }

    @Override
    public void run() {
        // key fills the preference-file slot that saveObjectToDb gives to its file name, and name
        // fills the slot of the entry key.
        owner.storage.saveObject(owner.prefsName, key, name, value);
    }
}
