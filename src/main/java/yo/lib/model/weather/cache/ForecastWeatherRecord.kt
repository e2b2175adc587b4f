/*
 * Holds a forecast or nowcast as an ordered list of WeatherInterval objects built from the JSON
 * path intervals/interval, and writes the same shape back. Every read goes through
 * readWeatherJsonImpl, which replaces the provider id, link and update time, then links each kept
 * interval to the next one and closes the last with its "finish" time. Interval objects come from
 * a pool in requestForecastInterval, not straight from the constructor. createCopy copies the list
 * and the pool lists, but the WeatherInterval, link and update time objects stay shared between
 * the copies.
 */
package yo.lib.model.weather.cache

import support.core.CrashReporter


import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import app.json.JsonUtil
import support.core.Logger
import s.a.i0.time.DateUtils
import support.core.util.time.TimeRange

import yo.lib.model.location.weather.WeatherInterval
import yo.lib.model.weather.WeatherUtil
import yo.lib.model.weather.model.part.WeatherLink
import yo.lib.model.yodata.YoDate
import yo.lib.model.yodata.YoValue

class ForecastWeatherRecord(locationId: String, requestId: String, providerId: String?) : WeatherCacheRecord(locationId, requestId, providerId) {

    /**
     * A successful read replaces this whole list, kept in input order, with each interval's end
     * equal to the next interval's start.
     */
    var intervals: List<WeatherInterval> = mutableListOf()

    var link: WeatherLink? = null

    private var myUpdateTime: YoDate? = null

    /**
     * Parsed from the "finish" of the intervals object, and it stays 0 until a read gets past the
     * start/end check.
     */
    var finish: Long = 0

    private var timeRange: TimeRange? = null

    /**
     * The count of intervals handed out from myForecastIntervalCache: entries below the cache size
     * are reused, and any further request appends a new one.
     */
    private var myForecastPointCacheTail: Int = 0

    private var myForecastIntervalCache: ArrayList<WeatherInterval> = ArrayList()

    /**
     * Kept as raw text so that writing puts back exactly what was read, both on the last point and
     * on the intervals object.
     */
    private var finishDateString: String? = null
    var url: String? = null


    /**
     * Only each start is written, not each end, because a read rebuilds the ends from the next
     * start. With three intervals, only the object at index 2 also gets "finish".
     */
    private fun pointsToJson(out: JSONArray) {
        var a = intervals
        val n = a.size
        for (i in 0 until n) {
            val point = a[i]
            val o = JSONObject()
            JsonUtil.putString(o, "start", DateUtils.format(point.start))
            point.weather.writeJson(o)
            if (i == n - 1) {
                JsonUtil.putString(o, "finish", finishDateString)
            }
            out.put(o)
        }

    }

    override fun createCopy(): WeatherCacheRecord {
        val result = ForecastWeatherRecord(locationId, requestId, getProviderId())

        // A new list holding the same WeatherInterval objects, so changing an interval in one
        // record also changes it in the other.
        result.intervals = ArrayList(this.intervals)
        result.setProviderId(getProviderId())
        result.sourceProviderId = sourceProviderId
        result.link = link
        result.myUpdateTime = myUpdateTime
        result.finish = finish
        timeRange?.let { range ->
            result.timeRange = TimeRange(range.start,  range.end)
        }

        result.myForecastPointCacheTail = myForecastPointCacheTail
        result.myForecastIntervalCache = ArrayList(myForecastIntervalCache)
        result.finishDateString = finishDateString
        result.url = url

        return result
    }

    override fun doReadWeatherJson(input: JSONObject?) {
        readForecastJson(input)
    }

    /**
     * Use this method for reading forecasts.
     */
    fun readForecastJson(input: JSONObject?) {
        readWeatherJsonImpl(input, input)
    }

    /**
     * Use this method for reading nowcasting.
     *
     * @param input          nowcast object part that contains updateTime and link part
     * @param forecastInput  forecast object part that contains 'finish' property and 'interval' array
     */
    fun readNowcastingJson(input: JSONObject?, forecastInput: JSONObject?) {
        // When no separate forecast part is given, the intervals are read from the nowcast object
        // itself.
        readWeatherJsonImpl(input, forecastInput ?: input)
    }

