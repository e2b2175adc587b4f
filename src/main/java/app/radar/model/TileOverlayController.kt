/*
 * Shows radar imagery on a map as one tile overlay per timeline frame, loads the tiles for those
 * frames, plays them as an animation, and fetches high-resolution tiles once the map has been idle
 * for a while. The layer's capabilities come first. showOverlays loads them if needed, and
 * applyCapabilities then picks the current frame, adds a hidden overlay for each timeline frame
 * and starts the first tile requests. Tile callbacks flow through markTileLoading and
 * dispatchTileData, which update tileStateTracker and the pending tiles of each overlay wrapper,
 * and then either chain the next frame's request or end the loading round. Every overlay lookup
 * goes through overlaysByKey, and most of them throw when a frame has no overlay, so a frame's
 * overlay must exist before its tiles are requested or shown. Playback and idle work run as
 * coroutines on the main dispatcher, and dispose cancels them before it tears down the tile
 * source, the signals and the map.
 */
package app.radar.model

import app.logging.Logger
import app.radar.model.render.RenderCache
import app.radar.model.tiles.TileData
import app.radar.model.tiles.TileListener
import app.radar.model.tiles.TileManager
import app.radar.model.tiles.TileSource
import app.radar.model.util.ZoomUtils
import app.tiles.tasks.RequestQueue
import app.tiles.tasks.TileTaskFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import rs.weather.radar.foreca.model.CapabilitiesData
import support.core.AnalyticsTracker
import support.core.CrashReporter
import support.core.DebugFlags
import support.core.Environment2
import app.event.Event
import app.event.Listener
import app.event.Signal
import s.a.i0.time.DateUtils
import s.a.i0.time.IdleTimer
import map.model.CameraPosition2
import map.model.GoogleMapApi
import map.model.LatLng2
import map.model.LatLngBounds2
import map.model.VisibleRegion2
import map.model.tile.TileOverlay2
import map.model.tile.TileOverlayOptions2

/**
 * Owns the overlays, tile states, playback job and idle timer for one map. The region and variant
 * passed in pick the radar layer and the analytics source.
 */
