package abbi.io.abbisdk;

/**
 * Container for a {@link ElementInfo}
 */
public class ModelHolder extends ScreenEntry {

    public ElementInfo config;

    /**
     * Stores the given item directly; config may be null.
     */
    public ModelHolder(ElementInfo config) {
        this.config = config;
    }
}
