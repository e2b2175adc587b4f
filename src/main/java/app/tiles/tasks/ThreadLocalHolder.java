/*
 * Gives each thread its own calendar, created on first use; ForecaSession.getTile sets its time
 * before formatting, so concurrent tile requests do not share one instance.
 */
package app.tiles.tasks;

import s.a.i0.time.CalendarWrapper;
import s.a.i0.time.DateTimeFactory;

// per-thread calendar instances
public final class ThreadLocalHolder {

    public static final ThreadLocalHolder INSTANCE = new ThreadLocalHolder();

    private static final ThreadLocal<CalendarWrapper> contexts = ThreadLocal.withInitial(DateTimeFactory::create);

    private ThreadLocalHolder() {
    }

    public final ThreadLocal<CalendarWrapper> getContexts() {
        return contexts;
    }
}
