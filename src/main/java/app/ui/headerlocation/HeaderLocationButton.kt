package app.ui.headerlocation

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import app.core2.App
import app.res.skin.SkinManager
import app.core.AppConfig
import app.core.DeviceFlags
import app.core.RsSystemContext
import rs.lib.android.location.GeoLocationUtil
import support.core.Task2
import app.event.Event
import app.event.Listener
import rs.lib.core.thread.ThreadController
import rs.lib.gl.ui.AlphaSkin
import app.i18n.LocaleManager
import rs.lib.pixi.RsMotionEvent
import app.sprite.Sprite
import app.signal.Signal
import rs.lib.util.Utils
import yo.host.Host
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection

/**
 * Header location button that shows title and subtitle for the selected location, with an optional
 * geolocation arrow and search icon, and fires searchSignal on tap.
 */
class HeaderLocationButton(private val app: App, private val header: HeaderView) {

    @JvmField
    var searchSignal = Signal<Any?>()

    private val motionListener: Listener<Event> by lazy {
        object : Listener<Event> {
            override fun onEvent(event: Event?) {
                handleMotion(event as RsMotionEvent)
            }
        }
    }

    private val colorListener: Listener<Event> by lazy {
        object : Listener<Event> {
            override fun onEvent(event: Event?) {
                updateColors()
            }
        }
    }

    private val labelListener: Listener<Event> by lazy {
        object : Listener<Event> {
            override fun onEvent(event: Event?) {
                updateLabels()
            }
        }
    }

    private val threadController: ThreadController = header.getThreadController()

    private val button : LocationButtonView
    private val arrow: Sprite

    private var highlighted = false
    private var disposed = false
    private var searchIcon: Sprite? = null

    init {
        val view = app.view
        val uiManager = view.rootView.uiManager
        val dpiFactor = uiManager.dpiScale
        val atlas = SkinManager.geti().atlas

        button = LocationButtonView(header)
        button.name = "location-button"
        button.setInteractive(true)
        button.supportsRtl = true
        // The wider left padding on tablets makes room for header content drawn to the left of the
        // label.
        button.paddingLeft = if (DeviceFlags.isTablet) (52 * dpiFactor).toInt() else (36 * dpiFactor).toInt()

        arrow = Sprite(atlas.getTexture("geo-location-arrow"))
        button.arrow = arrow
        button.addChild(arrow)
        button.setText("?")

        if (app.mode == 1) {
            searchIcon = Sprite(atlas.getTexture("search"))
            searchIcon?.let {
                button.addChild(it)
                button.searchIcon = it
            }
        }

        button.getOnMotion().add(motionListener)
        uiManager.onChange.add(colorListener)
        // Registered on the dispatcher thread, the same thread that reads the location model in
        // updateLabels.
        RsSystemContext.geti().dispatcher.execute {
            Host.geti().model.locationManager.onChange.add(labelListener)
        }

        scheduleLabelUpdate()
    }

    private fun pressButton() {
        button.setPressed(true)
    }

    private fun updatePressed() {
        button.setPressed(button.isHit())
    }

    private fun scheduleLabelUpdate() {
        RsSystemContext.geti().dispatcher.execute {
            if (disposed) return@execute
            updateLabels()
        }
    }

    private fun updateColors() {
        // May run before the button is on a stage; it is skipped then and redone when a colour
        // change event or the next label update arrives.
        val stage = button.getStage() ?: return
        val uiManager = stage.uiManager
        button.updateStyle()
        val cl = uiManager.getColor("color")
        val alpha = uiManager.getAlpha("alpha")
        arrow.setColor(cl)
        // The arrow is drawn at 70% of the theme alpha, for example 0.7 × 0.8 = 0.56.
        arrow.setAlpha(.7f * alpha)
        if (searchIcon != null) {
            searchIcon!!.setColor(cl)
            searchIcon!!.setAlpha(alpha)
        }
    }

    private fun releaseButton(e: RsMotionEvent) {
        button.setPressed(false)
        if (!button.isHit()) {
            return
        }
        // Action code 3 is treated as a cancelled gesture, so it releases the press without
        // opening search.
        if (e.action == 3) {
            return
        }
        finishSearch()
    }

