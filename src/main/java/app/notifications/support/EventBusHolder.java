/*
 * Holds one process-wide EventBus in INSTANCE; the static post and postSticky methods always
 * deliver through that bus, while other constructed holders get separate buses that the static
 * methods never reach.
 */
package app.notifications.support;

import org.greenrobot.eventbus.EventBus;

public class EventBusHolder {
    public EventBus eventBus;
    public final static EventBusHolder INSTANCE = new EventBusHolder();

    public EventBusHolder() {
        eventBus = EventBus.builder().build();
    }

    public static void post(Object event) {
        INSTANCE.eventBus.post(event);
    }

    public static void postSticky(Object event) {
        INSTANCE.eventBus.postSticky(event);
    }
}
