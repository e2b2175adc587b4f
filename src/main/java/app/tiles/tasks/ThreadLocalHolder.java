package app.tiles.tasks;

import s.a.i0.time.CalendarWrapper;

// per-thread calendar instances
public final class ThreadLocalHolder {

    /**
     * Each thread gets its own calendar, so tile requests running in parallel never share one
     * mutable time object.
     */
    public static final ThreadLocalHolder INSTANCE = new ThreadLocalHolder();

    private static final ThreadLocal<CalendarWrapper> contexts = new ThreadLocal<>();

    private ThreadLocalHolder() {
    }

    public final ThreadLocal<CalendarWrapper> getContexts() {
        return contexts;
    }
}
