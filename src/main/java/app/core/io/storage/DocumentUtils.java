/*
 * Finds or creates a child folder inside a DocumentFile tree.
 */
package app.core.io.storage;

import androidx.documentfile.provider.DocumentFile;

/**
 * DocumentFile folder helpers.
 */
public final class DocumentUtils {
    private DocumentUtils() {
    }

    /**
     * The folder named name in parent, created when missing; null when a file has that name or the
     * folder can not be created.
     */
    public static DocumentFile getOrCreateDir(DocumentFile parent, String name) {
        // findFile matches by display name. When a plain file already has that name, null is
        // returned and no second entry is created beside it.
        DocumentFile dir = parent.findFile(name);
        if (dir == null) {
            // Returns whatever createDirectory gives, including null when the provider refuses.
            return parent.createDirectory(name);
        }
        return dir.isDirectory() ? dir : null;
    }
}
