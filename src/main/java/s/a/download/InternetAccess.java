/*
 * Global switch that lets download code refuse network requests. A real change notifies the
 * changes Signal with a null payload, and setting the same value again does nothing.
 */
package s.a.download;

import app.signal.Signal;

public class InternetAccess {
    public static Signal changes = new Signal<>();
    private static Object lock = new Object();
    private static boolean accessLocked = false;

    public static void setAccessLocked(boolean locked) {
        synchronized (lock) {
            if (accessLocked == locked) {
                return;
            }
            accessLocked = locked;
        }
        // Dispatched after the lock is released, so listeners never run while holding it.
        changes.dispatch((Object) null);
    }

    public static boolean isAccessLocked() {
        boolean locked;
        synchronized (lock) {
            locked = accessLocked;
        }
        return locked;
    }
}
