/*
 * Static helpers for reading shared storage: the permission name to request, the folder picker's
 * root uri, and a check of whether a file uri is readable.
 */
package app.core.android.permission;

import android.content.Context;
import android.net.Uri;

/**
 * The shared storage: the permission to read it and the uri of its primary volume's root, as the
 * system's folder picker names it.
 */
public final class StoragePermissions {
    private StoragePermissions() {
    }

    public static String getPermission() {
        return "android.permission.READ_EXTERNAL_STORAGE";
    }

    public static Uri getStorageUri(Context context) {
        return Uri.parse("content://com.android.externalstorage.documents/root/primary");
    }

    /**
     * Whether the file behind a file uri can be read: the storage permission is granted, or the file
     * is the app's own.
     */
    public static boolean hasAccess(Context context, Uri uri) {
        String path = uri.getPath();
        // A path under the parent of getFilesDir lies in the app's own data folder and is readable
        // without the permission. A uri with no path passes only when the permission is granted.
        return app.core.platform.util.PermissionUtil.hasPermission(context, getPermission())
                || path != null && path.startsWith(context.getFilesDir().getParent());
    }
}
