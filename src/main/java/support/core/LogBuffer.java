/*
 * Holds the global log text that Logger.writeLog appends to while bufferEnabled is true. The
 * buffer starts as an empty string.
 */
package support.core;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LogBuffer {

    public static boolean bufferEnabled;
    public static String buffer;

    static {
        new Companion(null);
        buffer = "";
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

}
