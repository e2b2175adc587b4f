/*
 * Persists and checks storage access framework grants for a folder the user picked.
 */
package app.core.io.storage;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;

/**
 * Access to a folder the user picked through the storage access framework.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * Keeps the read and write grant for the folder across restarts.
     */
    public static void persistUriPermission(Context context, Uri uri) {
        // Both flags must be among those the picker's result granted; otherwise
        // takePersistableUriPermission throws a SecurityException.
        context.getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /**
     * True while the app still holds a persisted read and write grant for the folder (uri is the
     * folder's tree uri, or a document uri within that tree).
     */
    public static boolean hasAccess(Context context, Uri uri) {
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            // A string prefix match, because a document uri inside a tree starts with the tree's
            // uri. Only a grant with both read and write counts, so a read-only grant gives false.
            // With no persisted grants the loop is skipped and the method returns false.
            if (uri.toString().startsWith(permission.getUri().toString()) && permission.isReadPermission() && permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }
}
