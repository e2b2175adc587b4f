package app.signal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.event.Event;
import app.event.Listener;
import app.core.support.thread.ThreadController;

/**
 * Holds listeners per event type and calls them either on the calling thread or posted to a thread
 * controller.
 */
public class EventDispatcher {
    /**
     * Map of event type to its listeners
     */
    private Map<String, List<Listener>> myListenersMap = new HashMap<>();

    public void addEventListener(String type, Listener listener) {
        List<Listener> listeners = myListenersMap.get(type);
        if (listeners == null) {
            // A copy-on-write list lets a listener add or remove listeners during a dispatch
            // without breaking the running iteration.
            listeners = new CopyOnWriteArrayList<Listener>();
            myListenersMap.put(type, listeners);
        }
        listeners.add(listener);
    }

    /**
     * Calls the listeners synchronously, in the order they were added, and always returns true.
     */
    public boolean dispatchEvent(Event e) {
        List<Listener> listeners = myListenersMap.get(e.getType());

        // The target is set even when no listener is registered for the type.
        e.setTarget(this);

        if (listeners != null) {
            for (Listener l : listeners) {
                l.onEvent(e);
            }
        }

        return true;
    }

    /**
     * Checks whether the EventDispatcher has any listeners registered for a specific type of event.
     *
     * @param type - The type of event.
     *
     * @return true if a listener is registered for the type, otherwise false.
     */
    public boolean hasEventListener(String type) {
        List<Listener> listeners = myListenersMap.get(type);
        // An entry stays in the map after its last listener is removed, so the size check is
        // needed as well as the null check.
        return listeners != null && listeners.size() != 0;
    }


    public void removeEventListener(String type, Listener listener) {
        List<Listener> listeners = myListenersMap.get(type);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Each listener is posted as its own job, so the target is set before any of them runs and
     * this returns before any has run.
     */
    public boolean dispatchEvent(final Event e, ThreadController dispatchThreadController) {
        List<Listener> listeners = myListenersMap.get(e.getType());

        e.setTarget(this);

        if (listeners != null) {
            for (final Listener l : listeners) {
                dispatchThreadController.post(() -> {
                    l.onEvent(e);
                    return null;
                });
            }
        }

        return true;
    }

}
