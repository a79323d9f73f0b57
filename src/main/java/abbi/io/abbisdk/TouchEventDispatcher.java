/*
 * Keeps one shared, lazily created dispatcher that fans each MotionEvent out to every registered
 * TouchListener in list order.
 */
package abbi.io.abbisdk;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class TouchEventDispatcher {

    public List<TouchListener> listeners = new ArrayList<>();

    public static TouchEventDispatcher instance;

    public static TouchEventDispatcher getInstance() {
        if (instance == null)
            instance = new TouchEventDispatcher();

        return instance;
    }

    public interface TouchListener {
        void onGlobalTouch(MotionEvent event);
        void onVisibilityChanged(boolean visible);
    }

    /**
     * Hands one touch to every listener, like WindowCallback does for window touches.
     */
    public void dispatch(MotionEvent event) {
        // Iterating over a copy lets a listener remove itself or others during dispatch without a
        // ConcurrentModificationException; such removals take effect on the next event.
        for (TouchListener listener : new ArrayList<>(listeners)) {
            if (listener != null) {
                listener.onGlobalTouch(event);
            }
        }
    }

    public void removeListener(TouchListener listener) {
        try{
            // remove(Object) drops only the first matching entry, so a listener added twice stays
            // registered once.
            if(listeners.contains(listener))
                this.listeners.remove(listener);
        }
        catch (Exception e){
            SynoTorLog.error(e.getMessage());
        }
    }
}
