/*
 * Keeps an in-memory map of weather records keyed by location, request kind and provider, fills it
 * from finished download tasks, and writes changed records as JSON files in the app cache
 * directory. afterWeatherDownload sends each task either to the success path, which parses
 * "current" or "forecast" responses into records, or to the error path, which stamps the error on
 * the record. Both paths flag records with isSavePending, resume a delayed validation that purges
 * stale records and then saves, and dispatch a WeatherChangeEvent. Only one SaveTask runs at a
 * time; a save requested meanwhile is remembered and started when the running one finishes.
 * getRecord, save and afterWeatherDownload throw unless called on the UI thread.
 */
package yo.lib.model.weather.cache

import support.core.CrashReporter

import android.content.Context
import app.core.RsSystemContext
import app.thread.DelayedCall
import app.task.TaskExecutor
import app.json.JsonDiskSave
import app.json.JsonUtil
import app.signal.Signal
import support.core.DebugFlags
import support.core.Logger
import app.event.Event
import app.event.Listener
import task.CompositeTask
import task.Task2
import task.TaskEvent
import s.a.i0.time.DateUtils
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import rs.lib.util.Utils
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.LocationUtil
import yo.lib.model.location.StationInfo
import yo.lib.model.weather.WeatherDownloadTask
import yo.lib.model.weather.WeatherRequest
import yo.lib.model.weather.WeatherUpdater

class WeatherCache() {

  /**
   * Dispatched by the download success and error paths, by the four-argument putRecord when
   * dispatchChange is true, and on every call of the one-argument putRecord.
   */
  var onWeatherChange = Signal<Event>()

  @JvmField
  var onSaveTaskLaunch = Signal<Event>()

  /**
   * A ConcurrentHashMap lets purgeRecords remove entries while iterating the key set without a
   * ConcurrentModificationException.
   */
  private val recordMap: MutableMap<String, WeatherCacheRecord> = ConcurrentHashMap<String, WeatherCacheRecord>()
  /**
   * Cache-level flag, separate from each record's own isSavePending: set when save() is called
   * while a task is running, and consumed by onSaveTaskFinish.
   */
  private var isSavePending = false
  /**
   * Non-null while a save is in progress; save() uses it to refuse a second concurrent SaveTask.
   */
  private var runningSaveTask: Task2? = null

  /**
   * Purge runs before save, so records dropped as stale are not collected for writing.
   */
  private val onValidate = object : Runnable {
    override fun run() {
      purgeRecords()
      save()
    }
  }

  /**
   * Runs onValidate on the system dispatcher; every change path calls resume() instead of saving
   * directly.
   */
  private val validateAction = DelayedCall(onValidate, "WeatherCache.validate", RsSystemContext.getInstance().dispatcher)

  /**
   * On finish it detaches itself, then either starts a follow-up SaveTask for records flagged
   * since the last collection or clears runningSaveTask so the next save() can start immediately.
   */
  private val onSaveTaskFinish: Listener<Event> = object : Listener<Event> {
    override fun onEvent(event: Event?) {
      Logger.logInfo("WeatherCache.onSaveTaskFinish()")
      runningSaveTask?.onFinishSignal?.remove(this)
      if (isSavePending) {
        isSavePending = false
        log("restarting save task ...")
        val task = SaveTask(findRecordsToSave())
        task.name = "myRunningSaveTask"
        task.onFinishSignal.add(this)
        try {
          task.start()
        } catch (e: OutOfMemoryError) {
          Logger.logAssert("WeatherCache, myRunningSaveTask.start(), OutOfMemory", null)
        }
        // Assigned even when start() threw OutOfMemoryError, so runningSaveTask can still point at
        // that task.
        runningSaveTask = task
      } else {
        runningSaveTask = null
      }
    }
  }

  /**
   * Starts at 0 so the first purge call always passes the interval check.
   */
  private var lastPurgeGmt: Long = 0L

  /**
   * The loaded record goes only to the callback and is not inserted into recordMap; a null
   * callback just discards it.
   */
  public fun asyncRequestRecord(request: WeatherRequest, callback: WeatherCacheRecord.Callback?) {
    val task = WeatherCacheRecordLoadTask(request)
    task.onFinishCallback = object : Task2.FinishCallback {
      override fun onFinish(event: TaskEvent) {
        val record = task.record
        callback?.run(record)
      }
    }
    task.start()
  }

