/*
 * Deletes file trees depth first, and creates empty files in the app's external pictures folder.
 */
package common.io.file;

import java.io.File;

/**
 * File helpers.
 */
public final class FileUtil {
    private FileUtil() {
    }

    /**
     * Deletes a file, or a directory with everything in it; true when nothing is left of it.
     */
    public static boolean deleteRecursively(File file) {
        // listFiles returns null for a plain file or an unreadable directory, so the loop runs
        // only for a readable directory.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Children go first because a non-empty directory can't be deleted; a file that is already
        // gone still counts as success through !exists().
        return file.delete() || !file.exists();
    }

    /**
     * A new empty file named name + ext in the app's external pictures folder (for the camera to
     * write to).
     */
    public static java.io.File createFile(android.content.Context context, String name, String ext) {
        java.io.File dir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        java.io.File file = new java.io.File(dir, name + ext);
        try {
            // An existing file is kept as it is; on failure the exception is logged and the file
            // is still returned.
            file.createNewFile();
        } catch (java.io.IOException e) {
            support.core.Logger.logException(e);
        }
        return file;
    }
}
