/*
 * Maps each URL to the master download task started for it, from doStart until doFinish, so
 * FileDownloadTask can join a download in progress instead of starting a second one. A later start
 * for the same URL replaces the entry, and every call asserts the dispatcher thread.
 */
package app.download;

import java.util.HashMap;
import java.util.Map;

import app.core.RsSystemContext;

public class MasterTaskRegistry {
    private static MasterTaskRegistry instance;
    private Map<String, FileDownloadMasterTask> pendingTasks = new HashMap<>();

    public synchronized FileDownloadMasterTask findPendingMasterTask(String url) {
        RsSystemContext.getInstance().dispatcher.assertThread();

        FileDownloadMasterTask result = pendingTasks.get(url);
        log("findPendingMasterTask: %s, pending=%b", url, result != null);

        return result;
    }

    public synchronized void onDownloadTaskStarted(FileDownloadMasterTask task) {
        RsSystemContext.getInstance().dispatcher.assertThread();

        // Keyed by the task's URL string, the same key findPendingMasterTask looks up.
        String url = task.getUrl().toString();
        log("onDownloadTaskStarted: %s", url);

        pendingTasks.put(url, task);
    }

    public synchronized void onDownloadTaskFinished(FileDownloadMasterTask task) {
        RsSystemContext.getInstance().dispatcher.assertThread();

        String url = task.getUrl().toString();
        log("onDownloadTaskFinish: %s, success=%b", url, task.isSuccess());
        pendingTasks.remove(url);
    }

    public static MasterTaskRegistry getInstance() {
        if (instance == null) {
            instance = new MasterTaskRegistry();
        }

        return instance;
    }

    private void log(String s, Object... args) {
        // Logging is disabled.
    }
}