  private fun onWeatherDownloadSuccess(request: WeatherRequest, weatherResponse: JSONObject) {
    val requestId = request.requestId
    val locationId = request.locationId
    val weather = JsonUtil.getObjectOrNull(weatherResponse, "weather")

    val providerJson = JsonUtil.getObjectOrNull(weather, "provider")
    val serverProviderId = JsonUtil.getString(providerJson, "id")
    var info: StationInfo? = null
    if (Utils.equalsNullSafe(requestId, "current")) {
      info = StationInfo.fromJson(JsonUtil.getObjectOrNull(weather, "station"))
    }
    // Reports and throws before any location info or cache entry is touched, so a response without
    // a provider id leaves state unchanged.
    if (serverProviderId == null) {
      CrashReporter.report("request", request.toString())
      throw IllegalStateException("serverProviderId is null")
    }
    updateServerLocationInfo(request, serverProviderId, info)
    val providerId = request.resolveServerProviderId()
    // Records are built with the normalized id, while the change event below carries the raw
    // request locationId.
    val locationId2 = LocationUtil.normalizeIdNotNull(request.locationId)
    if ("current" == requestId) {
      val current = CurrentWeatherRecord(locationId2, requestId, providerId)
      current.readWeatherJson(weather)
      updateCache(request, weatherResponse, current)
      val nowcastingJson = JsonUtil.getObjectOrNull(weatherResponse, "nowcasting")
      // The nowcasting block is cached as its own "nowcasting" record, copying the original
      // request's providerId and built from the same weather object plus that block.
      if (nowcastingJson != null) {

        // cache nowcasting
        val nowcastingRequest = WeatherRequest(locationId, "nowcasting")
        nowcastingRequest.providerId = request.providerId
        val nowcasting = ForecastWeatherRecord(locationId2, "nowcasting", providerId)
        nowcasting.readNowcastingJson(weather, nowcastingJson)
        updateCache(nowcastingRequest, weatherResponse, nowcasting)
      }
    } else if ("forecast" == requestId) {
      val forecast = ForecastWeatherRecord(locationId2, requestId, providerId)
      forecast.readForecastJson(weather)
      val updateTime = forecast.getUpdateTime()
      val gmt = DateUtils.time()
      // The limit is 172,800,000 ms, which still fits in Int; a stale forecast is only logged and
      // is still cached.
      if (gmt - updateTime > 2 * 24 * 3600 * 1000) {
        Logger.logAssert("ForecastWeatherRecord update time is older than 2 days, updateTime=" + updateTime + ", gmt=" + gmt, null)
      }
      updateCache(request, weatherResponse, forecast)
    } else {
      throw IllegalArgumentException("Unknown request type $requestId")
    }

    validateAction.resume()

    // notify
    val event = WeatherChangeEvent(locationId, requestId, serverProviderId)
    onWeatherChange.dispatch(event)
  }

  private fun updateCache(request: WeatherRequest, responseJson: JSONObject, record: WeatherCacheRecord) {
    val gmt = DateUtils.time()

    // Without httpHeaders the record is not stored at all, and the caller still dispatches a
    // change event.
    val httpCacheInfoJson = JsonUtil.getObjectOrNull(responseJson, "httpHeaders")
      ?: run {
        Logger.logSevere("WeatherCache.this.fillResponse(), httpHeaders missing")
        return
      }

    // Stays -1 when maxAge is missing; values above the limit are clamped, e.g. 172800 becomes
    // 86400.
    var maxAgeSec = -1
    try {
      maxAgeSec = JsonUtil.getInt(httpCacheInfoJson, "maxAge")
    } catch (e: NumberFormatException) {
      Logger.logSevere("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge missing")
    }
    if (maxAgeSec > MAX_AGE_LIMIT_SEC) {
      Logger.logAssert("WeatherCache, maxAgeSec is too large", "maxAgeSec=$maxAgeSec")
      maxAgeSec = MAX_AGE_LIMIT_SEC
    }
    if (WeatherUpdater.TRACE) {
      Logger.logInfo("WeatherCache.update(), before record.setDownloadTime(), locationId=" + request.locationId
          + ", requestId=" + request.requestId + ", providerId=" + request.providerId
          + ", gmt=" + gmt + ", gmt.toString()=" + WeatherCacheRecord.downloadTimeToString(gmt))
    }
    // Clears any earlier error and sets both the successful and general download times. putRecord
    // is called with scheduleSave false because the caller resumes validation itself.
    record.error = null
    record.setSuccessfulDownloadTime(gmt)
    record.expireAgeSec = maxAgeSec
    record.setDownloadTime(gmt)
    record.stationId = request.stationId
    record.isSavePending = true
    putRecord(request, record, false, false)
  }

