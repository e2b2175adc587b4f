/*
 * Lets several callers download the same URL through one shared master task. doStart reuses the
 * pending master registered for the URL or creates one, subscribes to its progress, error and
 * finish signals, and starts it if it is not running. Each signal is relayed to this task, and
 * doFinish unsubscribes, so the master can outlive any one caller.
 */
package app.download;

import android.net.Uri;

import java.io.File;

import app.core.AppException;
import app.core.RsSystemContext;
import app.event.Event;
import app.event.Listener;
import task.Task2;
import task.TaskEvent;
import rs.lib.util.Utils;

public class FileDownloadTask extends Task2 {
    protected final File targetDir;
    public File downloadedFile;
    public boolean allowRetry;
    private Uri localUri;
    protected File overrideDir = null;
    protected String url;
    private FileDownloadMasterTask masterTask;
    private Listener progressListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            progress(masterTask.getUnits(), masterTask.getTotalUnits());
        }
    };
    private Listener errorListener = (Listener<Event>) e -> retranslateOnError((TaskEvent) e);
    private Listener finishListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            // Cancellation of the master is checked before its error, so a cancelled master
            // cancels this task even if it also holds an error.
            if (masterTask.isCancelled()) {
                cancel();
                return;
            }
            AppException error = masterTask.getError();
            if (error != null) {
                errorFinish(error);
                return;
            }
            // On success the result file comes from the master, which may lie in the fallback
            // directory rather than targetDir.
            downloadedFile = masterTask.downloadedFile;
            done();
        }
    };

    public FileDownloadTask(String url, File dir) {
        RsSystemContext.getInstance().dispatcher.assertThread();
        this.url = url;
        this.targetDir = dir;

    }

    public Uri getLocalUri() {
        return this.localUri;
    }

    @Override
    protected void doFinish(TaskEvent event) {
        if (masterTask != null) {
            masterTask.onProgressSignal.remove(progressListener);
            masterTask.onErrorSignal.remove(errorListener);
            masterTask.onFinishSignal.remove(finishListener);
            this.masterTask = null;
        }
    }

    @Override
    protected void doStart() {
        RsSystemContext.getInstance().dispatcher.assertThread();


        Uri uri = Uri.parse(url);
        File f = new File(targetDir, uri.getLastPathSegment());
        // localUri is always built from the targetDir path, even when the file is later found in
        // the fallback directory.
        localUri = Uri.parse("file://" + f.getAbsolutePath());

        masterTask = MasterTaskRegistry.getInstance().findPendingMasterTask(url);
        if (masterTask == null) {
            masterTask = createMasterTask();
            // allowRetry and overrideDir affect only a master created here; a shared master keeps
            // the values of the task that created it.
            masterTask.manualDownload = allowRetry;
        } else if (masterTask.getError() != null) {
            // A pending master that already holds an error has its error event relayed at once,
            // and a registered master that finished without one throws.
            TaskEvent errorEvent = masterTask.getErrorEvent();
            if (errorEvent == null) {
                throw new IllegalStateException("errorEvent is null, error=" + getError() + ", task=" + masterTask);
            }
            retranslateOnError(errorEvent);
        } else if (masterTask.isFinished()) {
            throw new IllegalStateException("myMasterTask is finished, url=" + masterTask.getUrl());
        }

        // A shared master must write to the same directory; a different targetDir for the same URL
        // throws.
        boolean sameCacheDir = Utils.equalsNullSafe((Object) masterTask.targetDir.getAbsolutePath(), (Object) targetDir.getAbsolutePath());
        if (!sameCacheDir) {
            throw new IllegalStateException("cache paths mismatch, myUri=" + url + ", myDir=" + targetDir + ", myMasterTask.myDir=" + masterTask.targetDir);
        }

        masterTask.onProgressSignal.add(progressListener);
        masterTask.onErrorSignal.add(errorListener);
        masterTask.onFinishSignal.add(finishListener);

        if (!masterTask.isRunning()) {
            masterTask.start();
        }
    }

    protected FileDownloadMasterTask createMasterTask() {
        FileDownloadMasterTask task = new FileDownloadMasterTask(url, targetDir);
        task.setFallbackDir(overrideDir);

        return task;
    }

    public void setOverrideDir(File overrideDir) {
        if (this.overrideDir == overrideDir) return;

        this.overrideDir = overrideDir;
    }
}
