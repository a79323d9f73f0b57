package abbi.io.abbisdk;

/**
 * One private user attribute (name and value) handed to ApplicationHolder.post / dispatch. Private
 * attributes stay on the device: they are kept in UserAttributes.allAttributes and are passed
 * to the campaign info listener, never sent to the server.
 */
public class AttributeEvent {
    public final String key;
    public final Object value;

    public AttributeEvent(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
