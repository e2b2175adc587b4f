/*
 * Downloads one URL into targetDir under the URL's last path segment. The body is written to a
 * temporary .download file on the HTTP client's thread, and that file is renamed on the task's
 * thread. doStart registers the task with MasterTaskRegistry so other callers can share it, and
 * skips the network when the file already exists in targetDir or fallbackDir. doFinish unregisters
 * the task and cancels a request still in flight. downloadRequest holds the current call, and
 * results from any other call are discarded.
 */
package app.download;

import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import kotlin.Unit;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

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

public class FileDownloadMasterTask extends Task2 {
    protected final File targetDir;
    /**
     * Used only when DebugFlags.crashlyticsEnabled: maps each URL to the task downloading it, so
     * doStart can report a second task started for the same URL.
     */
    private static HashMap<String, FileDownloadMasterTask> liveTasks = new HashMap<>();
    public boolean manualDownload;
    public File downloadedFile;
    protected String url;
    protected File fallbackDir = null;
    /**
     * Captured at construction so the duplicate-download report can show where both tasks were
     * created.
     */
    private final Exception creationStack;
    private Call downloadRequest;

    protected FileDownloadMasterTask(String url, File targetDir) {
        RsSystemContext.getInstance().dispatcher.assertThread();
        this.url = url;
        this.targetDir = targetDir;

        this.creationStack = new Exception();
        setUserCanRetryAfterError(true);
        setName("FileDownloadMasterTask, url=" + url);
    }

