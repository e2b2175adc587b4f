/*
 * Reads a column by name. getColumnIndex gives a negative index for an unknown column, which
 * becomes null here instead of an exception from getString.
 */
package app.core.io.db;

import android.database.Cursor;

/**
 * Cursor helpers.
 */
public final class CursorUtil {
    private CursorUtil() {
    }

    /**
     * The string in the named column of the current row, or null when the cursor has no such column.
     */
    public static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }
}
