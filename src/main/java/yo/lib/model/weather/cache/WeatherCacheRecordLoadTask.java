/*
 * Loads one cached weather record for a WeatherRequest, first from the in-memory WeatherCache and
 * otherwise from the matching .json file on disk. The constructor already looks in memory, and
 * doNeed reports whether work remains. doStart checks memory again before starting an asynchronous
 * JsonDiskLoad on the shared I/O executor. When the load finishes, the listener builds a record of
 * the right kind from the request id, fills it from the JSON, puts it in the cache and in this
 * task, then finishes unless cancelled. getRecord stays null when no JSON was loaded.
 */
package yo.lib.model.weather.cache;

import android.content.Context;

import java.io.File;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import app.core.RsSystemContext;
import app.task.TaskExecutor;
import app.json.JsonDiskLoad;
import app.event.Event;
import app.event.Listener;
import task.Task2;
import app.core.support.thread.ThreadController;

import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;

public final class WeatherCacheRecordLoadTask extends Task2 {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    private final Context myContext;
    private final WeatherRequest request;
    /**
     * Null until found in memory or loaded from disk; the load listener writes it.
     */
    private WeatherCacheRecord record;

    public static final class Companion {
        private Companion() {
        }

        /**
         * Chooses the record class by request id. "current" gives CurrentWeatherRecord, "forecast"
         * and "nowcasting" both give ForecastWeatherRecord, and any other id throws
         * IllegalArgumentException. The hash test only narrows the choice and equals decides, so a
         * different string with a matching hash still reaches the exception.
         */
        public final WeatherCacheRecord buildCacheRecord(WeatherRequest weatherRequest) {
            Intrinsics.checkParameterIsNotNull(weatherRequest, "request");
            String locationId = weatherRequest.getLocationId();
            String requestId = weatherRequest.getRequestId();
            String resolveServerProviderId = weatherRequest.resolveServerProviderId();
            String requestId2 = weatherRequest.getRequestId();
            int hashCode = requestId2.hashCode();
            if (hashCode != -1409255251) {
                if (hashCode != 466733563) {
                    if (hashCode == 1126940025 && requestId2.equals("current")) {
                        return new CurrentWeatherRecord(locationId, requestId, resolveServerProviderId);
                    }
                } else if (requestId2.equals("forecast")) {
                    return new ForecastWeatherRecord(locationId, requestId, resolveServerProviderId);
                }
            } else if (requestId2.equals("nowcasting")) {
                return new ForecastWeatherRecord(locationId, requestId, resolveServerProviderId);
            }
            throw new IllegalArgumentException("Unknown request id " + weatherRequest.getRequestId());
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Static shortcut to the companion factory.
     */
    public static final WeatherCacheRecord buildCacheRecord(WeatherRequest weatherRequest) {
        return Companion.buildCacheRecord(weatherRequest);
    }

    public WeatherCacheRecordLoadTask(WeatherRequest weatherRequest) {
        Intrinsics.checkParameterIsNotNull(weatherRequest, "request");
        RsSystemContext rsSystemContext = RsSystemContext.getInstance();
        Intrinsics.checkExpressionValueIsNotNull((Object) rsSystemContext, "RsSystemContext.geti()");
        this.myContext = rsSystemContext.getContext();
        ThreadController threadController = RsSystemContext.getInstance().dispatcher;
        Intrinsics.checkExpressionValueIsNotNull((Object) threadController, "RsSystemContext.geti().mainThreadController");
        // Ties the task to the system context's dispatcher; the file read itself runs on the
        // executor set in doStart.
        setThreadController(threadController);
        setName("WeatherLoadFromCacheTask, request=" + weatherRequest.getRequestId());
        setMyLabel("Updating weather");
        this.request = weatherRequest;
        // Early lookup, so doNeed can skip the task when the record is already in memory.
        this.record = WeatherManager.Companion.geti().getCache().getRecord(this.request, false);
    }

    /**
     * Called from the load listener. A cancelled task does not call done, so a late disk result
     * does not finish it.
     */
    private final void onRecordTaskFinish() {
        if (!isCancelled()) {
            done();
        }
    }

    @Override
    protected boolean doNeed() {
        // True only when no record was found at construction; a record cached after that is still
        // caught by the recheck in doStart.
        return this.record == null;
    }

    @Override
    protected void doStart() {
        WeatherRequest weatherRequest = this.request;
        final WeatherCache cache = WeatherManager.Companion.geti().getCache();
        // Checked again because the cache may have been filled since construction; on a hit the
        // task finishes at once with no disk I/O.
        this.record = cache.getRecord(weatherRequest, false);
        if (this.record != null) {
            done();
            return;
        }
        // The name is built from location id, request id and resolved provider id, the same three
        // values buildCacheRecord passes to the record, so each combination has its own file.
        String cacheFileName = WeatherCache.Companion.createCacheFileName(weatherRequest.getLocationId(), weatherRequest.getRequestId(), weatherRequest.resolveServerProviderId());
        WeatherCache.Companion companion = WeatherCache.Companion;
        Context context = this.myContext;
        Intrinsics.checkExpressionValueIsNotNull((Object) context, "myContext");
        File file = new File(companion.getCacheDir(context), cacheFileName);
        final JsonDiskLoad loadTask = new JsonDiskLoad(file);
        // A missing file is not an error; the listener's null-JSON branch then finishes the task
        // with record still null.
        loadTask.setIgnoreMissing(true);
        // ensureCreated runs before getInstance so the executor singleton exists.
        TaskExecutor.ensureCreated();
        TaskExecutor ioExecutor = TaskExecutor.getInstance();
        Intrinsics.checkExpressionValueIsNotNull((Object) ioExecutor, "IOExecutor.geti()");
        loadTask.setExecutor(ioExecutor.getExecutor());
        loadTask.onFinishSignal.add(new Listener<Event>() {
            @Override
            public void onEvent(Event event) {
                JSONObject json = loadTask.getJson();
                // No JSON: finish with record left unset.
                if (json == null) {
                    WeatherCacheRecordLoadTask.this.onRecordTaskFinish();
                    return;
                }
                WeatherCacheRecord cacheRecord = WeatherCacheRecordLoadTask.Companion.buildCacheRecord(WeatherCacheRecordLoadTask.this.getRequest());
                cacheRecord.readJson(json);
                // The record is cached before it is stored here, so later tasks for the same
                // request find it in memory.
                cache.putRecord(cacheRecord);
                WeatherCacheRecordLoadTask.this.record = cacheRecord;
                WeatherCacheRecordLoadTask.this.onRecordTaskFinish();
            }
        });
        loadTask.start();
    }

    public final WeatherCacheRecord getRecord() {
        return this.record;
    }

    public final WeatherRequest getRequest() {
        return this.request;
    }
}
