package abbi.io.abbisdk;

import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide registry keyed by listener id, which is the listener's toString(), with a per-topic
 * list of ids. Broadcast tasks read both maps off the caller's thread.
 */
public class EventBroadcaster {
    public static final EventBroadcaster instance = new EventBroadcaster();

    public final Map<String, ListenerEntry> listeners = new HashMap<>();

    public final Map<String, List<String>> topicIndex = new HashMap<>();

    public static class ListenerEntry {
        public final String[] topics;

        /**
         * Held weakly so registration alone does not keep a listener alive; a collected listener
         * is pruned on the next broadcast of one of its topics.
         */
        public WeakReference<Listener> listenerRef;

        public ListenerEntry(String[] topics, Listener listener) {
            this.topics = topics;
            this.listenerRef = new WeakReference<>(listener);
        }
    }

    /**
     * A null or unknown id is ignored. Topic lists that become empty stay in topicIndex.
     */
    public final synchronized void unregisterById(final String listenerId) {
        if (listenerId == null) {
            return;
        }
        try {
            final ListenerEntry entry = this.listeners.remove(listenerId);
            if (entry != null) {
                for (final String topic : entry.topics) {
                    final List<String> subscribers = this.topicIndex.get(topic);
                    if (subscribers != null) {
                        subscribers.remove(listenerId);
                    }
                }
            }
        } catch (final Exception ex) {
            SynoTorLog.error(ex.getMessage());
        }
    }

    /**
     * This method removes an object from the {@link EventBroadcaster}.
     * Once removed, the removed object will not receive any events.
     *
     * @param listener the object to unregister.
     */
    public synchronized void unregister(final Listener listener) {
        try {
            // Lookup uses toString(), so it must return the same string as at registration. A null
            // listener throws here and is only logged.
            final String listenerId = listener.toString();
            if (!this.listeners.containsKey(listenerId)) {
                return;
            }
            this.unregisterById(listenerId);
        } catch (final Exception ex) {
            SynoTorLog.error("failed to unregister " + ex.getMessage());
        }
    }

    /**
     * This method allows an object to receive events from the {@link EventBroadcaster}.
     * An object must implement the {@link EventBroadcaster.Listener} to receive events and
     * must be registered in order to be notified of events.
     * To unregister from the {@link EventBroadcaster}, the {@link EventBroadcaster#unregister(Listener)}
     * method must be invoked with the used listener.
     *
     * @param listener the object to register.
     * @param topics   topics to register
     */
    public synchronized void register(final Listener listener, final String... topics) {
        try {
            // Two listeners with equal toString() share one id; the later registration replaces
            // the earlier entry.
            final String listenerId = listener.toString();
            final ListenerEntry entry = new ListenerEntry(topics, listener);
            this.listeners.put(listenerId, entry);
            for (final String topic : topics) {
                List<String> subscribers = this.topicIndex.get(topic);
                if (subscribers == null) {
                    subscribers = new ArrayList<>();
                    this.topicIndex.put(topic, subscribers);
                }
                // Keeps each id once per topic, so register(l, "a", "a") still yields a single
                // call per event.
                if (!subscribers.contains(listenerId)) {
                    subscribers.add(listenerId);
                }
            }
        } catch (final Exception ex) {
            SynoTorLog.error("failed to register listener " + ex.getMessage());
        }
    }

    /**
     * This method broadcast event to {@link EventBroadcaster}.
     * {@link EventBroadcaster} will invoke {@link EventBroadcaster.Listener#onBroadcastEvent2(String, Bundle)}
     * to all listeners that subscribed to the given event name {@code eventName}.
     * If any listener was unregistered or dereferenced, such listener will never be called.
     *
     * @param eventName name of the event to broadcast.
     * @param bundle    event details.
     */
    public void broadcastEvent(final String eventName, final Bundle bundle) {
        // An event with no subscribers returns without scheduling a task.
        final List<String> topicListeners;
        synchronized (this) {
            topicListeners = this.topicIndex.get(eventName);
            if (topicListeners == null || topicListeners.isEmpty()) {
                return;
            }
        }
        TaskExecutors.executeParallel(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<String> deadListenerIds = new ArrayList<>();
                    final List<String> ids;
                    synchronized (EventBroadcaster.this) {
                        ids = new ArrayList<>(topicListeners);
                    }
                    for (final String listenerId : ids) {
                        // The id can outlive its entry if it was unregistered after the event was
                        // posted; such ids are skipped.
                        final ListenerEntry entry;
                        synchronized (EventBroadcaster.this) {
                            entry = EventBroadcaster.this.listeners.get(listenerId);
                        }
                        if (entry == null) {
                            continue;
                        }
                        final Listener listener = entry.listenerRef.get();
                        if (listener != null) {
                            // Listeners always get a non-null Bundle, because a null one is
                            // replaced by an empty Bundle.
                            listener.onBroadcastEvent2(
                                    eventName,
                                    bundle != null ? bundle : new Bundle()
                            );
                        } else {
                            // Collected and removed after the loop, since unregisterById edits the
                            // very list being iterated.
                            deadListenerIds.add(listenerId);
                        }
                    }
                    for (final String deadId : deadListenerIds) {
                        EventBroadcaster.this.unregisterById(deadId);
                    }
                } catch (final Exception ex) {
                    // A throwing listener ends delivery to the rest of this event's listeners, and
                    // dead ids found so far are not pruned.
                    SynoTorLog.error("failed to call to onBroadcastEvent " + ex.getMessage());
                }
            }
        });
    }

    /**
     * An interface to be implemented by all the objects who wish to receive events from a {@link EventBroadcaster}.
     * A listener must be registered by using the {@link EventBroadcaster#register(Listener, String...)}.
     */
    public interface Listener {
        void onBroadcastEvent2(String eventName, Bundle extras);
    }
}