    protected void startDownload(boolean manual) {
        targetDir.mkdirs();
        Uri uri = Uri.parse(url);
        File file = new File(targetDir, uri.getLastPathSegment());
        // The data goes to a temp file beside the target, so the final name appears only once the
        // whole body was written; a leftover temp file from an earlier attempt is removed first.
        final File tmpFile = new File(targetDir, file.getName() + ".download");
        if (tmpFile.exists()) {
            tmpFile.delete();
        }

        // The analytics event and monitor notification come before the internet lock check, so
        // they are sent even for a download that is then refused.
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("name", file.getName());
        RsSystemContext.getInstance().getAnalytics().logEvent("download_file", analyticsBundle);

        DownloadsMonitor.getSharedInstance().notifyStart(url, getConstructionStack(), getName(), manual);

        if (InternetAccess.isAccessLocked()) {
            AppException internetLockError = new AppException("internetAccessLocked", LocaleManager.translate("Update error"));
            internetLockError.setDetails("InternetLock activated");
            errorFinish(internetLockError);
            return;
        }

        // The URL is also the request tag; a manual download adds a manual: true header.
        Request.Builder requestBuilder = new Request.Builder().url(url).tag(url);
        if (manual) {
            requestBuilder.header("manual", "true");
        }
        final Call request = DownloadLoader.getSharedHttpClient().newCall(requestBuilder.build());
        // Recorded so the posted callbacks below can tell whether this call is still the current
        // one.
        downloadRequest = request;

        // OkHttp calls back on its own thread: the file is written there, and the result is
        // handed to the task's thread.
        request.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                AppException failure = null;
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        // A non-2xx status fails with the HTTP code in the details and writes
                        // nothing to the temp file.
                        failure = new AppException("loadError", LocaleManager.translate("Network error"), "HTTP " + response.code());
                    } else {
                        // contentLength is -1 when the length is unknown; onProgress then reports
                        // nothing.
                        long total = body.contentLength();
                        try (InputStream input = body.byteStream(); OutputStream output = new FileOutputStream(tmpFile)) {
                            byte[] buffer = new byte[8192];
                            long read = 0;
                            int count;
                            while ((count = input.read(buffer)) != -1) {
                                output.write(buffer, 0, count);
                                read += count;
                                onProgress(read, total);
                            }
                        }
                    }
                } catch (IOException e) {
                    // Errors from both reading the body and writing the file land here, as
                    // loadError.
                    failure = new AppException("loadError", e, LocaleManager.translate("Network error"));
                }
                final AppException error = failure;
                getThreadController().post(() -> {
                    // downloadRequest is set to null by completion, error or doFinish, and
                    // replaced by a retry, so a result from an earlier call is ignored.
                    if (request != downloadRequest) return Unit.INSTANCE;
                    if (error != null) {
                        onDownloadError(error);
                    } else {
                        onDownloadComplete(tmpFile, file);
                    }
                    return Unit.INSTANCE;
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                getThreadController().post(() -> {
                    if (request != downloadRequest) return Unit.INSTANCE;
                    // A request that got no answer at all is shown as a missing connection.
                    onDownloadError(new AppException("noConnection", e, LocaleManager.translate("No connection")));
                    return Unit.INSTANCE;
                });
            }
        });

    }

    private void onProgress(long read, long total) {
        // Example: 4096 of 8192 bytes read posts round(50.0) = 50 of 100.
        if (total <= 0) return; // to avoid further divide by zero

        getThreadController().post(() -> {
            if (!isFinished()) {
                progress(Math.round((read * 100f / total)), 100);
            }
            return Unit.INSTANCE;
        });
    }

    private void onDownloadComplete(File tmpFile, File file) {
        AppConfig.log("onDownloadComplete(), myUri=" + url);
        // A cancelled task leaves the temp file in place and does not complete.
        if (isCancelled()) return;

        boolean isRenamed = tmpFile.renameTo(file);

        // downloadedFile points at the final name even when the rename fails.
        downloadedFile = file;
        downloadRequest = null;

        if (isRenamed) {
            completeTask();
        } else {
            log("downloadFile: ERROR renaming %s to %s", tmpFile.getAbsolutePath(), file.getAbsolutePath());
            errorFinish(new AppException("error", LocaleManager.translate("Error"), "Error saving download file"));
        }
    }

    private void onDownloadError(AppException err) {
        AppConfig.log("onDownloadError(), error=" + err + ", myUri=" + url);
        err.setDetails("url=" + url);
        downloadRequest = null;
        errorFinish(err);
    }

    @Override
    protected void doFinish(TaskEvent event) {
        MasterTaskRegistry.getInstance().onDownloadTaskFinished(this);

        if (DebugFlags.crashlyticsEnabled) {
            String cacheKey = url.toString();

            // Frees the URL so a later task for it is not reported as a duplicate.
            liveTasks.remove(cacheKey);
        }

        // Drops the request, so a download still in progress is stopped when the task finishes
        // early.
        if (downloadRequest != null) {
            downloadRequest.cancel();
            downloadRequest = null;
        }
    }

    @Override
    protected final void doRetry(boolean manual) {
        RsSystemContext.getInstance().dispatcher.assertThread();

        // The earlier error is cleared before a new request is started.
        setError(null);
        retryDownload(manual);
    }

    @Override
    protected void doStart() {
        RsSystemContext.getInstance().dispatcher.assertThread();

        MasterTaskRegistry.getInstance().onDownloadTaskStarted(this);

        // An existing file finishes the task at once, with downloadedFile already set by the
        // check.
        if (isAlreadyDownloaded()) {
            done();
            return;
        }

        if (DebugFlags.crashlyticsEnabled) {
            String cacheKey = url.toString();
            FileDownloadMasterTask task = liveTasks.get(cacheKey);
            if (task != null) {
                // Reports both creation stack traces, this task's and the one already registered
                // for the URL, then replaces the entry with this task.
                String ids = "url=" + cacheKey + ", myCreateTrace...\n" + Logger.formatStackTrace(creationStack) + ", pendingTask.myCreateTrace...\n" + Logger.formatStackTrace(task.creationStack);
                AppConfig.report("BETA. FileDownloadMasterTask.doStart(), file is already being downloaded", ids);
            }
            liveTasks.put(cacheKey, this);
        }

        // manualDownload is read here, so it must be set before start; FileDownloadTask copies its
        // allowRetry into it.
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
        // For image URLs only the part after the last slash is shown, so a URL ending in
        // img/icon.png shows as icon.png.
        if (res.endsWith(".png") || res.endsWith(".jpg")) {
            int i = res.lastIndexOf("/");
            res = res.substring(i + 1);
        }

        return super.toString() + ", resource=" + res;
    }

    /**
     * targetDir is checked before fallbackDir, and the first existing file becomes downloadedFile.
     */
    protected boolean isAlreadyDownloaded() {
        Uri uri = Uri.parse(url);
        String name = uri.getLastPathSegment();
        File f = new File(targetDir, name);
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
        // A call still set here only triggers a warning; startDownload replaces it, and the stale
        // check drops that call's later callbacks.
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
