package yo.host.migration;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import app.core.AppConfig;
import app.core.RsSystemContext;
import app.core.platform.util.DocumentUtil;
import app.core.platform.util.PermissionUtil;
import support.core.DebugFlags;
import task.TaskEvent;
import app.task.BackgroundTask;

import common.io.util.StreamUtil;
import yo.host.Host;
import yo.host.settings.HostPreferences;
import yo.host.ui.landscape.LandscapeStorage;
import yo.valdero.core.LandscapeFileLocator;

public class MoveLandscapesToPermittedStorageTask extends BackgroundTask {
    private Context appContext = RsSystemContext.getInstance().getContext();
    /**
     * Keyed by MovedEntry.getUri() of the old file; doRun fills it and doFinish reads it.
     */
    private Map<String, MovedEntry> movedEntries = new HashMap<>();
    private LandscapeIdReplacer replacer = new LandscapeIdReplacer();

    /**
     * True only when landscape storage is available, the moved flag is still unset and the app
     * holds READ_EXTERNAL_STORAGE.
     */
    public static boolean shouldMoveLandscapes(Context context) {
        return Host.getInstance().getModel().getLandscapeManager().isAvailable() && !HostPreferences.getBoolean("landscape_moved_to_storage", false) && PermissionUtil.hasPermission(context, "android.permission.READ_EXTERNAL_STORAGE");
    }

    /**
     * Contains uri of old moved file as key and MovedEntry object as value
     */
    public Map<String, MovedEntry> getMovedEntries() {
        return movedEntries;
    }

    @Override
    protected void doFinish(TaskEvent e) {
        // Nothing was copied, so no stored id can point at a moved file.
        if (movedEntries.isEmpty()) {
            return;
        }

        // The replace function's map lookup cannot return null, because the condition has already
        // checked containsKey for the same id.
        replacer.replaceLandscapeIds(
                movedEntries::containsKey,
                s -> movedEntries.get(s).document.getUri()
                        .toString()
        );
    }

    @Override
    protected void doRun() {
        AppConfig.log("MoveLandscapesToPermittedStorageTask", "doRun");
        // Cleared so that a rerun starts with no entries from an earlier run.
        movedEntries.clear();

        LandscapeStorage manager = Host.getInstance().getModel().getLandscapeManager();
        LandscapeFileLocator locator = new LandscapeFileLocator(appContext);

        DocumentFile myDir = manager.getDir("my");
        // If the "my" folder is missing, the method returns before the imported pass and the flag
        // stays unset, so shouldMoveLandscapes stays true and the move is tried again later.
        if (myDir == null) return;
        String dirPath = locator.getDirPath(1);
        copyLandscapes(new File(dirPath), myDir);

        DocumentFile importedDir = manager.getDir("imported");
        if (importedDir == null) return;
        dirPath = locator.getDirPath(4);
        copyLandscapes(new File(dirPath), importedDir);

        // lets move them only once
        HostPreferences.setBoolean("landscape_moved_to_storage", true);
    }

    private void copyLandscapes(File dir, DocumentFile target) {
        File[] files = dir.listFiles();
        // listFiles returns null when the directory does not exist or cannot be read, and then
        // nothing is copied.
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory() || !file.getName().endsWith("yla")) {
                // skip directories and non-landscape files
                continue;
            }

            AppConfig.logFormat("MoveLandscapesToPermittedStorageTask", "doRun: copying %s", file.getAbsolutePath());
            DocumentFile movedFile;
            // On a name clash in the target folder, the copy is named with the current time in
            // milliseconds followed by ".yla", so the existing document is kept.
            if (DocumentUtil.findFile(target, file.getName()) != null) {
                movedFile = target.createFile("application/skypane", System.currentTimeMillis() + ".yla");
            } else {
                movedFile = target.createFile("application/skypane", file.getName());
            }

            try {
                OutputStream output = appContext.getContentResolver().openOutputStream(movedFile.getUri());
                StreamUtil.copy(new FileInputStream(file), output);
                MovedEntry entry = new MovedEntry(file, movedFile);
                // The entry is recorded only after the copy returns, so a failed copy leaves every
                // stored id pointing at the original file.
                movedEntries.put(entry.getUri(), entry);
            } catch (IOException e) {
                if (DebugFlags.analyticsEnabled) {
                    // With the debug flag set, a failed copy aborts the task as an Error;
                    // otherwise it is logged and the source file is kept.
                    throw new Error(e);
                }
                AppConfig.logException(e);
                continue;
            }
            // Reached only after a successful copy, because the catch branch continues past it.
            file.delete();
        }
    }

    public static class MovedEntry {
        private File file;
        public DocumentFile document;

        public MovedEntry(File file, DocumentFile document) {
            this.file = file;
            this.document = document;
        }

        public String getUri() {
            return String.format("file://%s", file.getAbsolutePath());
        }
    }
}