    private fun finishSearch() {
        if (highlighted) {
            exitInitialSearch()
        }
        searchSignal.dispatch(null)
    }

    private fun exitInitialSearch() {
        val bd = Bundle()
        // The event is logged before the state check, so it is also logged when the button is not
        // highlighted.
        RsSystemContext.geti().analytics.logEvent("exit_initial_search", bd)
        if (!highlighted) {
            AppConfig.logWarning("Not in highlight state")
            return
        }
        highlighted = false
        (button.defaultSkin as AlphaSkin).stopHighlight()
        scheduleLabelUpdate()
    }

    /**
     * Runs on the dispatcher thread. It throws if the resolved location has no info, and view
     * changes happen only in the posted task.
     */
    private fun updateLabels() {
        if (disposed) return

        val model = Host.geti().model
        val manager = model.locationManager
        val locationId = manager.getSelectedId()
        val homeId = manager.resolveId(locationId)
        val info = LocationInfoCollection.geti().get(homeId)
            ?: throw RuntimeException("info missing for locationId=" + locationId + ", resolvedId=" + homeId)

        // Before API 23 the permission is granted at install time, so it counts as held.
        val hasPermission: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) app.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED else true
        val considerGeoLocation = "#home" == locationId
        val geoLocationMode =
            if (considerGeoLocation && manager.isGeoLocationEnabled()) true else false
        // The arrow shows only for "#home" with geolocation enabled, the system location service
        // on, and fine location permission granted.
        val arrowVisible: Boolean =
            if (considerGeoLocation && manager.isGeoLocationEnabled()) GeoLocationUtil.isEnabled(RsSystemContext.geti().context) && hasPermission else false
        val forceFix = manager.getFixedHomeId()
        val settings = Host.geti().settings

        var hideRegion = false
        if (geoLocationMode) {
            hideRegion = !settings.getBooleanValue("show_region_in_header")
            // District-level locations under a restricted feature code never show a region,
            // whatever the setting says.
            if (info.getServerInfo().isDistrict() && isRestrictedRegion(info)) {
                hideRegion = true
            }
        }

        var title = info.formatTitle()
        if (title == null) {
            AppConfig.logError("HeaderLocationButton, title is null", "id=" + info.getId() + ", name=" + info.getName())
            title = ""
        }

        var subtitle: String?
        subtitle = info.formatSubtitle()
        if (hideRegion) {
            subtitle = null
        }
        // With no fixed home the prompt replaces the title and the subtitle is dropped.
        if (forceFix == null) {
            title = LocaleManager.translate("Tap to search for a location")
            subtitle = null
        }
        threadController.post(object  : Task2 {
            override fun run() {
                if (disposed) return
                arrow.setVisible(arrowVisible)
                button.setTitle(title)
                button.setSubtitle(subtitle)

                updateColors()
                button.invalidate()
                header.invalidate()
            }
        })
    }

    /**
     * Setting disposed first stops label updates already queued on either thread from touching the
     * views.
     */
    fun dispose() {
        disposed = true
        button.getOnMotion().remove(motionListener)
        app.view.rootView.uiManager.onChange.remove(colorListener)
        RsSystemContext.geti().dispatcher.execute {
            Host.geti().model.locationManager.onChange.remove(labelListener)
        }
    }

    fun getButton() = button

    fun enterInitialSearch() {
        val bd = Bundle()
        RsSystemContext.geti().analytics.logEvent("enter_initial_search", bd)
        highlighted = true
        (button.defaultSkin as AlphaSkin).startHighlight()
        scheduleLabelUpdate()
    }

    fun handleMotion(e: RsMotionEvent) {
        if (!button.isInteractive()) return
        if (e.isDown()) {
            pressButton()
            return
        }
        if (e.isMove()) {
            updatePressed()
            return
        }
        if (e.isUp()) {
            releaseButton(e)
        }
    }

    private fun isRestrictedRegion(info: LocationInfo): Boolean {
        val code = info.getServerInfo().getFeatureCode()
        // Matches the exact code "PPLX" or any code that begins with "ADM".
        return code != null && (Utils.equalsNullSafe(code, "PPLX") || code.indexOf("ADM") == 0)
    }
}
