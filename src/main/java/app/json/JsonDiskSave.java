/*
 * Saves a JSON object to a file path as a task, writing on an executor or a new thread and posting
 * the outcome back through the task's thread controller. doStart serializes the object and starts
 * a SaveRunnable. The runnable writes path.newFile, moves any existing file to path.oldFile,
 * renames the new file into place and deletes the backup. It then calls saveFinish, which posts
 * onSaveFinish to end the task with done or errorFinish.
 */
package app.json;

import kotlin.Unit;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

import org.json.JSONObject;

import app.core.AppConfig;
import app.core.AppException;
import app.i18n.LocaleManager;
import support.core.Logger;
import task.Task2;

public class JsonDiskSave extends Task2 {

    private String myPath;

    protected JSONObject myJson;
    /**
     * When null, doStart spawns a thread and increments the shared AppConfig counters, and
     * onSaveFinish undoes that under the same condition.
     */
    private Executor myExecutor;
    
    private SaveRunnable mySaveRunnable;

    public JsonDiskSave(String path, JSONObject json) {
        myPath = path;
        myJson = json;

        setName("JsonDiskSaveTask, path=" + path);
    }

    /**
     * There is no isCancelled check here, so a cancelled save still reaches done or errorFinish.
     */
    private void onSaveFinish(AppException error) {
        if (myExecutor == null) {
            AppConfig.runningThreads--;
        }

        if (error != null) {
            errorFinish(error);
            return;
        }

        done();
    }

    private void saveFinish(final AppException error) {
        getThreadController().post(() -> {
            onSaveFinish(error);
            return Unit.INSTANCE;
        });
    }

    /**
     * Writes the json text to a temporary file and then moves it in place of the target file,
     * keeping a backup of the old file until the move succeeds.
     */
    private class SaveRunnable implements Runnable {

        private String path;
        private String content;

        public SaveRunnable(String path, String content) {
            this.path = path;
            this.content = content;
        }

        @Override
        public void run() {
            AppException error = null;

            FileOutputStream stream = null;
            try {
                // For path a.json the sequence writes a.json.newFile and keeps a.json.oldFile as
                // the backup; a leftover newFile from an earlier run is removed first.
                File file = new File(path + ".newFile");
                if (file.exists()) {
                    file.delete();
                }
                stream = new FileOutputStream(file);
                stream.write(content.toString().getBytes());
                stream.flush();
                stream.close();

                // The new file is written; back up the original file before renaming the new one over it
                file = new File(path);
                File oldFile = null;
                if (file.exists()) {
                    oldFile = new File(path + ".oldFile");
                    if (oldFile.exists()) {
                        if (!oldFile.delete()) {
                            // Each early failure calls saveFinish itself and returns, so the
                            // saveFinish at the end runs only on the normal and IOException paths.
                            saveFinish(new AppException("error", "Problem removing old backup file " + oldFile.getAbsolutePath()));
                            return;
                        }
                    }
                    if (!file.renameTo(oldFile)) {
                        saveFinish(new AppException("error", "Problem creating backup file " + oldFile.getAbsolutePath()));
                        return;
                    }
                }

                // If the final rename fails, the backup is moved back. A RuntimeException is
                // thrown on the worker thread only when that restore also fails, and in that case
                // no saveFinish is posted.
                if (!new File(path + ".newFile").renameTo(new File(path))) {
                    if (oldFile != null && !oldFile.renameTo(new File(path))) {
                        throw new RuntimeException("Problem restoring from old file " + oldFile.getAbsolutePath());
                    } else {
                        saveFinish(new AppException("error", "Problem renaming new file " + new File(path + ".newFile").getAbsolutePath()));
                        return;
                    }
                }
                // The result of removing the backup is not checked, and the save counts as done
                // either way.
                if (oldFile != null) {
                    oldFile.delete();
                }

            } catch (IOException e) {
                error = new AppException("error", LocaleManager.translate("Error"), e.getMessage());

                String dbg = "Failed saving dom, path: " + path + ", e...\n" + e;
                AppConfig.logError(dbg);
            } finally {
                // On the success path the stream is already closed, so this second close matters
                // only when write or flush threw.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            saveFinish(error);
        }
    }

    @Override
    protected void doStart() {

        // The object is serialized here on the starting thread, so later changes to myJson do not
        // affect what is written.
        String str = myJson.toString();
        mySaveRunnable = new SaveRunnable(myPath, str);

        if (myExecutor != null) {
            myExecutor.execute(mySaveRunnable);
            return;
        }

        AppConfig.totalThreads++;
        AppConfig.runningThreads++;
        try {
            new Thread(mySaveRunnable).start();
        } catch (OutOfMemoryError error) {
            throw new RuntimeException("Looks like too many download threads, running=" + AppConfig.runningThreads + ", total=" + AppConfig.totalThreads + "\n"
                    + "caused by " + Logger.formatStackTrace(error));
        }
    }

    public String getPath() {
        return myPath;
    }


    public void setExecutor(Executor executor) {
        myExecutor = executor;
    }

    @Override
    public String toString() {
        return super.toString() + ", path=" + myPath;
    }
}