  public fun getRecord(request: WeatherRequest, createIfAbsent: Boolean): WeatherCacheRecord? {
    val providerId = request.resolveServerProviderId()
    // The provider id is resolved before this check, so that call runs even on a wrong thread.
    if (!RsSystemContext.getInstance().isUiThread) {
      throw RuntimeException("Not main thread")
    }
    var out: WeatherCacheRecord?
    val key = createCacheKey(request.locationId, request.requestId, providerId)
    if (recordMap.containsKey(key)) {
      return recordMap[key]
    }
    out = recordMap[key]
    if (out == null && createIfAbsent) {
      // A newly built record is inserted but not flagged for saving.
      out = WeatherCacheRecordLoadTask.buildCacheRecord(request)
      recordMap[key] = out
    }
    return out
  }

  /**
   * Upsert.
   * @param request is used to resolve record location, request and provider ids
   * @param scheduleSave marks the record for saving and schedules validation
   * @param dispatchChange dispatches a change event
   */
  public fun putRecord(request: WeatherRequest, record: WeatherCacheRecord, scheduleSave: Boolean, dispatchChange: Boolean): WeatherCacheRecord {
    Utils.drainQueue()
    val providerId = request.resolveServerProviderId()
    val locationId = LocationUtil.normalizeIdNotNull(request.locationId)
    val key = createCacheKey(locationId, request.requestId, providerId)
    // Replaces any record already stored under the same key.
    recordMap[key] = record
    if (scheduleSave) {
      record.isSavePending = true
      validateAction.resume()
    }
    if (dispatchChange) {
      // notify
      val event = WeatherChangeEvent(locationId, request.requestId, providerId)
      onWeatherChange.dispatch(event)
    }
    return record
  }

  /**
   * Keys by the record's own ids, never flags it for saving or resumes validation, and always
   * dispatches a change event with the un-normalized locationId.
   */
  public fun putRecord(record: WeatherCacheRecord) {
    Utils.drainQueue()
    val locationId = LocationUtil.normalizeIdNotNull(record.locationId)
    // key is based on normalized locationId
    val key = createCacheKey(locationId, record.requestId, record.getProviderId())
    recordMap[key] = record
    // notify
    val event = WeatherChangeEvent(record.locationId, record.requestId, record.getProviderId())
    onWeatherChange.dispatch(event)
  }

  private fun updateServerLocationInfo(request: WeatherRequest, serverProviderId: String, info: StationInfo?) {
    val locationId = request.locationId
    val requestId = request.requestId
    val locationInfo = LocationInfoCollection.geti().get(locationId)
    // A missing location is only logged; the download is still cached by the caller.
    if (locationInfo == null) {
      Logger.logAssert("WeatherManager.updateLocationInfo(), info missing, id=$locationId", null)
      return
    }
    val serverInfo = locationInfo.getServerInfo()
    if (Utils.equalsNullSafe("current", requestId)) {
      // A provider or station pinned by the request is left alone; only server-chosen values are
      // written back.
      if (request.providerId == null) {
        serverInfo.setProviderId("current", serverProviderId)
      }
      if (request.stationId == null) {
        serverInfo.setStationInfo(info)
      }
    } else if (Utils.equalsNullSafe("forecast", requestId)) {
      if (request.providerId == null) {
        serverInfo.setProviderId("forecast", serverProviderId)
      }
    }
    // Applies and marks the server delta only when the setters above left the info invalid.
    if (serverInfo.isInvalid) {
      if (WeatherUpdater.TRACE) {
        Logger.logInfo("WeatherCache.updateServerLocationInfo(), before serverInfo.apply(), locationId=$locationId")
      }
      serverInfo.apply()
      locationInfo.requestDelta().server = true
      locationInfo.apply()
    }
  }

