/*
 * Loads a JSON object as a task, either from a bundled asset path or from a file, and parses it
 * off the calling thread before posting the result back through the task's thread controller.
 * doStart picks the source and hands a LoadRunnable to the supplied executor or to a new thread.
 * The runnable reads and parses the text, calls the onJsonLoaded hook on the worker thread, and
 * posts onLoadFinish. onLoadFinish stores the result and ends the task with done or errorFinish.
 * The json field is written both by the worker and by the posted callback.
 */
package app.json;

import kotlin.Unit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.util.FileUtils;

import app.core.AppConfig;
import app.core.AppException;
import app.core.RsSystemContext;
import support.core.Logger;
import task.Task2;

public class JsonDiskLoad extends Task2 {

    /**
     * Set to null at the start of each load and left null when the file text is empty; subclasses
     * can read it inside onJsonLoaded.
     */
    protected JSONObject json;

    private File file;
    private String assetsPath;
    private boolean ignoreMissing;

    protected void setFile(File file) {
        this.file = file;
    }

    private LoadRunnable loadRunnable;


    /**
     * When null, each start spawns its own thread and adjusts the shared AppConfig thread
     * counters.
     */
    private Executor executor;

    protected void setAssetsPath(String filePath) {
        this.assetsPath = filePath;

    }

    public JSONObject getJson() {
        return json;
    }

    public JsonDiskLoad() {}

    public JsonDiskLoad(File file) {
        this.file = file;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    protected void doStart() {
        if (file != null) {
            // ignoreMissing applies only to file loads: a missing file finishes the task
            // successfully, with json untouched and no thread started.
            if (ignoreMissing && !file.exists()) {
                done();
                return;
            }
            loadRunnable = new LoadRunnable(file);
        } else {
            loadRunnable = new LoadRunnable(assetsPath);
        }

        if (executor != null) {
            executor.execute(loadRunnable);
            return;
        }

        // These counters change only on the own-thread path, and onLoadFinish decrements
        // runningThreads under the same executor == null test, so the counts balance only if the
        // executor is the same at start and finish.
        AppConfig.totalThreads++;
        AppConfig.runningThreads++;
        try {
            new Thread(loadRunnable).start();
        } catch (OutOfMemoryError error) {
            throw new RuntimeException("Looks like too many download threads, running=" + AppConfig.runningThreads + ", total=" + AppConfig.totalThreads + "\n"
                    + "caused by " + Logger.formatStackTrace(error));
        }
    }

    private class LoadRunnable implements Runnable {

        /**
         * Both constructors write the source into the outer task's fields, so run reads it from
         * there rather than from the runnable.
         */
        public LoadRunnable(String filePath) {
            JsonDiskLoad.this.assetsPath = filePath;
        }

        public LoadRunnable(File file) {
            JsonDiskLoad.this.file = file;
        }

        @Override
        public void run() {
            Exception exception = null;
            AppException appException = null;
            json = null;

            try {
                long started = System.currentTimeMillis();
                // An asset path takes precedence: if both assetsPath and file are set, the file is
                // ignored.
                if (assetsPath != null) {
                    InputStream stream = RsSystemContext.getInstance().getAssets().open(assetsPath);
                    byte[] data = new byte[stream.available()];
                    stream.read(data);
                    String str = new String(data, "UTF-8");
                    json = new JSONObject(str);
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            exception = e;
                            e.printStackTrace();
                        }
                    }
                } else if (file != null) {
                    String str = FileUtils.readText(file);
                    // Empty file text gives json == null with no error, which onLoadFinish treats
                    // as success and ends with done.
                    if (!"".equals(str)) {
                        json = new JSONObject(str);
                    } else {
                        json = null;
                    }
                }

                long elapsed = System.currentTimeMillis() - started;
                if (AppConfig.verbose) {
                    AppConfig.logDebug("json parsed, ms=" + elapsed + ", path: " + assetsPath);
                }

                // The hook runs on the worker thread before the result is posted back, and it is
                // skipped when nothing was parsed.
                if (json != null)
                    onJsonLoaded();
            } catch (IOException e) {
                exception = e;
                String dbg = "Failed loading json, path: " + assetsPath + ", e...\n" + e;
                AppConfig.logError(dbg);
            } catch (JSONException e) {
                exception = e;
                String dbg = "Json parsing error, path: " + assetsPath + ", e...\n" + e;
                AppConfig.logError(dbg);
            }

            // Only IOException and JSONException are caught here; either one is wrapped into an
            // AppException that carries the original message.
            if (exception != null) {
                appException = new AppException("error", "Error", exception.getMessage());
            }

            // The effectively final copy lets the posted lambda capture it, and returning
            // Unit.INSTANCE satisfies the Kotlin function type that post expects.
            final AppException error = appException;

            getThreadController().post(() -> {
                onLoadFinish(json, error);
                return Unit.INSTANCE;
            });
        }
    }


    protected void onJsonLoaded() {
    }

    @Override
    public String toString() {
        return "JsonDiskLoad, assetsPath=" + assetsPath;
    }

    /**
     * runningThreads is decremented before the cancel check, so a cancelled load still releases
     * its count.
     */
    private void onLoadFinish(JSONObject json, AppException error) {
        if (executor == null) {
            AppConfig.runningThreads--;
        }

        if (isCancelled()) {
            return;
        }

        this.json = json;
        loadRunnable = null;

        // An error fails the task only when no json was produced; if parsing succeeded and only
        // closing the stream failed, the task still completes with done.
        if (json == null && error != null) {
            errorFinish(error);
            return;
        }
        done();
    }

    public void setIgnoreMissing(boolean ignoreMissing) {
        this.ignoreMissing = ignoreMissing;
    }
}
