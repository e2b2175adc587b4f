/*
 * closeSilently() swallows only IOException; a null argument does nothing, and a RuntimeException
 * from close() still propagates.
 */
package yo.lib.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public final class IoUtils {
    private IoUtils() {
    }

    /**
     * Closes c, if any, ignoring an error (a stream may already be closed).
     */
    public static void closeSilently(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
