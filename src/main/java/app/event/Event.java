/*
 * Carries an event's type string and target, plus a dispatched flag. dispatchComplete sets that
 * flag and then calls the overridable doDispatchComplete hook. Signal.dispatch calls
 * dispatchComplete after its listener loop whenever the dispatched value is an Event.
 */
package app.event;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class Event {
    private boolean myIsDispatched;
    private String type;
    private Object target;
    public static final EventCompanion Companion;
    private static String ADDED;
    private static String CHANGE;
    private static String RENDER;
    private static String RESIZE;

    static {
        ADDED = "added";
        CHANGE = "change";
        RENDER = "render";
        RESIZE = "resize";

        Companion = new EventCompanion(null);

        ADDED = "added";
        CHANGE = "change";
        RENDER = "render";
        RESIZE = "resize";
    }

    public Event(String type) {
        this.type = type;
    }

    /**
     * These static accessors are the only shown way to read RENDER and RESIZE, while the companion
     * object exposes ADDED and CHANGE.
     */
    public static final String access$getRENDER$cp() {
        return RENDER;
    }

    public static final String access$getRESIZE$cp() {
        return RESIZE;
    }

    /** Gives access to the shared event type names. */
    public static final class EventCompanion {
        public final String getAdded() {
            return ADDED;
        }

        public final String getChange() {
            return CHANGE;
        }

        private EventCompanion() {}

        public EventCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }

    protected final boolean getMyIsDispatched() {
        return this.myIsDispatched;
    }

    public final String getType() {
        return this.type;
    }

    protected final void setType(String value) {
        type = value;
    }

    protected void doDispatchComplete() {}

    /**
     * The flag is set before the hook runs, so an override of doDispatchComplete already sees
     * getMyIsDispatched() as true.
     */
    public final void dispatchComplete() {
        myIsDispatched = true;
        doDispatchComplete();
    }

    public Object getTarget() {
        return this.target;
    }

    public void setTarget(Object value) {
        this.target = value;
    }

    protected final void setMyIsDispatched(boolean isDispatched) {
        this.myIsDispatched = isDispatched;
    }
}
