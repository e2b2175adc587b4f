/*
 * Removes both appdata folders with their contents and sets no result value. Each folder is
 * checked and logged separately, so a missing folder does not stop the other from being removed.
 */
package yo.lib.model.appdata;

import android.content.Context;

import java.io.File;

import app.core.AppConfig;
import app.core.RsSystemContext;
import app.task.ResultTask;
import common.io.file.FileUtil;

/**
 * Deletes the app's "appdata" folders, in the internal files and in the external files, on a
 * thread of its own.
 */
public class PurgeAppdataFilesTask extends ResultTask<Object> {

    @Override
    protected void doRun() {
        Context context = RsSystemContext.getInstance().getContext();
        purge(new File(context.getFilesDir(), "appdata"));
        // Android returns null here when external storage is not available, and that folder is
        // then skipped.
        File external = context.getExternalFilesDir(null);
        if (external != null) {
            purge(new File(external, "appdata"));
        }
    }

    private void purge(File dir) {
        if (!dir.exists()) return;
        AppConfig.log("PurgeAppdataFilesTask: removing " + dir.getAbsolutePath());
        FileUtil.deleteRecursively(dir);
    }
}
