package app.download;

import android.net.Uri;
import android.os.Bundle;

import g.a.c.e_2;

import java.io.File;
import java.util.HashMap;

import app.core.AppConfig;
import app.core.AppException;
import app.core.RsSystemContext;
import support.core.DebugFlags;
import support.core.Logger;
import task.Task2;
import task.TaskEvent;
import app.i18n.LocaleManager;
import s.a.download.DownloadLoader;
import s.a.download.DownloadsMonitor;
import s.a.download.InternetAccess;

/**
 * Performs the actual download into a temporary file and renames it into place when the transfer
 * completes.
 */
public class FileDownloadMasterTask extends Task2 {
    protected final File targetDir;
    private static HashMap<String, FileDownloadMasterTask> liveTasks = new HashMap<>();
    public boolean manualDownload;
    public File downloadedFile;
    protected String url;
    protected File fallbackDir = null;
    private final Exception creationStack;
    private g.a.c.a downloadRequest;

    protected FileDownloadMasterTask(String url, File targetDir) {
        RsSystemContext.getInstance().dispatcher.assertThread();
        this.url = url;
        this.targetDir = targetDir;

        // The stack trace is kept so a duplicate download can be reported along with where each
        // task was created.
        this.creationStack = new Exception();
        setUserCanRetryAfterError(true);
        setName("FileDownloadMasterTask, url=" + url);
    }

    protected void startDownload(boolean manual) {
        targetDir.mkdirs();
        Uri uri = Uri.parse(url);
        File file = new File(targetDir, uri.getLastPathSegment());
        // Partial data goes to a file with a ".download" suffix, so a half-written file is never
        // seen as the finished download.
        final File tmpFile = new File(targetDir, file.getName() + ".download");
        // Any leftover partial file is deleted, so each download starts again from zero.
        if (tmpFile.exists()) {
            tmpFile.delete();
        }

        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("name", file.getName());
        RsSystemContext.getInstance().getAnalytics().logEvent("download_file", analyticsBundle);

        DownloadsMonitor.getSharedInstance().notifyStart(url, getConstructionStack(), getName(), manual);

        // The internet lock is checked after the start has been logged, and it ends the task with
        // an error instead of downloading.
        if (InternetAccess.isAccessLocked()) {
            AppException internetLockError = new AppException("internetAccessLocked", LocaleManager.translate("Update error"));
            internetLockError.setDetails("InternetLock activated");
            errorFinish(internetLockError);
            return;
        }

        g.a.c.a.j_2 downloadBuilder = g.a.a.a(url, tmpFile.getParent(), tmpFile.getName());

        downloadBuilder.a(url);
        downloadBuilder.a(DownloadLoader.getSharedHttpClient());
        downloadBuilder.b();
        downloadBuilder.a(e_2.MEDIUM);
        if (manual) {
            downloadBuilder.a("manual", "true");
        }
        downloadRequest = downloadBuilder.a();

        downloadRequest.a((read, total) -> {
            // Progress is scaled to 0..100, e.g. 512 read of 2048 gives 25.
            if (total <= 0) return; // to avoid further divide by zero

            if (isFinished()) return;

            progress(Math.round((read * 100f / total)), 100);
        });

        downloadRequest.a(new g.a.h.d_2() {
            @Override
            public void a() {
                // Clears the progress callback before the result is handled, so a late update
                // cannot report progress after the end.
                downloadRequest.a((g.a.h.e_2) null);
                AppConfig.log("onDownloadComplete(), myUri=" + url);
                if (isCancelled()) return;

                // downloadedFile is set even when the rename fails; the error path still finishes
                // the task with an error.
                boolean isRenamed = tmpFile.renameTo(file);

                downloadedFile = file;

                if (isRenamed) {
                    completeTask();
                } else {
                    log("downloadFile: ERROR renaming %s to %s", tmpFile.getAbsolutePath(), file.getAbsolutePath());
                    downloadRequest = null;
                    errorFinish(new AppException("error", LocaleManager.translate("Error"), "Error saving download file"));
                }

            }

            @Override
            public void a(g.a.e.a error) {
                downloadRequest.a((g.a.h.e_2) null);

                if (error.b() != null) {
                    error.b().m();
                }
                AppConfig.log("onDownloadError(), error=" + error + ", myUri=" + url);
                String errorId = "loadError";
                String msg = LocaleManager.translate("Network error");
                String errorType = error.a();
                // Only the "connectionError" type is shown as a missing connection; every other
                // type is a general network error.
                if ("connectionError".equals(errorType)) {
                    errorId = "noConnection";
                    msg = LocaleManager.translate("No connection");
                }
                AppException err = new AppException(errorId, error, msg);
                err.setDetails("url=" + url);
                downloadRequest = null;
                errorFinish(err);
            }
        });

    }

