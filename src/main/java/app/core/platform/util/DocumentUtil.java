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
}