class TileOverlayController(
    private val map: GoogleMapApi,
    private val locationCategory: Region,
    private val variant: Int,
    private val requestFactory: TileTaskFactory
) {
    /**
     * Shared singleton: it is reset in init and disposed in dispose, so two live controllers would
     * affect each other's cache.
     */
    private val tileManager = TileManager.getInstance()
    private val requestQueue = RequestQueue()
    /**
     * Tile requests go through requestQueue, and the factory that builds them also builds the
     * capabilities task.
     */
    private val tileSource: TileSource = TileSource(requestQueue, requestFactory)
    /**
     * One wrapper per timeline frame, keyed by OverlayKeys.buildKey, which is the frame's
     * toString.
     */
    private val overlaysByKey = HashMap<String, TileOverlayWrapper>()
    /**
     * Keyed by TileManager.keyFor; invalidateErrorTiles reads it to find tiles whose state is
     * ERROR.
     */
    private val loadedTileData = HashMap<String, TileData>()
    private val tileStateTracker = TileStateRegistry()
    /**
     * Kept sorted by timestamp in addOverlay; the position of a frame in this list is the index
     * sent through frameChanged.
     */
    private val timeMoments = ArrayList<TimelineFrame>()
    private val keys = OverlayKeys()

    /**
     * Whole-number zoom from ZoomUtils. zoomIn, zoomOut and onCameraChange update it, and
     * visibleTiles uses it for every tile it lists.
     */
    private var currentZoom = ZoomUtils.zoomLevel(map.cameraPosition.zoom)
    /**
     * Restored as the current frame by removeOverlayData.
     */
    private var defaultMoment: TimelineFrame? = null
    private var currentMoment: TimelineFrame? = null
    /**
     * While true, dispatchTileData does not chain another frame request or end the loading round.
     */
    private var isRequestingTiles = false
    /**
     * Ensures overlayReset fires once per loading round; dispatchTileData clears it when the round
     * finishes.
     */
    private var isLoadStarted = false
    /**
     * Set between onStartTrackingTouch and onStopTrackingTouch; onIdle ignores ticks while it is
     * set.
     */
    private var isTracking = false
    var isPlaying = false
        private set
    private var isDisposed = false
    /**
     * The pending delayed frame switch. startPlaybackSwitch requires it to be null, and
     * cancelPlaybackJob requires it to be set.
     */
    private var playbackJob: Job? = null
    private var idleTimer: IdleTimer? = null
    /**
     * Wall-clock milliseconds of the last user or tile activity; onIdle ignores ticks within 2000
     * ms of it.
     */
    private var lastActionTime = 0L

    /**
     * Tile source and capabilities callbacks are posted to this main-dispatcher scope. dispose
     * cancels it so that no posted work runs afterwards.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val frameSwitchTask = FrameSwitchTask()
    /**
     * Created only when DebugFlags.analyticsEnabled, together with tileOverlay in
     * initHighResOverlay.
     */
    private var highResCache: RenderCache? = null
    private var tileOverlay: TileOverlay2? = null

    // events
    val capabilitiesFailed = Signal<Unit>()
    val tileRefresh = Signal<Unit>()
    val overlayReset = Signal<Unit>()
    val loadingFinished = Signal<Unit>()
    val frameChanged = Signal<Int>()
    val playStart = Signal<Unit>()
    val playStop = Signal<Unit>()

    /**
     * Seeds timeMoments with a single frame at the tile manager's current time, so currentMoment
     * is not null before capabilities arrive. applyCapabilities clears that frame through
     * removeOverlays and replaces it with the layer's current time.
     */
    init {
        tileManager.reset()
        requestQueue.setEnabled(true)
        // This default listener posts each callback to scope instead of running it inline.
        tileSource.setListener(object : TileListener {
            override fun onTileLoading(params: RadarTileParams) {
                scope.launch {
                    markTileLoading(params)
                }
            }

            override fun onTileDataUpdated(tileData: TileData) {
                scope.launch {
                    dispatchTileData(tileData)
                }
            }
        })
        map.uiSettings.setRotateGesturesEnabled(false)
        // Tile age limit and reference time go to the shared manager before the seed frame reads
        // currentTime from it.
        tileManager.setMaxAge(600000L)
        tileManager.setCurrentTime(Environment2.currentTimeMillis())
        val moment = TimelineFrame(tileManager.currentTime())
        moment.product = radarProduct()
        timeMoments.add(moment)
        setCurrentMoment(moment)
        defaultMoment = moment
        Logger.debug(TAG, "init: locationCat=" + locationCategory)
    }

    /**
     * The job is cancelled only while playing, because cancelPlaybackJob throws without a job.
     * When not playing, the call only resets the two flags.
     */
    private fun stopPlayback() {
        if (isPlaying) {
            Logger.log(TAG, "stop")
            playStop.dispatch(Unit)
            cancelPlaybackJob()
        }
        isRequestingTiles = false
        isPlaying = false
    }

    /**
     * Removes every tile whose tracked state is ERROR from tileSource so it can be fetched again,
     * then resets the overlay of the touched tile's frame. overlayReset is posted to scope, so
     * listeners receive it after this method returns.
     */
    private fun invalidateErrorTiles(tileParams: StatefulTileParams) {
        Logger.log(TAG, "invalidateErrorTiles: tileParams=$tileParams")
        scope.launch { overlayReset.dispatch(Unit) }
        for (key in loadedTileData.keys) {
            requireNotNull(loadedTileData[key]) { "Required value was null." }.let {
                val tile = it.params
                when (tileStateTracker.getState(tile)) {
                    TileState.ERROR -> tileSource.remove(tile)
                    else -> {}
                }
            }
        }
        resetTileOverlay(tileParams.timeMoment)
    }

    /**
     * Requests every visible tile of one frame, skipping tiles that are already loaded or in
     * error. Each requested tile is marked LOADING before any request is sent, so
     * hasLoadingOverlays already sees the frame as loading when the first callback arrives.
     */
    private fun requestTimeMomentTiles(timeMoment: TimelineFrame) {
        Logger.log(TAG, "requestTimeMomentTiles: $timeMoment")
        val tiles = visibleTiles()
        Logger.debug(TAG, "requestTimeMomentTiles: visibleTiles=" + tiles.size)
        isRequestingTiles = true
        Logger.debug(TAG, "requestTimeMomentTiles: requesting tile load $timeMoment")
        // Used only as a check: it throws if the frame has no overlay.
        overlaysByKey[keys.buildKey(timeMoment)]
            ?: throw IllegalStateException("Required value was null.")

        val tileParamList = ArrayList<RadarTileParams>(tiles.size)
        for (tile in tiles) {
            val param = RadarTileParams(tile, timeMoment, timeMoment.product)

            if (tileStateTracker.getState(param).isLoaded() || tileStateTracker.getState(param)
                    .isError()
            ) {
                Logger.log(
                    TAG,
                    "requestTimeMomentTiles: skipping $param"
                )
            } else {
                // Tiles are flagged high-res only when the controller's zoom equals the zoom the
                // tile source holds.
                if (currentZoom == tileSource.currentZoom) {
                    param.isHighRes = true
                }
                tileParamList.add(param)
                markTileLoading(param)
            }
        }

        // Unlike the listener set in init, this one runs callbacks inline, and the isDisposed
        // checks drop callbacks that arrive after dispose.
        val listener = object : TileListener {
            override fun onTileLoading(params: RadarTileParams) {
                if (isDisposed) return
                markTileLoading(params)
            }

            override fun onTileDataUpdated(tileData: TileData) {
                if (isDisposed) return
                dispatchTileData(tileData)
            }
        }

        // isRequestingTiles is cleared just before the last request is sent, so a callback for
        // that last tile can already trigger the next chained request in dispatchTileData. With an
        // empty list the flag is cleared right away.
        if (tileParamList.isEmpty()) {
            isRequestingTiles = false
        }
        for (i in 0 until tileParamList.size) {
            if (i == tileParamList.size - 1) {
                isRequestingTiles = false
            }
            tileSource.request(tileParamList[i], listener)
        }
    }

    private fun setCurrentMoment(moment: TimelineFrame?) {
        currentMoment = moment
    }

    /**
     * The first time all visible tiles of the frame are available, the wrapper's isDirty flag is
     * set, and isOverlayReady and findPlayableMoment later read that flag. A frame with no overlay
     * is ignored.
     */
    private fun showMomentOverlay(moment: TimelineFrame) {
        Logger.log(TAG, "showOverlay: moment=$moment")
        overlaysByKey[keys.buildKey(moment)]?.let { wrapper ->
            if (!wrapper.isDirty && isMomentAvailable(moment)) {
                wrapper.isDirty = true
            }
            wrapper.show()
        }
    }

    /**
     * Entry point for drawing. It reuses capabilities already held by tileSource, otherwise it
     * loads them asynchronously.
     */
    fun showOverlays() {
        Logger.log(TAG, "showOverlays")
        if (tileSource.capabilities() == null) {
            loadCapabilities()
        } else {
            applyCapabilities(tileSource.capabilities())
        }
    }

    fun toggleOverlayVisibility() {
        tileOverlay?.let { it.isVisible = !it.isVisible }
    }

    /**
     * Clamps to the map's maximum: at zoom 10 with a maximum of 10 it stays at 10. currentZoom is
     * updated before the camera moves.
     */
    fun zoomIn() {
        currentZoom = (currentZoom + 1).coerceAtMost(map.maxZoomLevel.toInt())
        Logger.log(TAG, "zoomIn: zoom to $currentZoom")
        map.moveCamera(map.cameraPosition.target, currentZoom)
    }

    fun zoomOut() {
        currentZoom = (currentZoom - 1).coerceAtLeast(map.minZoomLevel.toInt())
        Logger.log(TAG, "zoomOut: zoom to %d", currentZoom)
        map.moveCamera(map.cameraPosition.target, currentZoom)
    }

    /**
     * Throws if the frame has no overlay. A frame is ready when its flag is set and all visible
     * tiles are available right now.
     */
    private fun isOverlayReady(moment: TimelineFrame): Boolean {
        val wrapper = overlaysByKey[keys.buildKey(moment)]
            ?: throw IllegalStateException("Required value was null.")
        return wrapper.isDirty && isMomentAvailable(moment)
    }

    /**
     * Stops at the first unavailable tile. With no visible tiles it returns true.
     */
    private fun isMomentAvailable(
        timeMoment: TimelineFrame
    ): Boolean {
        val tiles = visibleTiles()
        var loaded = true

        for (i in tiles.indices) {
            val params = RadarTileParams(tiles[i], timeMoment, timeMoment.product)

            if (!tileSource.isAvailable(params)) {
                loaded = false
                break
            }
        }
        return loaded
    }

    /**
     * Every frame gets its own provider and an overlay drawn at alpha 0.4. Re-sorting after each
     * add can shift the index of frames added earlier. This method always returns true.
     */
    private fun addOverlay(moment: TimelineFrame, visible: Boolean): Boolean {
        Logger.log(
            TAG,
            "addOverlay: time=" + moment.label + ", visible=" + visible + ", myZoom=" + currentZoom
        )

        val tileProvider = RadarTileProvider(tileSource, moment, moment.product)
        if (DebugFlags.analyticsEnabled) {
            tileProvider.setErrorListener(ErrorLogHandler())
        }

        timeMoments.add(moment)
        if (timeMoments.size > 1) {
            timeMoments.sortWith(TimeMomentComparator())
        }
        val overlayOptions = TileOverlayOptions2(
            tileProvider,
            0.4f,
            visible
        )
        val overlay = map.addTileOverlay(overlayOptions)
        val wrapper = TileOverlayWrapper(overlay)
        // The flag starts as true only when all visible tiles of the frame are already available.
        wrapper.isDirty = isMomentAvailable(moment)
        overlaysByKey[keys.buildKey(moment)] = wrapper
        return true
    }

    /**
     * A zoom change stops playback. A pan at the same zoom during playback clears every overlay
     * flag, so frames have to pass the availability check again. Both cases refresh lastActionTime
     * and make sure the idle timer runs.
     */
    private fun onCameraChange(cameraPosition: CameraPosition2) {
        val zoom = ZoomUtils.zoomLevel(cameraPosition.zoom)
        val zoomChanged = zoom != currentZoom
        if (zoomChanged) {
            Logger.log(
                TAG,
                "onCameraChange: currentZoom=%d, newZoom=%d (original=%f), zoomChanged=%b",
                currentZoom,
                zoom,
                cameraPosition.zoom,
                zoomChanged
            )
            currentZoom = zoom
            stopPlayback()
            // The current frame must still be in timeMoments; otherwise frame indices can no
            // longer be computed.
            if (timeMoments.indexOf(currentMoment) == -1) {
                throw java.lang.IllegalStateException(
                    "Current moment index -1, current=" + currentMoment + ", momentCount=" + timeMoments.size
                )
            }
        } else if (isPlaying) {
            resetOverlayStates()
        }
        lastActionTime = Environment2.currentTimeMillis()
        ensureIdleTimer()
    }

    /**
     * Picks the current frame's visible tiles whose state is LOADED_LOW_RES or DEFAULT and flags
     * them high-res. hasLoadingTiles is only logged.
     */
    private fun collectHighResTileParams(): List<RadarTileParams> {
        val tiles = visibleTiles()
        val result = ArrayList<RadarTileParams>()
        val moment = currentMoment
            ?: throw IllegalStateException("Required value was null.")
        var hasLoadingTiles = false

        for (i in tiles.indices) {
            val tile = tiles[i]
            val tileParams = RadarTileParams(tile, moment, moment.product)
            if (tileStateTracker.getState(tileParams) == TileState.LOADED_LOW_RES || tileStateTracker.getState(tileParams) == TileState.DEFAULT) {
                tileParams.isHighRes = true
                result.add(tileParams)
            }
            if (tileStateTracker.getState(tileParams) == TileState.LOADING) {
                hasLoadingTiles = true
            }
        }
        if (result.isEmpty() && result.isEmpty()) {
            Logger.debug(
                TAG,
                "collectHighResTileParamsForLoading: nothing to load. hasLoadingTiles=$hasLoadingTiles"
            )
        }
        return result
    }

    fun feedBytes(bytes: ByteArray) {
        tileSource.feedBytes(bytes)
    }

    fun restoreBytes(bytes: ByteArray) {
        tileSource.restoreBytes(bytes)
    }

    /**
     * In the United States, variant 0 selects NWS_RADAR; every other case selects FORECA.
     */
    fun radarSource(): RadarSource {
        return when (locationCategory) {
            Region.UNITED_STATES -> if (variant == 0) RadarSource.NWS_RADAR else RadarSource.FORECA
            else -> RadarSource.FORECA
        }
    }

    /**
     * The event name is the source key, and the action travels as a parameter.
     */
    private fun trackEvent(action: String) {
        val source = radarSource()
        AnalyticsTracker.companion
            .logEvent(source.key, mapOf("action" to action))
    }

    /**
     * Checks against the layer's extent, bounds included: with an extent of 3 to 8, zoom 8 passes
     * and zoom 9 fails. It throws if capabilities or layer data are missing.
     */
    private fun isHighResAvailable(timeMoment: TimelineFrame): Boolean {
        val caps = tileSource.capabilities()
            ?: throw IllegalStateException("Required value was null.")
        val imageData = caps.getImageData(timeMoment.product.layerId)
            ?: throw IllegalStateException("Required value was null.")
        val extent = imageData.extent
            ?: throw IllegalStateException("Required value was null.")
        return currentZoom <= extent.maxZoom && currentZoom >= extent.minZoom
    }

    /**
     * The mapping by region must match radarSource: variant 0 in the United States selects the NWS
     * layer, and any other variant selects the North America layer.
     */
    private fun radarProduct(): RadarLayer {
        return when (locationCategory) {
            Region.JAPAN -> RadarLayer.FORECA_JAPAN_RADAR
            Region.EU -> RadarLayer.FORECA_EU_RADAR
            Region.AUSTRALIA -> RadarLayer.FORECA_AUSTRALIA_RADAR
            Region.UNITED_STATES -> if (variant == 0) RadarLayer.NWS_RADAR else RadarLayer.FORECA_NA_RADAR
            else -> RadarLayer.FORECA_PRECIP_FORECAST_15MIN
        }
    }

    /**
     * The negation of isOverlayReady, with the same throw when the overlay is missing.
     */
    private fun notReady(moment: TimelineFrame): Boolean {
        val wrapper = overlaysByKey[keys.buildKey(moment)]
            ?: throw IllegalStateException("Required value was null.")
        return !(wrapper.isDirty && isMomentAvailable(moment))
    }

    /**
     * Lists every tile between the corners of the visible range at the current zoom.
     */
    private fun visibleTiles(): List<TileCoordinates> {
        // Both corners are inclusive: a top-left of (2,3) and a bottom-right of (3,4) give four
        // tiles, listed column by column.
        val tileRange = ZoomUtils.tileRange(visibleRegion().bounds, currentZoom)
        val topLeft = tileRange.first()
        val bottomRight = tileRange.second()
        val tiles = ArrayList<TileCoordinates>()

        for (i in topLeft.x..bottomRight.x) {
            for (j in topLeft.y..bottomRight.y) {
                tiles.add(
                    TileCoordinates(i, j, currentZoom)
                )
            }
        }
        return tiles
    }

    private fun visibleRegion(): VisibleRegion2 {
        return map.visibleRegion
    }

    /**
     * Hides the current frame's overlay before the maps are cleared, while its key can still be
     * found, then restores defaultMoment as the current frame.
     */
    private fun removeOverlayData() {
        Logger.debug(TAG, "removeOverlayData")
        hideOverlay(currentMoment)
        setCurrentMoment(defaultMoment)
        overlaysByKey.clear()
        timeMoments.clear()
    }

    /**
     * The first call of a loading round dispatches overlayReset. The tile is added to the
     * wrapper's pending set, so the wrapper's hasTiles stays true until dispatchTileData removes
     * the tile.
     */
    private fun markTileLoading(tileParams: RadarTileParams) {
        if (!isLoadStarted) {
            overlayReset.dispatch(Unit)
            isLoadStarted = true
        }
        val wrapper = overlaysByKey[keys.buildKey(tileParams.timeMoment)]
            ?: throw IllegalStateException("Overlay null for $tileParams")
        tileStateTracker.setState(tileParams, TileState.LOADING)
        wrapper.addTile(tileParams)
    }

    /**
     * Records the tile's new state and removes it from its frame's pending set. A result for
     * another zoom only reports the end of loading once nothing is pending. Otherwise the shown
     * overlay is reset so it redraws, and once nothing is pending or being requested, playback
     * chains the next unready frame, or else the loading round ends.
     */
    private fun dispatchTileData(tileData: TileData) {
        if (isDisposed) return

        tileStateTracker.setState(tileData.params, TileState.Companion.fromTileData(tileData))
        lastActionTime = Environment2.currentTimeMillis()
        loadedTileData[TileManager.keyFor(tileData.params)] = tileData

        val timeMoment = tileData.params.timeMoment
        val wrapper = overlaysByKey[keys.buildKey(timeMoment)]
            ?: throw IllegalStateException("Required value was null.")
        wrapper.removeTile(tileData.params)
        val hasLoadingTiles = hasLoadingOverlays()
        if (tileData.params.zoom != currentZoom) {
            if (!hasLoadingTiles)
                loadingFinished.dispatch(Unit)
            return
        }

        // The isShown check on the wrapper keeps overlays of hidden frames from being reset on
        // every tile.
        if (wrapper.isDirty && wrapper.isShown) {
            resetTileOverlay(timeMoment)
        }

        if (!hasLoadingTiles && !isRequestingTiles) {
            // Outside playback no further frame is chained, so the round ends here.
            val moment = if (isPlaying) findPlayableMoment() else null
            if (moment != null) {
                scope.launch {
                    requestTimeMomentTiles(moment)
                }
            } else {
                Logger.log(TAG, "doOnTileDataLoaded: loading finished")
                loadingFinished.dispatch(Unit)
                // The next markTileLoading starts a new round and dispatches overlayReset again.
                isLoadStarted = false
                ensureIdleTimer()
            }
        }
    }

    /**
     * The completion handler is posted to scope. A missing result is passed on as null, and
     * applyCapabilities reports that through capabilitiesFailed.
     */
    private fun loadCapabilities() {
        overlayReset.dispatch(Unit)
        val task = requestFactory.createCapabilitiesTask()
        task.signal.addOnce(object : Listener<Boolean> {
            override fun onEvent(loaded: Boolean?) {
                scope.launch {
                    val caps = task.result as CapabilitiesData?
                    tileSource.setCapabilities(caps)
                    applyCapabilities(tileSource.capabilities())
                }
            }
        })
        requestQueue.submitSimpleRequest(task)
    }

    /**
     * The overlays and timeMoments are removed first because setupOverlays refills them through
     * addOverlay; a failure at either step dispatches capabilitiesFailed.
     */
    private fun applyCapabilities(caps: CapabilitiesData?) {
        removeOverlays()
        if (!applyImageTimes(caps)) {
            capabilitiesFailed.dispatch(Unit)
            return
        }
        if (setupOverlays(caps)) {
            refreshTiles()
        }
    }

    /**
     * times.current is an index into times.available. With five available times, an index of 2
     * parses the third entry, and an index of 5 fails. On success the parsed frame becomes both
     * the default frame and the current frame.
     */
    private fun applyImageTimes(caps: CapabilitiesData?): Boolean {
        if (caps == null) {
            Logger.errorLogger.log(TAG, "onCapabilitiesLoaded: caps null")
            return false
        }
        val product = radarProduct()
        val imageData = caps.getImageData(product.layerId)
        val times = imageData?.times
        if (imageData != null && times != null) {
            val current = times.current
            if (current == null) {
                Logger.errorLogger.log(
                    TAG,
                    "onCapabilitiesLoaded: current time null"
                )
                return false
            }
            val currentPos = current

            val times0 = times.available
                ?: return false

            if (currentPos <= times0.size - 1) {
                val date = DateUtils.parse(times0[currentPos])
                val moment = TimelineFrame(date)
                moment.product = product
                moment.isNow = true
                defaultMoment = moment
                setCurrentMoment(moment)
                return true
            }
            Logger.errorLogger.log(
                TAG,
                "onCapabilitiesLoaded: imageData date null for future positions"
            )
            return false
        }
        Logger.errorLogger.log(
            TAG,
            "onCapabilitiesLoaded: no image data for layer " + product.layerId
        )
        // Only this failure path dispatches capabilitiesFailed here; the null cases leave that to
        // the caller.
        capabilitiesFailed.dispatch(Unit)
        return false
    }

    /**
     * Clearing the flags makes isOverlayReady false for every frame until showMomentOverlay sets
     * the flag again.
     */
    private fun resetOverlayStates() {
        for (overlay in overlaysByKey.values) {
            overlay.isDirty = false
        }
    }

    /**
     * Checks that the layer data are complete, applies the layer's zoom range, and adds one hidden
     * overlay for each timeline frame. It then shows the current frame, installs the camera
     * listener and adds the debug overlay. An empty timeline leaves ok false, so it fails like a
     * failed add.
     */
    private fun setupOverlays(caps: CapabilitiesData?): Boolean {
        if (caps == null) {
            Logger.errorLogger.log(TAG, "onCapabilitiesLoaded: caps null")
            capabilitiesFailed.dispatch(Unit)
            return false
        }
        val product = radarProduct()
        val imageData = caps.getImageData(product.layerId)
        val extent = imageData?.extent
        val times = imageData?.times
        val moments = times?.available
        if (imageData == null || extent == null || times == null || moments == null) {
            Logger.errorLogger.log(TAG, "onCapabilitiesLoaded: no image data")
            capabilitiesFailed.dispatch(Unit)
            return false
        }
        if (times.current == null) {
            Logger.errorLogger.log(
                TAG,
                "onCapabilitiesLoaded: current time null"
            )
            capabilitiesFailed.dispatch(Unit)
            return false
        }
        val maxZoom = extent.maxZoom
        val minZoom = extent.minZoom
        Logger.log(
            TAG,
            "onCapabilitiesLoaded: setting maxZoom=$maxZoom, minZoom=$minZoom"
        )
        // The layer's zoom range limits how far the map can zoom in and out.
        map.setMaxZoomPreference(maxZoom)
        map.setMinZoomPreference(minZoom)

        // A null timeline counts as empty.
        val timestamps = TimelineBuilder.INSTANCE.getTimeline(product, caps) ?: ArrayList()
        var ok = false
        for (timeMoment in timestamps) {
            ok = addOverlay(timeMoment, false)
            if (!ok) break
        }
        if (!ok) {
            capabilitiesFailed.dispatch(Unit)
            return false
        }
        Logger.log(
            TAG,
            "onCapabilitiesLoaded: timeMoments=" + timeMoments.size + ", time=" + moments.size + ", current=" + times.current
        )

        // The current frame comes from applyImageTimes; showMomentOverlay finds it only if its key
        // equals the key of one of the timeline frames.
        val momentToShown = currentMoment
            ?: throw IllegalStateException("Required value was null.")
        showMomentOverlay(momentToShown)
        map.setOnCameraChangeListener(object : Listener<CameraPosition2> {
            override fun onEvent(position: CameraPosition2?) {
                if (position == null) throw IllegalStateException("Required value was null.")
                onCameraChange(position)
            }
        })

        initHighResOverlay()
        return timestamps.isNotEmpty()
    }

    /**
     * Runs on idle ticks and after a touch ends. While the current overlay still has pending tiles
     * it returns and the timer keeps ticking. Otherwise it stops the timer and requests high-res
     * tiles when the zoom lies within the layer's extent.
     */
    private fun performWhenIdle() {
        Logger.debug(TAG, "performWhenIdle")
        val overlayWrapper = getCurrentOverlay()
        if (overlayWrapper == null) {
            CrashReporter.report(java.lang.IllegalStateException("Current overlay null"))
            return
        }
        if (isCurrentOverlayLoading()) {
            Logger.debug(TAG, "performWhenIdle: tiles loading")
            return
        }
        cancelIdleTimer()
        val currentTimeMoment = currentMoment
            ?: throw IllegalStateException("Required value was null.")
        if (!isHighResAvailable(currentTimeMoment)) {
            Logger.debug(TAG, "performWhenIdle: high res NOT available")
            return
        }
        val list = collectHighResTileParams()
        if (!list.isEmpty()) {
            requestHighResTiles(list)
        }
    }

    /**
     * All params are assumed to belong to the frame of the first entry. It throws if that overlay
     * is already loading or if any tile is in error, and it marks every tile as loading before
     * sending, so an early callback cannot end the round.
     */
    private fun requestHighResTiles(list: List<RadarTileParams>) {
        Logger.log(
            TAG,
            "requestHighResTiles: " + list.size
        )
        val overlayKey = keys.buildKey(list[0].timeMoment)
        val wrapper = overlaysByKey[overlayKey]
            ?: throw IllegalStateException("Required value was null.")
        if (wrapper.hasTiles()) {
            throw IllegalStateException("Overlay is already loading")
        }
        for (tileParams in list) {
            if (tileStateTracker.getState(tileParams).isError()) {
                throw IllegalStateException("Error stated NOT allowed")
            }
            markTileLoading(tileParams)
        }

        val listener = object : TileListener {
            override fun onTileLoading(params: RadarTileParams) {
                if (isDisposed) return
                markTileLoading(params)
            }

            override fun onTileDataUpdated(tileData: TileData) {
                if (isDisposed) return
                dispatchTileData(tileData)
            }
        }

        for (tileParams in list) {
            tileSource.request(tileParams, listener)
        }
    }

    /**
     * A frame without an overlay is only logged.
     */
    private fun hideOverlay(timeMoment: TimelineFrame?) {
        Logger.debug(TAG, "hideOverlay: moment=$timeMoment")
        val wrapper = overlaysByKey[keys.buildKey(timeMoment)]
        if (wrapper == null) {
            Logger.debug(TAG, "hideOverlay: overlay NOT found!")
            return
        }
        wrapper.setVisible(false)
    }

    private fun resetTileOverlay(timeMoment: TimelineFrame?) {
        Logger.log(TAG, "resetTileOverlay: moment=$timeMoment")
        val wrapper = overlaysByKey[keys.buildKey(timeMoment)]
        if (wrapper == null) {
            Logger.debug(TAG, "resetTileOverlay: overlay NOT found!")
        } else {
            wrapper.reset()
        }
    }

    /**
     * Created at most once, hidden and at alpha 0.5; toggleOverlayVisibility flips its visibility.
     */
    private fun initHighResOverlay() {
        if (DebugFlags.analyticsEnabled && highResCache == null) {
            highResCache = RenderCache()
            val options = TileOverlayOptions2(
                highResCache!!,
                0.5f,
                false
            )
            tileOverlay = map.addTileOverlay(options)
        }
    }

    val cacheSize: Int
        get() = tileManager.cacheSize()

    /**
     * Returns the internal list itself, so later changes to it show through.
     */
    val timeMomentList: List<TimelineFrame>
        get() = timeMoments

    private fun getOverlays(): HashMap<String, TileOverlayWrapper> {
        return overlaysByKey
    }

    /**
     * The idle timer starts before the first requests, and tileRefresh fires after they are sent.
     */
    private fun refreshTiles() {
        ensureIdleTimer()
        loadInitialTiles()
        tileRefresh.dispatch(Unit)
    }

    /**
     * Playback stops even when the same frame is chosen again. For a new frame, the old overlay is
     * hidden before the new one is shown.
     */
    fun showOverlayForTimeMoment(timeMoment: TimelineFrame) {
        Logger.log(
            TAG,
            "showOverlayForTimeMoment: moment=$timeMoment, currentMoment=$currentMoment"
        )
        stopPlayback()
        if (timeMoment == currentMoment) {
            return
        }
        hideOverlay(currentMoment)
        setCurrentMoment(timeMoment)
        showMomentOverlay(timeMoment)
        lastActionTime = Environment2.currentTimeMillis()
        ensureIdleTimer()
    }

    fun onTileTouched(touchedTileParams: StatefulTileParams) {
        invalidateErrorTiles(touchedTileParams)
    }

    /**
     * Returns null when the point maps to no tile or when tileSource holds no data for that tile
     * of the current frame.
     */
    fun getTouchedTileParams(point: LatLng2, region: LatLngBounds2): StatefulTileParams? {
        val tile = ZoomUtils.tileAt(point, region, currentZoom) ?: return null
        val moment = currentMoment
            ?: throw IllegalStateException("Required value was null.")
        val params = RadarTileParams(tile, moment, moment.product)
        val tileData = tileSource.getTileData(params)
        return if (tileData != null) StatefulTileParams(params, tileData.state) else null
    }

    fun onStartTrackingTouch() {
        isTracking = true
    }

    /**
     * Tries the high-res pass right away instead of waiting for the next idle tick.
     */
    fun onStopTrackingTouch() {
        isTracking = false
        scope.launch {
            performWhenIdle()
        }
    }

    fun onPauseClick() {
        Logger.log(TAG, "onPauseClick")
        stopPlayback()
        ensureIdleTimer()
        lastActionTime = Environment2.currentTimeMillis()
    }

    /**
     * Throws if already playing. The first unready frame is requested before the first switch is
     * scheduled, and frameChanged reports the current index.
     */
    fun onPlayClick() {
        Logger.log(TAG, "onPlayClick")
        if (isPlaying) {
            throw IllegalStateException("Already playing")
        }
        trackEvent("play")
        isPlaying = true
        cancelIdleTimer()
        playStart.dispatch(Unit)

        val next = findPlayableMoment()
        if (next != null) {
            requestTimeMomentTiles(next)
        }
        setNextFrame(currentMoment)
    }

    /**
     * Schedules the first switch through startPlaybackSwitch and reports the index of the given
     * frame, or -1 if it is not listed.
     */
    private fun setNextFrame(moment: TimelineFrame?) {
        startPlaybackSwitch()
        val ci = timeMoments.indexOf(moment)
        frameChanged.dispatch(ci)
    }

    fun pausePlayback() {
        stopPlayback()
    }

    fun resetCurrentOverlay() {
        resetTileOverlay(currentMoment)
    }

    /**
     * The scope is cancelled first so that posted callbacks never run. The tile source is detached
     * and cleared before the overlays go, and isDisposed is set last; it guards the per-request
     * listeners.
     */
    fun dispose() {
        scope.cancel()
        cancelIdleTimer()
        playStart.clear()
        playStop.clear()
        frameChanged.clear()
        stopPlayback()
        tileSource.setListener(null)
        tileSource.clear()
        removeOverlayData()
        removeOverlays()
        tileManager.addFilter(TileLoadedFilter())
        tileManager.dispose()
        map.dispose()
        capabilitiesFailed.clear()
        tileRefresh.clear()
        overlayReset.clear()
        loadingFinished.clear()
        loadedTileData.clear()
        if (highResCache != null) {
            highResCache!!.clear()
        }
        isDisposed = true
    }

    val requestCount: Int get() = requestQueue.getPendingCount()

    /**
     * Each run hides the current frame, shows the next ready one, reports its index and schedules
     * itself again. Once playback has stopped it returns without rescheduling, which ends the
     * loop.
     */
    private inner class FrameSwitchTask : Runnable {
        override fun run() {
            if (!isPlaying) {
                Logger.debug(TAG, "scheduleTimeMomentSwitch: run: playback stopped")
                return
            }
            var index = timeMoments.indexOf(currentMoment)
            val indexToShow = findNextFrameIndex()

            Logger.debug(
                TAG,
                "scheduleTimeMomentSwitch: switching: currentIndex=%d, indexToShow=%d", index,
                indexToShow
            )

            // switch frames
            hideOverlay(currentMoment)
            index = indexToShow
            setCurrentMoment(timeMoments[index])
            showMomentOverlay(
                currentMoment
                    ?: throw IllegalStateException("Required value was null.")
            )

            frameChanged.dispatch(index)
            schedulePlaybackFrameSwitch()
        }
    }

    /**
     * Ignores ticks within 2000 ms of the last action and ticks during a touch. While any overlay
     * is loading it stops the timer; dispatchTileData starts a new one when the round ends.
     * Otherwise the high-res pass is posted to scope.
     */
    private fun onIdle() {
        if (idleTimer == null) {
            throw IllegalStateException("RsTimer null")
        }
        if (idleTimer == null) {
            return
        }
        val tooFast = Environment2.currentTimeMillis() - lastActionTime < 2000
        if (tooFast) {
            // ignore ticks shortly after the last user action
            return
        }
        if (isTracking) {
            return
        }
        if (hasLoadingOverlays()) {
            cancelIdleTimer()
            return
        }
        scope.launch {
            performWhenIdle()
        }
    }

    /**
     * Throws if a timer already exists, so callers go through ensureIdleTimer.
     */
    private fun startIdleTimer() {
        Logger.debug(TAG, "startIdleTimer")
        if (idleTimer != null) {
            throw IllegalStateException("Check failed.")
        }
        // The tick listener is attached before start, so the first tick is not missed.
        IdleTimer(IDLE_TIME).apply {
            idleTimer = this
            tickSignal.add(idleListener)
            start()
        }
    }

    private fun ensureIdleTimer() {
        if (idleTimer != null) {
            return
        }
        startIdleTimer()
    }

    /**
     * True when any frame's wrapper still has pending tiles.
     */
    private fun hasLoadingOverlays(): Boolean {
        var loadingCount = 0
        for ((_, value) in overlaysByKey) {
            if (value.hasTiles()) {
                loadingCount++
            }
        }
        return loadingCount > 0
    }

    private fun isCurrentOverlayLoading(): Boolean {
        val current = getCurrentOverlay()
        return current?.hasTiles() ?: false
    }

    private fun getCurrentOverlay(): TileOverlayWrapper? {
        val key = keys.buildKey(currentMoment)
        return overlaysByKey[key]
    }

    /**
     * Returns the current frame while that frame is not ready. Otherwise it searches from the
     * current position to the end, then from the start, for the first frame that is not ready.
     * With five frames, the current one at 2 and frames 2 to 4 ready, an unready frame 0 is
     * returned. It returns null when every frame is ready.
     */
    private fun findPlayableMoment(): TimelineFrame? {
        var next: TimelineFrame? = null
        val currentOverlay = overlaysByKey[keys.buildKey(currentMoment)]
            ?: throw IllegalStateException("Current overlay can't be null overlayCount=\$" + getOverlays().size + ", " + currentMoment + ", momentCount=" + timeMoments.size)
        if (currentOverlay.isDirty && isMomentAvailable(
                currentMoment
                    ?: throw IllegalStateException("Required value was null.")
            )
        ) {
            val pos = timeMoments.indexOf(currentMoment)
            // first moment from the current position on that is not ready yet
            if (pos < timeMoments.size - 1) {
                next = timeMoments.subList(pos, timeMoments.size)
                    .firstOrNull { notReady(it) }
            }
            if (next == null && pos > 0) {
                // otherwise search the moments before the current one
                next = timeMoments.subList(0, pos)
                    .firstOrNull { notReady(it) }
            }
        } else {
            next = currentMoment
        }
        return next
    }

    /**
     * Searches forward from the frame after the current one, wrapping to 0, and stops at the
     * current index. With four frames and the current one at 1, it checks 2 and 3, then 0, and
     * returns 1 if none of them is ready.
     */
    private fun findNextFrameIndex(): Int {
        val currentIndex = timeMoments.indexOf(currentMoment)
        var indexToShow = currentIndex + 1
        if (indexToShow > this.timeMoments.size - 1) {
            indexToShow = 0
        }

        // find next frame ready for playback
        var i = indexToShow
        while (i <= timeMoments.size - 1) {
            if (isOverlayReady(timeMoments[i])) {
                indexToShow = i
                return indexToShow
            }
            if (i == currentIndex) {
                indexToShow = currentIndex
                return indexToShow
            }
            i++
        }
        i = 0

        while (i <= timeMoments.size - 1) {
            if (isOverlayReady(timeMoments[i])) {
                indexToShow = i
                return indexToShow
            }
            if (i == currentIndex) {
                indexToShow = currentIndex
                return indexToShow
            }
            i++
        }
        return indexToShow
    }

    /**
     * Requests frames from the current one towards the end and stops at the first frame already
     * flagged or loading. Frames before the current one are not requested here.
     */
    private fun loadInitialTiles() {
        Logger.debug(TAG, "loadInitialTiles")
        val startIndex = timeMoments.indexOf(currentMoment)
        for (i in startIndex..timeMoments.size - 1) {
            val moment = timeMoments[i]
            val overlay = overlaysByKey[keys.buildKey(moment)]
                ?: throw IllegalStateException("Required value was null.")
            if (overlay.isDirty || overlay.hasTiles()) {
                break
            }
            requestTimeMomentTiles(moment)
        }
    }

    /**
     * Removes every overlay from the map before both collections are cleared.
     */
    private fun removeOverlays() {
        Logger.debug(TAG, "removeOverlays")
        for (overlay in overlaysByKey.values) overlay.remove()
        overlaysByKey.clear()
        timeMoments.clear()
    }

    /**
     * Replaces playbackJob on every frame, so cancelPlaybackJob always reaches the latest switch.
     */
    private fun schedulePlaybackFrameSwitch() {
        playbackJob = scope.launch {
            delay(FRAME_SWITCH_INTERVAL)
            frameSwitchTask.run()
        }
    }

    /**
     * Only the first switch of a playback goes through here; later switches reschedule through
     * FrameSwitchTask.
     */
    private fun startPlaybackSwitch() {
        if (playbackJob != null) {
            throw IllegalStateException("Check failed.")
        }
        schedulePlaybackFrameSwitch()
    }

    private fun cancelPlaybackJob() {
        val job = playbackJob
            ?: throw java.lang.IllegalStateException("Required value was null.")
        job.cancel()
        playbackJob = null
    }

    /**
     * Stops the timer and drops its listeners. Clearing the field lets ensureIdleTimer create a
     * new timer.
     */
    fun cancelIdleTimer() {
        if (idleTimer == null) return
        Logger.debug(TAG, "cancelIdleTimer")
        idleTimer?.let {
            it.stop()
            it.tickSignal.removeAll()
            idleTimer = null
        }
    }

    /**
     * Rethrows the provider error on the main thread through a separate coroutine, so it surfaces
     * as an uncaught exception.
     */
    private class ErrorLogHandler : (Throwable) -> Unit {
        override fun invoke(it: Throwable) {
            GlobalScope.launch(Dispatchers.Main) {
                throw it
            }
        }
    }

    private class TimeMomentComparator : Comparator<TimelineFrame> {
        override fun compare(o1: TimelineFrame, o2: TimelineFrame): Int {
            return compareValues(o1.timestamp, o2.timestamp)
        }
    }

    /**
     * Accepts only tiles that are no longer pending; dispose adds it right before the manager is
     * disposed.
     */
    private class TileLoadedFilter : TileManager.TileFilter {
        override fun accept(tileData: TileData): Boolean {
            return !tileData.isPending()
        }
    }

    /**
     * The key is the frame's toString: a null frame gives "null", and frames with the same text
     * share one overlay.
     */
    private class OverlayKeys {
        fun buildKey(timeMoment: TimelineFrame?): String {
            return timeMoment.toString()
        }
    }

    /**
     * IDLE_TIME is passed to IdleTimer, and FRAME_SWITCH_INTERVAL is the delay in milliseconds
     * between playback frames.
     */
    companion object {
        private const val TAG = "YoRadar::TileOverlayController"
        private const val IDLE_TIME = 300L
        private const val FRAME_SWITCH_INTERVAL = 350L
    }

    /**
     * Declared after the init block, so it is initialized after init runs; init never starts the
     * idle timer.
     */
    private val idleListener = object : Listener<Event> {
        override fun onEvent(event: Event?) {
            onIdle()
        }
    }
}
