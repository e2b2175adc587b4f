/*
 * Downloads a URL through a DownloadLoader and turns the UTF-8 response into a JSONObject or
 * JSONArray, ending the task with doJsonComplete or errorFinish. load must run on the UI thread;
 * it creates the loader if needed, attaches listeners for progress, I/O errors and completion, and
 * starts it. doFinish detaches the listeners and drops the loader, and doRetry drops the loader
 * first so that a fresh one is made. The completion listener parses the data and, for objects,
 * runs findServerSideError before calling the overridable doJsonComplete, whose default calls
 * done.
 */
package app.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import s.a.download.DownloadLoader;
import s.a.download.LoaderEvent;

import app.core.AppConfig;
import app.core.AppException;
import app.core.RsSystemContext;
import app.event.Event;
import app.event.Listener;
import app.i18n.LocaleManager;
import support.core.DebugFlags;
import task.Task2;
import task.TaskEvent;

public class JsonDownloadTask extends Task2 {

    /**
     * Forwards the loader's loaded and total counts to the task's progress.
     */
    private Listener onProgressEventListener = new Listener<Event>() {

        @Override
        public void onEvent(Event event) {
            LoaderEvent loaderEvent = (LoaderEvent) event;
            progress(loaderEvent.getLoaded(), loaderEvent.getTotal());
        }
    };

    // onIOEvent() may be fired with cancelled task
    private Listener onIOEventListener = new Listener<Event>() {

        @Override
        public void onEvent(Event event) {
            if (isCancelled()) {
                return;
            }

            LoaderEvent loaderEvent = (LoaderEvent) event;

            AppException error = loaderEvent.getError();
            // A loader error ends the task; an event without an error does nothing here.
            if (error != null) {
                errorFinish(error);
                return;
            }
        }
    };

    /**
     * Passed to the loader's setManual on start, while doRetry passes its own argument instead.
     */
    public boolean manual;

    private Listener onCompleteEventListener = new Listener<Event>() {

        @Override
        public void onEvent(Event event) {
            // Completion is ignored once the task has finished, for example after the I/O listener
            // already called errorFinish.
            if (isFinished()) {
                return;
            }

            long started = System.currentTimeMillis();

            byte[] bytes = myLoader.getData();
            Exception exception = null;
            try {
                String str = new String(bytes, "UTF-8");
                // The raw text is kept for debugGetData only when DebugFlags.crashlyticsEnabled is
                // set.
                if (DebugFlags.crashlyticsEnabled) {
                    myDebugText = str;
                }
                int arrayI = str.indexOf("[");
                int objectI = str.indexOf("{");
                // Whichever bracket comes first picks the type: "[{...}]" gives arrayI 0 and
                // objectI 1, so it parses as an array; {"a":[1]} gives objectI 0 and arrayI 5, so
                // it parses as an object; "[1,2]" has no brace, so it parses as an array.
                if (objectI == -1 || (arrayI != -1 && arrayI < objectI)) {
                    myJson = new JSONArray(str);
                }
                else {
                    myJson = new JSONObject(str);
                }
            } catch (OutOfMemoryError e) {
                // Running out of memory during decoding or parsing is rethrown with the URL and
                // system info; every other exception becomes an error named after the exception's
                // class.
                throw new RuntimeException("url=" + myUrl + "\n"
                        + AppConfig.getSystemInfo() + "\nCaused by\n" + e.toString());
            } catch (Exception e) {
                exception = e;
            }

            long elapsed = System.currentTimeMillis() - started;
            if (AppConfig.verbose) {
                AppConfig.logDebug("json parsed, ms=" + elapsed + ", path: " + myUrl);
            }

            if (exception != null) {
                String errorName = exception.getClass().getName();
                AppException error = new AppException(errorName, LocaleManager.translate("Update error"));
                errorFinish(error);
                return;
            }


            // Server-side error markers are checked only for objects, so arrays go straight to
            // doJsonComplete.
            if (myJson instanceof JSONObject) {
                AppException error = findServerSideError((JSONObject) myJson);
                if (error != null) {
                    errorFinish(error);
                    return;
                }
            }

            doJsonComplete(myJson);
        }
    };

    private String myDebugText;
    protected DownloadLoader myLoader;
    public static final String DOWNLOAD_ERROR_NAME = "DownloadError";
    public static final String SERVER_SIDE_ERROR_NAME = "ServerSideError";

    protected String myUrl;
    /**
     * Holds either a JSONObject or a JSONArray after completion; getJson and getJsonArray cast it
     * and throw ClassCastException on the other kind.
     */
    protected Object myJson;

