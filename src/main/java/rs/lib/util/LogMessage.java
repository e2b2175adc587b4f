/*
 * Puts a single space between pieces: ("tile", "loaded") gives "tile loaded".
 */
package rs.lib.util;

/**
 * Joins the pieces of a log line.
 */
public final class LogMessage {
    private LogMessage() {
    }

    public static String build(String... pieces) {
        return String.join(" ", pieces);
    }
}
