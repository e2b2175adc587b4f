/*
 * Holds one location's server description (name, path, coordinates, time zone, season map, ICAO
 * code, digest, provider choices, station and landscape list) and converts it to and from JSON.
 * readServerNode fills most fields from a server node, while readJson also restores the provider
 * ids and station that writeJson saves. copy and setContent duplicate state so that position,
 * season map and station are not shared. Provider, station and digest changes raise an invalid
 * flag that stays set until apply() clears it. Most members first run a thread check through an
 * optional ThreadController, and seal() switches that check off.
 */
package yo.lib.model.location

import app.astro.events.GeoPosition
import app.json.JsonUtil
import support.core.CrashReporter
import support.core.Logger
import app.core.support.thread.DispatchQueueRegistry
import app.core.support.thread.ThreadController
import rs.lib.time.TimeZoneConverter
import yo.lib.model.location.climate.SeasonMap
import yo.lib.model.server.LandscapeServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Built with no JSON, name, path and earth position stay uninitialized, so reading them fails
 * until readServerNode, readJson or setContent has filled them.
 */
class ServerLocationInfo
@JvmOverloads
constructor(
    obj: JSONObject? = null
) : Cloneable {
    private var myId: String? = null
    private lateinit var myName: String
    private lateinit var myPath: String
    private var myCityId: String? = null
    private var myCityDigest: String? = null
    private lateinit var myEarthPosition: GeoPosition
    private var myTimeZone = 0f
    private var mySeasonMap: SeasonMap? = null
    private var myIcao: String? = null
    private var myYrnoPath: String? = null
    private var myDigest: String? = null
    private var myFeatureCode: String? = null
    private var myForecastProviderId: String? = null
    private var myCurrentProviderId: String? = null
    private var myLandscapeId: String? = null
    private var myLandscapeItems: Array<LandscapeItem>? = null

    // Raised by setProviderId, setStationInfo and discardDigest, and cleared only by apply().
    // Kotlin's @Transient marks the JVM field transient, so Java serialization skips it.
    @Transient
    private var myIsInvalid = false
    private var myStationInfo: StationInfo? = null
    // When null, assertThread performs no check.
    private var myThreadController: ThreadController? = null
    private var myIsSealed = false // ignore future assert thread controller errors

    init {
        // Only the server node is read here, so provider ids and station stay null; readJson is
        // the path that restores them.
        if (obj != null) {
            readServerNode(obj)
        }
    }

    fun isDistrict(): Boolean {
        assertThread()
        // readServerNode drops a city id equal to the location's own id, so a location never
        // counts as a district of itself.
        return myCityId != null
    }

    val name: String
        get() {
            assertThread()
            return myName
        }
    val path: String
        get() {
            assertThread()
            return myPath
        }
    val id: String?
        get() {
            assertThread()
            return myId
        }
    val cityId: String?
        get() {
            assertThread()
            return myCityId
        }
    val cityDigest: String?
        get() {
            assertThread()

            return myCityDigest
        }
    val icao: String?
        get() {
            assertThread()

            return myIcao
        }

    fun getProviderId(requestId: String): String? {
        assertThread()

        // "nowcasting" always maps to a fixed provider, whatever this object holds; any other
        // unknown id is reported and rejected.
        when (requestId) {
            "current" -> return myCurrentProviderId
            "forecast" -> return myForecastProviderId
            "nowcasting" -> return "foreca-nowcasting"
            else -> {
                CrashReporter.report("requestId", requestId)
                throw IllegalArgumentException("requestId unexpected")
            }
        }
    }

    fun setProviderId(requestId: String, providerId: String?) {
        assertThread()

        // Setting the current value leaves the invalid flag alone. An unknown id already throws
        // inside getProviderId, so the else branch below is reached only for "nowcasting" with a
        // different provider id.
        if (this.getProviderId(requestId) == providerId) return

        when (requestId) {
            "current" -> {
                myCurrentProviderId = providerId
                this.myIsInvalid = true
            }
            "forecast" -> {
                myForecastProviderId = providerId
                this.myIsInvalid = true
            }
            else -> {
                CrashReporter.report("requestId", requestId)
                throw IllegalArgumentException("requestId unexpected")
            }
        }
    }

    val digest: String?
        get() {
            assertThread()

            return myDigest
        }
    val timeZone: Float
        get() {
            assertThread()

            return myTimeZone
        }

    // Unlike provider and station changes, a new time zone does not mark the info invalid.
    fun setTimeZone(timeZone: Float) {
        assertThread()

        myTimeZone = timeZone
    }

    val featureCode: String?
        get() {
            assertThread()

            return myFeatureCode
        }
    val landscapeId: String?
        get() {
            assertThread()

            return myLandscapeId
        }

    // An explicit landscape id is resolved through LandscapeServer. Without one, only a feature
    // code of AIRP yields the airport landscape; every other location gets null.
    fun findLandscapeId(): String? {
        assertThread()

        var result = myLandscapeId
        if (result == null) {
            if (FEATURE_CODE_AIRP == myFeatureCode) {
                result = "com.yowindow.airport"
            }
        } else {
            result = LandscapeServer.resolvePhotoLandscapeUrl(result)
        }
        return result
    }

    val landscapeItems: Array<LandscapeItem>?
        get() {
            assertThread()

            return myLandscapeItems
        }
    val earthPosition: GeoPosition
        get() {
            assertThread()
            return myEarthPosition
        }

    private fun getDefaultSeasonMapText(): String {
        assertThread()
        var seasonMap: String
        // The equator counts as northern; the southern default has the seasons of the other half
        // of the year.
        if (earthPosition.latitude >= 0) {
            seasonMap = "03.10 spring/06.01 summer/10.01 autumn/11.05 winter"
        } else {
            seasonMap = "03.10 autumn/06.01 winter/08.01 spring/11.05 summer"
        }
        return seasonMap
    }

    val seasonMap: SeasonMap?
        get() {
            assertThread()

            return mySeasonMap
        }
    val isInvalid: Boolean
        get() {
            assertThread()

            return myIsInvalid
        }

    // Returns early when sealed or when the current thread has no registered dispatch queue;
    // otherwise the controller, if any, checks the thread.
    private fun assertThread() {
        if (myIsSealed) return // ignore future assert thread controller errors
        if (DispatchQueueRegistry.getCurrent() == null) return
        myThreadController?.checkThread()
    }

    // Object.clone is shallow, so the clone shares the landscape array, station, position, season
    // map and thread controller, unlike copy().
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any = super.clone()

    // The new object gets no thread controller, is unsealed and starts with the invalid flag
    // cleared. The landscape array is cloned, but its LandscapeItem objects stay shared.
    fun copy(): ServerLocationInfo {
        assertThread()
        val ob = ServerLocationInfo()
        ob.myId = myId
        ob.myName = myName
        ob.myPath = myPath
        ob.myCityId = myCityId
        ob.myCityDigest = myCityDigest
        ob.myTimeZone = myTimeZone
        ob.myIcao = myIcao
        ob.myYrnoPath = myYrnoPath
        ob.myDigest = myDigest
        ob.myFeatureCode = myFeatureCode
        ob.myCurrentProviderId = myCurrentProviderId
        ob.myForecastProviderId = myForecastProviderId
        ob.myLandscapeId = myLandscapeId
        ob.myLandscapeItems = if (myLandscapeItems == null) null else myLandscapeItems!!.clone()
        ob.myStationInfo = if (myStationInfo == null) null else myStationInfo!!.copy()
        ob.myEarthPosition = myEarthPosition.copy()
        ob.mySeasonMap = if (mySeasonMap == null) null else mySeasonMap!!.copy()
        return ob
    }

    // Data fields are overwritten, but the invalid flag, thread controller and seal state of this
    // object are kept.
    fun setContent(ob: ServerLocationInfo) {
        assertThread()
        myId = ob.myId
        myName = ob.myName
        myPath = ob.myPath
        myCityId = ob.myCityId
        myCityDigest = ob.myCityDigest
        myTimeZone = ob.myTimeZone
        this.myIcao = ob.myIcao
        myYrnoPath = ob.myYrnoPath
        myDigest = ob.myDigest
        myFeatureCode = ob.myFeatureCode
        myCurrentProviderId = ob.myCurrentProviderId
        myForecastProviderId = ob.myForecastProviderId
        myLandscapeId = ob.myLandscapeId
        myLandscapeItems = if (ob.myLandscapeItems == null) null else ob.myLandscapeItems!!.clone()
        myStationInfo = if (ob.myStationInfo == null) null else ob.myStationInfo!!.copy()
        myEarthPosition = ob.myEarthPosition.copy()
        mySeasonMap = if (ob.mySeasonMap == null) null else ob.mySeasonMap!!.copy()
    }

    // Marks the current provider, station and digest state as taken into account by clearing the
    // invalid flag.
    fun apply() {
        assertThread()
        myIsInvalid = false
    }

    // Passing the same object, or another station with the same id, changes nothing and keeps the
    // old object. Switching to or from null always counts as a change and raises the invalid flag.
    fun setStationInfo(stationInfo: StationInfo?) {
        assertThread()

        if (myStationInfo === stationInfo) return
        if (stationInfo != null &&
            myStationInfo != null && myStationInfo!!.id == stationInfo.id
        ) {
            return
        }

        myStationInfo = stationInfo

        myIsInvalid = true
    }

    fun getStationInfo(): StationInfo? {
        assertThread()
        return myStationInfo
    }

    // The "l" entry may hold one object or an array; a single object is wrapped into a one-element
    // array. One malformed entry discards the whole list and returns null.
    private fun readJsonLandscapes(`object`: JSONObject?): Array<LandscapeItem>? {
        assertThread()
        val value = JsonUtil.getValue(`object`, "l") ?: return null

        val array: JSONArray
        if (value is JSONArray) {
            array = value
        } else {
            val singleObject = value as JSONObject
            array = JSONArray()
            array.put(singleObject)
        }
        val result: MutableCollection<LandscapeItem> = ArrayList()
        var i = 0
        val n = array.length()
        while (i < n) {
            try {
                val mobject = array.getJSONObject(i)
                val item = LandscapeItem()
                item.shortId = JsonUtil.getString(mobject, "id")
                item.name = JsonUtil.getString(mobject, "name")
                item.geonameId = LocationUtil.normalizeId(JsonUtil.getString(mobject, "geoname_id"))
                item.version = JsonUtil.getIntOr(mobject, "v", 1)
                val views = JsonUtil.getArray(mobject, "views")
                if (views != null) {
                    // The lambda's i shadows the loop counter, so each view string is taken from
                    // its own index.
                    item.views = Array(views.length()) { i -> views.getString(i) }
                }
                result.add(item)
            } catch (e: JSONException) {
                Logger.logException(e)
                return null
            }
            i++
        }
        return result.toTypedArray()
    }

    // Written under "landscapes" then "l", the same nesting readServerNode reads back. An item
    // that fails to serialize is logged and left out while the rest are still written.
    private fun writeJsonLandscapes(`object`: JSONObject) {
        assertThread()
        if (myLandscapeItems == null) return
        val landscapesParent = JsonUtil.getObject(`object`, "landscapes", true)
        val landscapes = JsonUtil.getOrCreateArray(landscapesParent, "l", true)
        for (item in myLandscapeItems!!) {
            try {
                val mobject = JSONObject()
                JsonUtil.putString(mobject, "id", item.shortId)
                JsonUtil.putString(mobject, "name", item.name)
                JsonUtil.putString(mobject, "geoname_id", item.geonameId)
                JsonUtil.putInt(mobject, "v", item.version)
                if (item.views != null) {
                    val views = JSONArray()
                    for (view in item.views!!) {
                        views.put(view)
                    }
                    JsonUtil.putArray(mobject, "views", views)
                }
                landscapes.put(mobject)
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
    }

    // Replaces the digest with an empty string and marks the info invalid.
    fun discardDigest() {
        assertThread()

        this.myDigest = ""
        this.myIsInvalid = true
    }

    // Provider ids and station are read even when readServerNode returns false for missing
    // coordinates; a missing name or path throws before they are reached.
    fun readJson(`object`: JSONObject): Boolean {
        assertThread()

        val result = readServerNode(`object`)

        myCurrentProviderId = JsonUtil.getString(`object`, "currentProviderId")
        myForecastProviderId = JsonUtil.getString(`object`, "forecastProviderId")

        myStationInfo = StationInfo.fromJson(JsonUtil.getObjectOrNull(`object`, "station"))

        return result
    }

    // Fields set before the coordinate check stay changed even when false is returned, and the
    // fields after it keep their previous values. A missing name or path throws
    // IllegalStateException.
    fun readServerNode(`object`: JSONObject): Boolean {
        assertThread()
        myId = LocationUtil.normalizeId(JsonUtil.getString(`object`, "id"))
        myName = JsonUtil.getString(`object`, "name") ?: throw IllegalStateException("name is null")
        myPath = JsonUtil.getString(`object`, "path") ?: throw IllegalStateException("path is null")
        myCityId = JsonUtil.getString(`object`, "city")
        // Both ids are normalized before comparing, so forms that differ only in ways normalizeId
        // removes still count as a match.
        if (LocationUtil.normalizeId(myId) == LocationUtil.normalizeId(myCityId)) {
            CrashReporter.report("cityId", myCityId)
            CrashReporter.report(IllegalStateException("cityId matches regionId"))
            myCityId = null
        }
        myCityDigest = JsonUtil.getString(`object`, "e_city_digest")
        val latitude = JsonUtil.getFloat(`object`, "latitude")
        val longitude = JsonUtil.getFloat(`object`, "longitude")
        // Without usable coordinates the earth position is not set, so on a fresh object
        // earthPosition stays uninitialized.
        if (java.lang.Float.isNaN(latitude) || java.lang.Float.isNaN(longitude)) {
            return false
        }
        myEarthPosition = GeoPosition(latitude.toDouble(), longitude.toDouble())
        val timeZoneString = JsonUtil.getString(`object`, "e_time_zone")
        val timeZone = TimeZoneConverter.fromString(timeZoneString)
        // An unparsable time zone leaves the earlier value in place, which is 0 on a fresh object.
        if (!java.lang.Float.isNaN(timeZone)) {
            myTimeZone = timeZone
        }
        var seasonMapString = JsonUtil.getString(`object`, "season_map")
        if (seasonMapString == null) {
            // Must follow setting myEarthPosition, because the default map is chosen from the sign
            // of the latitude.
            seasonMapString = getDefaultSeasonMapText()
        }
        mySeasonMap = SeasonMap(seasonMapString)
        myIcao = JsonUtil.getString(`object`, "icao_id")
        if (myIcao == null) {
            // "icao_id" takes precedence; "icao" is read only as a fallback.
            myIcao = JsonUtil.getString(`object`, "icao")
        }
        myYrnoPath = JsonUtil.getString(`object`, "yrno_path")
        myDigest = JsonUtil.getString(`object`, "e_digest")
        myFeatureCode = JsonUtil.getString(`object`, "feature_code")
        myLandscapeItems = readJsonLandscapes(JsonUtil.getObjectOrNull(`object`, "landscapes"))
        if (myLandscapeItems != null) {
            for (item in myLandscapeItems!!) {
                // The first landscape whose geoname id equals this location's id is used. If none
                // matches, myLandscapeId keeps whatever it held before.
                if (myId == item.geonameId) {
                    myLandscapeId = item.shortId
                    break
                }
            }
        }
        return true
    }

    // Coordinates are stored as strings and ICAO only under "icao_id". The yrno path is not
    // written, so a readJson round trip leaves it null.
    fun writeJson(node: JSONObject) {
        assertThread()

        JsonUtil.putString(node, "id", myId)
        JsonUtil.putString(node, "name", myName)
        JsonUtil.putString(node, "path", myPath)
        JsonUtil.putString(node, "city", myCityId)
        JsonUtil.putString(node, "e_city_digest", myCityDigest)
        JsonUtil.putString(node, "latitude", myEarthPosition.latitude.toString())
        JsonUtil.putString(node, "longitude", myEarthPosition.longitude.toString())
        val timeZone = this.timeZone
        val timeZoneString = TimeZoneConverter.toString(timeZone)
        JsonUtil.putString(node, "e_time_zone", timeZoneString)
        if (mySeasonMap == null) {
            Logger.logSevere("mySeasonMap is null")
        }
        JsonUtil.putString(node, "season_map", mySeasonMap.toString())
        JsonUtil.putString(node, "icao_id", myIcao)
        JsonUtil.putString(node, "e_digest", myDigest)
        JsonUtil.putString(node, "feature_code", myFeatureCode)
        JsonUtil.putString(node, "currentProviderId", myCurrentProviderId)
        JsonUtil.putString(node, "forecastProviderId", myForecastProviderId)
        if (myStationInfo != null) {
            val stationNode = JsonUtil.getOrCreateObject(node, "station")
            myStationInfo!!.writeJson(stationNode)
        }
        writeJsonLandscapes(node)
    }

    // Not thread-checked itself; it only sets which controller later checks use.
    fun setThreadController(threadController: ThreadController) {
        myThreadController = threadController
    }

    // Two items are equal only when both have the same non-null shortId; items with null shortIds
    // equal only themselves. hashCode returns 0 for a null shortId.
    class LandscapeItem {
        @JvmField
        var shortId: String? = null

        var geonameId: String? = null

        @JvmField
        var name: String? = null

        @JvmField
        var version = 1

        @JvmField
        var views: Array<String>? = null

        override fun equals(other: Any?): Boolean {
            if (other == null) {
                return false
            }
            if (this === other) {
                return true
            }
            val item = other as LandscapeItem
            return shortId != null && item.shortId != null && shortId == item.shortId

        }

        override fun hashCode(): Int {
            return if (shortId == null) 0 else shortId.hashCode()
        }
    }

    // Permanent for this instance; nothing here clears the flag, though copy() starts unsealed.
    fun seal() {
        myIsSealed = true
    }

    companion object {
        const val FEATURE_CODE_PPLX = "PPLX"
        const val FEATURE_CODE_ADM = "ADM"
        /**
         * Only AIRP is used in this class, by findLandscapeId.
         */
        const val FEATURE_CODE_AIRP = "AIRP"
    }
}