    @Override
    protected void doFinish(TaskEvent event) {
        // Removing from the registry first stops new callers from joining a task that is
        // finishing.
        MasterTaskRegistry.getInstance().onDownloadTaskFinished(this);

        if (DebugFlags.crashlyticsEnabled) {
            String cacheKey = url.toString();

            liveTasks.remove(cacheKey);
        }

        // Drops the progress callback and then the request itself, so a download still in progress
        // is stopped when the task finishes early.
        if (downloadRequest != null) {
            downloadRequest.a((g.a.h.e_2) null);
            downloadRequest.a(true);
            if (downloadRequest != null) {
                downloadRequest.a();
                downloadRequest = null;
            }
        }
    }

    @Override
    protected final void doRetry(boolean manual) {
        RsSystemContext.getInstance().dispatcher.assertThread();

        // Clears the previous error before the download starts again.
        setError(null);
        retryDownload(manual);
    }

    @Override
    protected void doStart() {
        RsSystemContext.getInstance().dispatcher.assertThread();

        // The task is registered even when the file already exists, and the finish step
        // unregisters it again.
        MasterTaskRegistry.getInstance().onDownloadTaskStarted(this);

        // An existing file in the target or fallback directory finishes the task without any
        // network access.
        if (isAlreadyDownloaded()) {
            done();
            return;
        }

        if (DebugFlags.crashlyticsEnabled) {
            String cacheKey = url.toString();
            FileDownloadMasterTask task = liveTasks.get(cacheKey);
            if (task != null) {
                String ids = "url=" + cacheKey + ", myCreateTrace...\n" + Logger.formatStackTrace(creationStack) + ", pendingTask.myCreateTrace...\n" + Logger.formatStackTrace(task.creationStack);
                AppConfig.report("BETA. FileDownloadMasterTask.doStart(), file is already being downloaded", ids);
            }
            // Tracking of live tasks for duplicate reports only happens while the debug flag is
            // on.
            liveTasks.put(cacheKey, this);
        }

        startDownload(manualDownload);
    }

    public String getUrl() {
        return url;
    }

    @Override
    protected void log(String s, Object... args) {
        AppConfig.logFormat("FileDownloadMasterTask", super.toString() + "::" + s, args);

        super.log(s, args);
    }

    @Override
    public String toString() {
        String res = url;
        // For image URLs only the file name is shown, to keep log lines short.
        if (res.endsWith(".png") || res.endsWith(".jpg")) {
            int i = res.lastIndexOf("/");
            res = res.substring(i + 1);
        }

        return super.toString() + ", resource=" + res;
    }

    protected boolean isAlreadyDownloaded() {
        Uri uri = Uri.parse(url);
        String name = uri.getLastPathSegment();
        File f = new File(targetDir, name);
        // The target directory is checked before the fallback directory, and the first match is
        // used.
        if (f.exists()) {
            downloadedFile = f;
            return true;
        } else if (fallbackDir != null) {
            f = new File(fallbackDir, name);
            if (f.exists()) {
                downloadedFile = f;
                return true;
            }
        }

        return false;
    }

    protected void retryDownload(boolean manual) {
        if (downloadRequest != null) {
            AppConfig.warn("doRetryDownload(), myDownloadRequest != null");
        }

        startDownload(manual);
    }

    public void setFallbackDir(File fallbackDir) {
        if (this.fallbackDir == fallbackDir) return;

        this.fallbackDir = fallbackDir;
    }

    protected void completeTask() {
        done();
    }
}