    public JsonDownloadTask(String url) {
        myUrl = url;

        setName("JsonDownloadTask, url=" + url);
    }

    @Override
    protected void doStart() {
        load(manual);
    }

    @Override
    protected void doRetry(boolean manual) {
        // With no URL there is nothing to retry, so the task is cancelled instead.
        if (myUrl == null) {
            AppConfig.logError("XmlDownloadTask.retry(), URLRequest missing, the task will be cancelled");
            cancel();
            return;
        }

        myLoader = null;
        load(manual);
    }

    private void load(boolean manual) {
        RsSystemContext.getInstance().assertUiThread();
        // An existing loader, whether from setLoader or from an earlier start, counts as pending:
        // listeners are attached but start2 is not called again.
        boolean pending = myLoader != null;
        if (!pending) {
            if (myUrl == null) {
                AppConfig.logError("XmlDownloadTask.doStart(), myUrlRequest missing");
            }
            myLoader = new DownloadLoader();
            myLoader.setRequestTag("JsonDownloadTask.name=" + getName());
            myLoader.setLastError(getConstructionStack());
            myLoader.setManual(manual);
        }

        addListeners();

        if(pending) {
            AppConfig.logDebug("JsonDownloadTask.load(), skip because pending");
            return;
        }

        String url = myUrl;
        myLoader.start2(url);
    }

    @Override
    protected void doCancel() {
        // Cancel can arrive before a loader exists or after doFinish has cleared it, so the task
        // state is logged instead.
        if(myLoader == null) {
            AppConfig.logWarning("myLoader is null, started=" + isStarted() + ", error=" + getError() + ", cancelled=" + isCancelled() + ", running=" + isRunning() + ", finished=" + isFinished());
            return;
        }
        myLoader.cancel();
    }

    @Override
    protected void doFinish(TaskEvent event) {
        // After finishing, the listeners are detached and the loader reference is dropped, so a
        // later retry builds a new loader.
        removeListeners();
        myLoader = null;
    }

    protected void doJsonComplete(Object json) {

        done();
    }

    private void addListeners() {
        myLoader.addEventListener("onLoaderProgress", onProgressEventListener);
        myLoader.addEventListener("onLoaderIOError", onIOEventListener);
        myLoader.addEventListener("onLoaderComplete", onCompleteEventListener);
    }

    private void removeListeners() {
        myLoader.removeEventListener("onLoaderProgress", onProgressEventListener);
        myLoader.removeEventListener("onLoaderIOError", onIOEventListener);
        myLoader.removeEventListener("onLoaderComplete", onCompleteEventListener);
    }

    public JSONObject getJson() {
        return (JSONObject)myJson;
    }

    public String debugGetData() {
        return myDebugText;
    }

    public JSONArray getJsonArray() {
        return (JSONArray)myJson;
    }

    public Object getJsonObject() {
        return myJson;
    }

    public String getUrl() {
        return myUrl;
    }


    public void setLoader(DownloadLoader loader) {
        myLoader = loader;
    }

    /**
     * Returns an error for two response shapes and null otherwise: a result equal to failure, with
     * the whole object as details, or an error object whose $t text becomes the details. For
     * example, {"result":"ok","error":{"$t":"bad"}} passes the first check and returns an error
     * with details bad.
     */
    public AppException findServerSideError(JSONObject json) {
        if (json == null) throw new RuntimeException("json is null, url=" + myUrl);
        if (json.has("result")) {
            String result = JsonUtil.getStringOr(json, "result", (String) null);
            if (result != null && "failure".equals(result)) {
                String title = LocaleManager.translate("Update error");
                AppException error = new AppException("error", title);
                error.setDetails(JsonUtil.toStr(json));
                return error;
            }
        }
        if (json.has("error")) {
            JSONObject errorTag = null;
            try {
                errorTag = json.getJSONObject("error");
            } catch (JSONException err) {
                AppConfig.logException(err);
            }
            String text = JsonUtil.getString(errorTag, "$t");
            // Text longer than 2000 characters is cut to 2000, written back into the error object
            // under text, and used as the details.
            if (text != null && text.length() > 2000) {
                AppConfig.logError("Too many characters in the error text");
                text = text.substring(0, 2000);
                JsonUtil.putString(errorTag, "text", text);
            }
            String title = LocaleManager.translate("Update error");
            AppException error = new AppException("error", title);
            error.setDetails(text);
            return error;
        }
        return null;
    }
}