  private fun purgeRecords() {
    Utils.drainQueue()
    // 86,400,000 ms, so purging happens at most once a day however often validation runs.
    val purgeIntervalMs = 1 * 24 * 60 * 60 * 1000
    if (System.currentTimeMillis() - lastPurgeGmt < purgeIntervalMs) return
    Logger.logIfEnabled(LOG_TAG, "purgeRecords: ")
    var count = 0
    val keyI = recordMap.keys.iterator()
    while (keyI.hasNext()) {
      val key = keyI.next()
      val record = recordMap[key] as WeatherCacheRecord
      val requestId = record.requestId
      // Only "forecast" gets five days; "current" and "nowcasting" get one. A record downloaded 30
      // hours ago is purged unless it is a forecast.
      val expirationInterval = if ("forecast" == requestId) FORECAST_WEATHER_EXPIRATION_MS else CURRENT_WEATHER_EXPIRATION_MS
      val downloadTime = record.downloadTimeAsDate
      if (System.currentTimeMillis() - downloadTime < expirationInterval) {
        continue
      }
      Logger.logIfEnabled(LOG_TAG, "purgeRecords: purging " + key)
      // Removes only the in-memory entry; nothing here deletes the file on disk.
      recordMap.remove(key)
      count++
    }
    lastPurgeGmt = System.currentTimeMillis()
    Logger.writeLog(LOG_TAG, "purgeRecords: purged " + count + ". Record count " + recordMap.size)
  }

  /**
   * Records are collected when the task is created, so flags set later wait for the follow-up save
   * started by onSaveTaskFinish.
   */
  private fun save() {
    Logger.writeLog(LOG_TAG, "WeatherCache.save()")
    if (!RsSystemContext.getInstance().isUiThread) {
      throw RuntimeException("Not main thread")
    }
    if (runningSaveTask != null) {
      log("save: Attempt to save while saving")
      isSavePending = true
      return
    }
    val task = SaveTask(findRecordsToSave())
    task.name = "myRunningSaveTask"
    task.onFinishSignal.add(onSaveTaskFinish)
    try {
      task.start()
    } catch (e: OutOfMemoryError) {
    }
    runningSaveTask = task
  }

  private fun findRecordsToSave(): List<WeatherCacheRecord> {
    val out: MutableList<WeatherCacheRecord> = ArrayList<WeatherCacheRecord>(recordMap.size)
    val i = recordMap.keys.iterator()
    while (i.hasNext()) {
      val key = i.next()
      val record = recordMap[key] as WeatherCacheRecord
      if (record.isSavePending) {
        out.add(recordMap[key] as WeatherCacheRecord)
        // Clearing the flag during collection keeps a follow-up save from writing the same record
        // again unless it was flagged anew.
        record.isSavePending = false
      }
    }
    log("findRecordsToSave: total=" + recordMap.size + ", updated=" + out.size)
    return out
  }

  private fun log(message: String) {
    Logger.logIfEnabled(LOG_TAG, message)
  }

  private fun onWeatherDownloadError(task: WeatherDownloadTask) {
    val request = task.request
    val taskError = task.error
    val time = DateUtils.time()
    // createIfAbsent is true, so an error creates a record if none exists; existing weather data
    // is kept, and the successful download time is left unchanged.
    val record = getRecord(request, true)
    if (record != null) {
      record.error = taskError
      record.setDownloadTime(time)
      record.stationId = request.stationId
      record.isSavePending = true
    }
    validateAction.resume()

    // notify
    val event = WeatherChangeEvent(request.locationId, request.requestId, request.providerId)
    onWeatherChange.dispatch(event)
  }

