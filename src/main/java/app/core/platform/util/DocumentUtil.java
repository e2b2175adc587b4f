/*
 * Thin lookups over a storage-access folder tree. They fetch a child by name, keep it only if it
 * is a folder, or collect the files with one extension. Each call looks only at the direct
 * children of dir.
 */
package app.core.platform.util;

import androidx.documentfile.provider.DocumentFile;

/**
 * DocumentFile helpers.
 */
public final class DocumentUtil {
    private DocumentUtil() {
    }

    /**
     * The first document named name directly in dir, or null.
     */
    public static DocumentFile findFile(DocumentFile dir, String name) {
        return dir.findFile(name);
    }

    /**
     * The folder named name directly in dir, or null.
     */
    public static DocumentFile findDir(DocumentFile dir, String name) {
        DocumentFile f = dir.findFile(name);
        // A match that is a plain file gives null, the same as no match, so a caller cannot tell
        // the two cases apart.
        return f != null && f.isDirectory() ? f : null;
    }

    /**
     * The files in dir whose names end in "." + extension.
     */
    public static java.util.List<DocumentFile> listFiles(DocumentFile dir, String extension) {
        java.util.List<DocumentFile> result = new java.util.ArrayList<>();
        for (DocumentFile f : dir.listFiles()) {
            String name = f.getName();
            // The dot is added here, so pass "jpg" and not ".jpg". Folders and entries whose name
            // is null are skipped.
            if (f.isFile() && name != null && name.endsWith("." + extension)) {
                result.add(f);
            }
        }
        return result;
    }
}