    /**
     * @param input          nowcast or forecast object part that contains updateTime and link part
     * @param intervalInput  forecast object part of nowcasting that contains 'interval' array. It can be the same as input for forecast request
     */
    private fun readWeatherJsonImpl(input: JSONObject?, intervalInput: JSONObject?) {
        if (input == null) {
            return
        }
        // The url is replaced only when the key is present, so a read without it keeps the
        // previous url.
        if (input.has("url")) {
            url = JsonUtil.getString(input, "url")
        }

        val producerJson = JsonUtil.getObjectOrNull(input, "provider")
        sourceProviderId = JsonUtil.getString(producerJson, "id")
        val linkJson = JsonUtil.getObjectOrNull(input, "link")
        val link = WeatherLink()
        link.readJson(linkJson)
        this.link = link
        val updateTime = YoDate()
        updateTime.reflectJson(JsonUtil.getObjectOrNull(input, "updateTime"))
        myUpdateTime = updateTime
        var prevPoint: WeatherInterval? = null
        var response = intervalInput

        val intervalsO = JsonUtil.getObject(response, "intervals", false)
        // These header fields are already replaced before this check, so JSON without an interval
        // array still updates the provider, link and update time but leaves the intervals and
        // isWeatherLoaded unchanged.
        val a = JsonUtil.getOrCreateArray(intervalsO, "interval", false) ?: return

        val intervals = mutableListOf<WeatherInterval>()
        val n = a.length()
        var intervalJson: JSONObject? = null
        for (i in 0 until n) {
            try {
                // A JSONException from get ends the loop, and the intervals kept up to that point
                // are still used.
                intervalJson = a.get(i) as JSONObject
            } catch (e: JSONException) {
                Logger.logException(e)
                break
            }
            if (JsonUtil.getString(intervalJson, "unknown") != null) {
                continue
            }
            // A missing "start" string throws a RuntimeException from here, which is not caught in
            // this method.
            val point = requestForecastIntervalFromNode(intervalJson)
            point.requestId = requestId
            point.updateTime = updateTime.value
            if (DateUtils.isMissing(point.start)) {
                continue
            }
            // For example, starts of 00:00 and 03:00 give the first interval an end of 03:00. A
            // gap of more than a day is reported but the interval is kept.
            if (prevPoint != null) {
                val prevDuration = point.start - prevPoint.start
                // longer than one day in milliseconds
                if (prevDuration  > 86400000L) {
                    CrashReporter.report(IllegalStateException("unexpectedly long interval"))
                }
                prevPoint.end = point.start
                prevPoint.next = point
            }
            intervals.add(point)
            prevPoint = point
        }

        // An empty array, or one whose elements were all skipped as "unknown" or with a missing
        // start, leaves the previous intervals and flags unchanged.
        if (intervalJson == null || intervals.isEmpty()) return

        val first = intervals[0]

        if (prevPoint != null) {
            // intervalJson is the last element visited by the loop, and its "finish" becomes the
            // end of the last kept interval.
            prevPoint.end = DateUtils.parse(JsonUtil.getString(intervalJson, "finish"))
        } else {
            // prevPoint is set whenever an interval was kept, and none kept returns above, so this
            // branch does not run.
            prevPoint = first
        }
        // The list is assigned before the time check, so it is replaced even when the check below
        // returns early.
        this.intervals = intervals

        // When the check fails, timeRange, finish and isWeatherLoaded keep their earlier values.
        if (DateUtils.isMissing(first.start) || DateUtils.isMissing(prevPoint.end)) {
            Logger.logSevere("ForecastWeather.update(), start or end time is missing")
            return
        }
        timeRange = TimeRange(first.start, prevPoint.end)
        finishDateString = JsonUtil.getString(intervalsO, "finish")
        finish = DateUtils.parse(finishDateString)

        isWeatherLoaded = true
    }

    /**
     * A reused entry has its next link cleared so it does not point into an earlier chain. The
     * tail moves forward in both branches.
     */
    private fun requestForecastInterval(): WeatherInterval {
        val result: WeatherInterval
        if (myForecastPointCacheTail < myForecastIntervalCache.size) {
            result = myForecastIntervalCache[myForecastPointCacheTail]
            result.next = null
        }
        else {
            result = WeatherInterval()
            myForecastIntervalCache.add(result)
        }

        myForecastPointCacheTail++
        return result
    }

    private fun requestForecastIntervalFromNode(intervalInput: JSONObject): WeatherInterval {
        val result = requestForecastInterval()
        val start = JsonUtil.getString(intervalInput, "start")
          ?: throw RuntimeException("start missing, n...\n" + JsonUtil.toStr(intervalInput))
        result.start = DateUtils.parse(start)

        result.weather.readJson(intervalInput)

        val precipitationJson = JsonUtil.getObject(intervalInput, "sky/precipitation", false)
        if (precipitationJson != null) {
            val precipitation = result.weather.sky.precipitation
            val amountJson = JsonUtil.getObjectOrNull(precipitationJson, "amount")
            // The "value" string is checked before getFloat, and a NaN rate is ignored. The
            // intensity is derived from the rate only when readJson left it null, while the rate
            // itself is always set.
            if (amountJson != null && JsonUtil.getString(amountJson, "value") != null) {
                val rate = JsonUtil.getFloat(amountJson, "value")
                if (!java.lang.Float.isNaN(rate)) {
                    if (precipitation.intensity == null) {
                        precipitation.intensity = WeatherUtil.mapRainRateToIntensity(rate)
                    }
                    precipitation.rate = rate
                }
            }
        }
        // apply runs only after the precipitation values have been adjusted, so it sees the final
        // rate and intensity.
        result.weather.apply()
        return result
    }

    override fun writeWeatherJson(output: JSONObject?) {
        // The output has the same layout that readWeatherJsonImpl reads: provider.id, link,
        // updateTime, url, and intervals with "finish" and the "interval" array.
        JsonUtil.putObject(output, "provider", YoValue(sourceProviderId, "id").toJson())
        JsonUtil.putObject(output, "link", link?.toJson())
        JsonUtil.putObject(output, "updateTime", myUpdateTime?.toJson())
        JsonUtil.putString(output, "format", "intervals")
        val intervalsO = JSONObject()
        val a = JSONArray()
        pointsToJson(a)
        JsonUtil.putString(intervalsO, "finish", finishDateString)
        JsonUtil.putArraySafe(intervalsO, "interval", a)
        JsonUtil.putObject(output, "intervals", intervalsO)
        JsonUtil.putString(output, "url", url)
    }

    fun getUpdateTime(): Long {
        // Returns 0 when no update time has been read.
        return myUpdateTime?.value ?: 0
    }


    override fun toString(): String {
        return super.toString() + ": location=" + locationId + ", request=" + requestId + ", provider=" + myProviderId + ", hasWeather=" + !intervals.isEmpty()
    }

}