  fun afterWeatherDownload(task: WeatherDownloadTask) {
    // Cancelled tasks return before the thread check, so they are ignored on any thread.
    if (task.isCancelled) {
      return
    }
    if (!RsSystemContext.getInstance().isUiThread) {
      throw RuntimeException("Not main thread")
    }
    val request = task.request
    val locationId = request.locationId
    val requestId = request.requestId
    val providerId = request.providerId

    val weatherResponse = task.json
    if (WeatherUpdater.TRACE) {
      Logger.logInfo("WeatherCache.update(), locationId=" + locationId + ", requestId=" + requestId + ", providerId=" + providerId)
    }
    val taskError = task.error
    // The error is checked before the response, so a failed task with partial JSON still takes the
    // error path.
    if (taskError != null) {
      // error
      onWeatherDownloadError(task)
      return
    }
    if (weatherResponse == null) {
      val text = "url=" + task.url + ", error=" + taskError + ", task.cancelled=" + task.isCancelled
      if (DebugFlags.crashlyticsEnabled) {
        // Throws only when crash reporting is enabled; otherwise it logs and drops the result.
        throw RuntimeException("WeatherCache.update(), response is null\n" + text)
      }
      Logger.logAssert("WeatherCache.update(), response is null", text)
      return
    }
    val weatherJson = JsonUtil.getObjectOrNull(weatherResponse, "weather")
    if (weatherJson == null) {
      val message = ("weather is null, response...\n" + weatherResponse.toString() + ", response.data...\n"
          + task.debugGetData() + "\nurl=" + task.url)
      CrashReporter.report(IllegalStateException(message))
      return
    }

    onWeatherDownloadSuccess(request, weatherResponse)
  }

  /**
   * Builds one JsonDiskSave child per record in init, so each record's JSON is captured at
   * construction time, not when the child runs.
   */
  private inner class SaveTask(myRecords: List<WeatherCacheRecord>) : CompositeTask() {
    override fun doStart() {
      val event = TaskEvent(TaskEvent.companion.startType)
      event.target = this
      onSaveTaskLaunch.dispatch(event)
      super.doStart()
    }

    init {
      val context = RsSystemContext.getInstance().context
      val count = myRecords.size
      for (i in 0..<count) {
        val record = myRecords[i]
        val cacheDir = getCacheDir(context)
        val fileName = createCacheFileName(record)
        val file = File(cacheDir, fileName)
        // The directory is created before each child task is added, so writes do not depend on it
        // already existing.
        cacheDir.mkdirs()
        val path = file.absolutePath
        val data = record.toJson()
        val task = JsonDiskSave(path, data)
        TaskExecutor.ensureCreated()
        val executor = TaskExecutor.getInstance()
        // Each file write runs on the shared TaskExecutor's executor.
        task.setExecutor(executor.getExecutor())
        add(task)
      }
    }
  }

  class WeatherChangeEvent constructor(
    public var locationId: String,
    public var requestId: String,
    public var providerId: String?
  ) : Event("change") {
  }

  companion object {
    private const val LOG_TAG = "WeatherCache"
    const val CACHE_FILE_EXTENSION: String = ".json"
    private const val CURRENT_WEATHER_EXPIRATION_MS = 24 * 60 * 60 * 1000L
    private const val FORECAST_WEATHER_EXPIRATION_MS = 5 * 24 * 60 * 60 * 1000L
    /**
     * 86400 seconds; used to clamp the server's maxAge.
     */
    private const val MAX_AGE_LIMIT_SEC = 24 * 60 * 60

    /**
     * Joins the stripped location id and request id with "_", adding "_" plus the provider only
     * when it is non-null, e.g. id X with "forecast" and no provider gives "X_forecast".
     */
    public fun createCacheKey(locationId: String, requestId: String, providerId: String?): String {
      val cleanId = LocationUtil.stripGn(locationId)
      var out = cleanId + "_" + requestId
      if (providerId != null) {
        out += "_" + providerId
      }
      return out
    }

    @JvmStatic
    fun getCacheDir(context: Context): File {
      return File(context.getCacheDir(), "weather")
    }

    public fun createCacheFileName(record: WeatherCacheRecord): String {
      return createCacheFileName(record.locationId, record.requestId, record.getProviderId())
    }

    @JvmStatic
    public fun createCacheFileName(locationId: String, requestId: String, providerId: String?): String {
      var out = createCacheKey(locationId, requestId, providerId)
      // If the key still starts with "gn:", every "gn:" is removed; both branches then append
      // ".json".
      if (out.startsWith("gn:")) {
        out = out.replace("gn:", "")
        out += CACHE_FILE_EXTENSION
      } else {
        out += CACHE_FILE_EXTENSION
      }
      return out
    }
  }
}
