/*
 * Static helpers exposing environment facts: English-locale calendars in GMT or the default zone,
 * the current dispatch controller, the current thread's identity and wall-clock time. Each
 * calendar call builds a fresh GregorianCalendar, so callers never share one instance.
 */
package support.core;

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import app.core.support.thread.DispatchQueueRegistry;
import app.core.support.thread.ThreadController;
import s.a.i0.time.CalendarWrapper;
import kotlin.jvm.internal.Intrinsics;

public final class Environment2 {

    public static final CalendarWrapper getGmtCalendar() {
        return new CalendarWrapper(new GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.ENGLISH));
    }

    public static final CalendarWrapper getLocaleCalendar() {
        return new CalendarWrapper(new GregorianCalendar(Locale.ENGLISH));
    }

    public static final ThreadController getLogSink() {
        // Throws a NullPointerException when DispatchQueueRegistry.getCurrent returns null, so
        // callers get either a non-null controller or an exception.
        ThreadController controller = DispatchQueueRegistry.getCurrent();
        if (controller == null) {
            Intrinsics.throwNpe();
        }

        return controller;
    }

    public static final Number getCurrentThreadId() {
        Thread thread = Thread.currentThread();
        Intrinsics.checkExpressionValueIsNotNull(thread, "Thread.currentThread()");
        // The long thread id is boxed and returned as a Number.
        return thread.getId();
    }

    public static final String getCurrentThreadName() {
        // Uses Thread.toString, which includes the name, priority and group rather than the name
        // alone.
        String name = Thread.currentThread().toString();
        Intrinsics.checkExpressionValueIsNotNull(name, "Thread.currentThread().toString()");
        return name;
    }

    public static final long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
