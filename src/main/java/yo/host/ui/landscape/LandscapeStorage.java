package yo.host.ui.landscape;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import app.core.AppConfig;
import app.core.RsSystemContext;

import app.core.io.storage.DocumentUtils;
import app.core.io.storage.StorageUtils;

import yo.host.settings.HostPreferences;

/**
 * Manages the user-chosen storage folder and its YoWindow, my and imported subfolders, all built
 * from the uri saved in HostPreferences.
 */
public class LandscapeStorage {
    private Context context = RsSystemContext.getInstance().getContext();

    private boolean dirsInitialized;

    private static class StorageDirs {
        public DocumentFile yoWindowDir;
        public DocumentFile myDir;
        public DocumentFile importedDir;
    }

    /**
     * Returns null when no uri is saved, the root document can not be opened or the YoWindow dir
     * can not be created. The my and imported dirs may still be null in a non-null result.
     */
    private StorageDirs createDirs() {
        StorageDirs result = new StorageDirs();
        Uri storageUri = HostPreferences.getUri("storageYoWindowFolder");
        if (storageUri == null) {
            return null;
        }
        // Only logs on the first successful initialization per instance.
        if (!dirsInitialized) {
            AppConfig.logFormat("LandscapeStorage", "initDirs: %s", storageUri.toString());
        }
        DocumentFile document = DocumentFile.fromTreeUri(context, storageUri);
        if (document == null) {
            AppConfig.logError("Problem opening root dir document file");
            return null;
        }
        DocumentFile dir = DocumentUtils.getOrCreateDir(document, "YoWindow");
        result.yoWindowDir = dir;
        if (dir == null) {
            AppConfig.logError("YoWindow dir was NOT created");
            return null;
        }

        result.myDir = DocumentUtils.getOrCreateDir(result.yoWindowDir, "my");
        result.importedDir = DocumentUtils.getOrCreateDir(result.yoWindowDir, "imported");

        dirsInitialized = true;

        return result;
    }

    /**
     * Initializes storage location: persists the permission for the given uri, saves it to preferences
     * and creates the 'YoWindow', 'my' and 'imported' dirs. The saved uri is cleared if the dirs can not be accessed.
     */
    @SuppressLint("NewApi")
    public void initializeWithUri(Uri storageUri) {
        rs.lib.util.Utils.drainQueue();

        // The permission is persisted before the uri is saved, so the stored uri stays readable
        // after restarts.
        StorageUtils.persistUriPermission(context, storageUri);

        // keep storage uri for future access
        HostPreferences.put("storageYoWindowFolder", DocumentFile.fromTreeUri(context, storageUri).getUri().toString());
        StorageDirs dirs = createDirs();
        if (dirs == null) {
            AppConfig.logWarning("LandscapeStorage: initializeWithUri: can not access storage dir");
            // Clearing the uri makes isAvailable return false until a folder is chosen again.
            HostPreferences.put("storageYoWindowFolder", null);
        }
    }

    /**
     * Accepts only "YoWindow", "my" or "imported"; any other name throws IllegalArgumentException.
     * Returns null when storage can not be accessed.
     */
    public DocumentFile getDir(String name) {
        StorageDirs dirs = createDirs();
        if (createDirs() == null) {
            return null;
        }

        switch (name) {
            case "YoWindow":
                return dirs.yoWindowDir;
            case "my":
                return dirs.myDir;
            case "imported":
                return dirs.importedDir;
            default:
                throw new IllegalArgumentException("Unknown dir " + name);
        }
    }

    /**
     * Checks what access to storage we have. It requires:
     * 1) storage to be enabled in the app config
     * 2) storage Uri present in shared prefs - folder is selected
     * 3) StorageUtils.hasAccess() returns true - Uri permissions are still held
     *
     * @return true if all of the above hold
     */
    public boolean isAvailable() {
        // Outside debug builds storage is never reported as available.
        if (!AppConfig.debugEnabled) {
            return false;
        }
        Uri storageUri = HostPreferences.getUri("storageYoWindowFolder");
        return storageUri != null && StorageUtils.hasAccess(context, storageUri);
    }
}
