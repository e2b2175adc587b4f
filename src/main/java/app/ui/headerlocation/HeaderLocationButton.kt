/*
 * Shows the selected location in the header as a tappable button: an arrow, a title and an
 * optional subtitle, and a search icon when app.role is 1. Labels are computed from the location
 * model in a task posted to the system dispatcher, and the view changes are then handed to the
 * header's thread controller. Camera changes recolor the button, and location-manager changes
 * recompute the labels. A press that is released over the button dispatches searchSignal, and
 * first ends the initial-search highlight if enterInitialSearch started one. After dispose, the
 * disposed flag makes every pending posted task return without effect.
 */
package app.ui.headerlocation

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import app.core2.App
import app.res.ui.UiAssets
import app.core.AppConfig
import app.core.DeviceFlags
import app.core.RsSystemContext
import app.core.platform.util.PermissionUtil as GeoLocationUtil
import app.core.sprite.text.TextField
import support.core.Task2
import app.event.Event
import app.event.Listener
import app.core.support.thread.ThreadController
import rs.lib.gl.ui.AlphaSkin
import rs.lib.gl.ui.LayoutItem
import rs.lib.gl.ui.RsButton
import rs.lib.gl.ui.layout.VerticalLayout
import rs.lib.gl.util.DisplayUtil
import app.i18n.LocaleManager
import app.sprite.MotionEventWrapper as RsMotionEvent
import app.sprite.Sprite
import app.signal.Signal
import rs.lib.util.Utils
import yo.host.Host
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection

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

    private val threadController: ThreadController = header.threadController

    private val button : LocationButtonView
    private val arrow: Sprite

    private var highlighted = false
    private var disposed = false
    private var searchIcon: Sprite? = null

    init {
        val uiManager = app.stageHolder.stage!!.camera
        val dpiFactor = uiManager.scale
        val atlas = UiAssets.getInstance().atlas

        button = LocationButtonView(header)
        button.name = "location-button"
        button.setInteractive(true)
        button.supportsRtl = true
        // The left padding is 52 scaled units on tablets and 36 elsewhere, so at scale 2 it is 104
        // px or 72 px.
        button.paddingLeft = if (DeviceFlags.isTablet) (52 * dpiFactor).toInt() else (36 * dpiFactor).toInt()

        arrow = Sprite(atlas.getTexture("geo-location-arrow"))
        button.arrow = arrow
        button.addChild(arrow)
        button.setText("?")

        // Only role 1 gets a search icon. For any other role searchIcon stays null, and both
        // layout and coloring skip it.
        if (app.role == 1) {
            searchIcon = Sprite(atlas.getTexture("search"))
            searchIcon?.let {
                button.addChild(it)
                button.searchIcon = it
            }
        }

        button.onMotion.add(motionListener)
        uiManager.onChange.add(colorListener)
        // The location listener is added from a posted task, so it is not yet registered when the
        // constructor returns. dispose removes it through the same dispatcher.
        RsSystemContext.getInstance().dispatcher.post {
            Host.getInstance().model.locationManager.onChange.add(labelListener)
        }

        // This gives the button its first real labels in place of the "?" placeholder. The task
        // does nothing if dispose runs first.
        scheduleLabelUpdate()
    }

    private fun pressButton() {
        button.setPressed(true)
    }

    private fun updatePressed() {
        // During a drag the pressed look follows whether the touch is still over the button.
        button.setPressed(button.isHit())
    }

    private fun scheduleLabelUpdate() {
        RsSystemContext.getInstance().dispatcher.post {
            if (disposed) return@post
            updateLabels()
        }
    }

    private fun updateColors() {
        // A button not yet on a stage has no camera to read colors from. The later label update
        // calls this method again.
        val stage = button.stage ?: return
        val uiManager = stage.camera
        button.updateStyle()
        val cl = uiManager.getColor("color")
        val alpha = uiManager.getAlpha("alpha")
        arrow.color = cl
        // The arrow is drawn at 70% of the HUD alpha, so an alpha of 0.5 gives 0.35.
        arrow.alpha = .7f * alpha
        if (searchIcon != null) {
            searchIcon!!.color = cl
            searchIcon!!.alpha = alpha
        }
    }

    private fun releaseButton(e: RsMotionEvent) {
        // The pressed state is always cleared. A search starts only if the touch ends over the
        // button and the gesture was not cancelled.
        button.setPressed(false)
        if (!button.isHit()) {
            return
        }
        if (e.motionEvent.actionMasked == MotionEvent.ACTION_CANCEL) {
            return
        }
        finishSearch()
    }

    /**
     * Ending the highlight comes before the dispatch, so listeners of searchSignal see the button
     * already un-highlighted.
     */
    private fun finishSearch() {
        if (highlighted) {
            exitInitialSearch()
        }
        searchSignal.dispatch(null)
    }

    private fun exitInitialSearch() {
        val bd = Bundle()
        RsSystemContext.getInstance().analytics.logEvent("exit_initial_search", bd)
        if (!highlighted) {
            AppConfig.logWarning("Not in highlight state")
            return
        }
        highlighted = false
        (button.defaultSkin as AlphaSkin).stopHighlight()
        scheduleLabelUpdate()
    }

    /**
     * The selected id is resolved to a home id, and its LocationInfo must exist or this method
     * throws. Geolocation mode means the selected id is "#home" and geolocation is enabled. The
     * arrow is shown only in that mode, and only when device location is on and fine-location
     * permission is held. Region hiding applies only in geolocation mode. When no fixed home id
     * exists, the title becomes the search prompt and there is no subtitle.
     */
    private fun updateLabels() {
        if (disposed) return

        val model = Host.getInstance().model
        val manager = model.locationManager
        val locationId = manager.selectedId
        val homeId = manager.resolveId(locationId)
        val info = LocationInfoCollection.geti().get(homeId)
            ?: throw RuntimeException("info missing for locationId=" + locationId + ", resolvedId=" + homeId)

        // Before Android M there are no runtime permissions, so the permission counts as granted.
        val hasPermission: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) app.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED else true
        val considerGeoLocation = "#home" == locationId
        val geoLocationMode =
            if (considerGeoLocation && manager.isGeoLocationEnabled()) true else false
        val arrowVisible: Boolean =
            if (considerGeoLocation && manager.isGeoLocationEnabled()) GeoLocationUtil.isLocationEnabled(RsSystemContext.getInstance().context) && hasPermission else false
        val forceFix = manager.getFixedHomeId()
        val settings = Host.getInstance().settings

        var hideRegion = false
        if (geoLocationMode) {
            hideRegion = !settings.getBooleanValue("show_region_in_header")
            // A district whose region is restricted hides the region even if
            // "show_region_in_header" is true.
            if (info.getServerInfo().isDistrict() && isRestrictedRegion(info)) {
                hideRegion = true
            }
        }

        var title = info.formatTitle()
        // A null title is logged and shown as empty rather than failing.
        if (title == null) {
            AppConfig.logError("HeaderLocationButton, title is null, id=" + info.getId() + ", name=" + info.getName())
            title = ""
        }

        var subtitle: String?
        subtitle = info.formatSubtitle()
        if (hideRegion) {
            subtitle = null
        }
        if (forceFix == null) {
            title = LocaleManager.translate("Tap to search for a location")
            subtitle = null
        }
        // The computed values are captured, and the views change in a task on the header's thread
        // controller. disposed is checked again because dispose may run before the task does.
        threadController.postTask(object  : Task2 {
            override fun run() {
                if (disposed) return
                arrow.isVisible = arrowVisible
                button.setTitle(title)
                button.setSubtitle(subtitle)

                // updateColors runs after the texts change. The button and the header are
                // invalidated so that the new text widths and arrow visibility are laid out again.
                updateColors()
                button.invalidate()
                header.invalidate()
            }
        })
    }

    /**
     * This must be called while the stage still exists, because the camera is read through
     * stage!!.
     */
    fun dispose() {
        disposed = true
        button.onMotion.remove(motionListener)
        app.stageHolder.stage!!.camera.onChange.remove(colorListener)
        RsSystemContext.getInstance().dispatcher.post {
            Host.getInstance().model.locationManager.onChange.remove(labelListener)
        }
    }

    fun getButton() = button

    /**
     * It logs an analytics event, marks the button highlighted and starts the skin highlight. The
     * skin must be an AlphaSkin or the cast throws. The next tap that completes a search ends the
     * highlight.
     */
    fun enterInitialSearch() {
        val bd = Bundle()
        RsSystemContext.getInstance().analytics.logEvent("enter_initial_search", bd)
        highlighted = true
        (button.defaultSkin as AlphaSkin).startHighlight()
        scheduleLabelUpdate()
    }

    /**
     * Nothing happens while the button is not interactive. Motion kinds other than begin, move and
     * end are ignored.
     */
    fun handleMotion(e: RsMotionEvent) {
        if (!button.isInteractive()) return
        if (e.isBegan()) {
            pressButton()
            return
        }
        if (e.isMoved()) {
            updatePressed()
            return
        }
        if (e.isEnded()) {
            releaseButton(e)
        }
    }

    /**
     * The check is true when the feature code is exactly "PPLX" or starts with "ADM". So "ADM2"
     * gives true, while "PPL" and null give false.
     */
    private fun isRestrictedRegion(info: LocationInfo): Boolean {
        val code = info.getServerInfo().featureCode
        return code != null && (Utils.equalsNullSafe(code, "PPLX") || code.indexOf("ADM") == 0)
    }
}

/**
 * The header's location button: the geolocation arrow, the title with the subtitle below it and
 * the search icon, left to right after paddingLeft, over the button's skin. It is at least as
 * high as the header. The texts take the HUD's "color" and "alpha" in updateStyle.
 */
class LocationButtonView(private val header: HeaderView) : RsButton(LayoutItem(VerticalLayout())) {

    /**
     * This is the number of pixels doLayout leaves before the arrow.
     */
    @JvmField
    var paddingLeft = 0

    @JvmField
    var arrow: Sprite? = null

    @JvmField
    var searchIcon: Sprite? = null

    private val title = TextField()
    private val subtitle = TextField()

    init {
        content.addChild(title)
        content.addChild(subtitle)
        // The subtitle stays hidden until setSubtitle receives a non-null value.
        subtitle.isVisible = false
    }

    /**
     * Font styles come from the stage's camera, so they can only be set once the button has a
     * stage.
     */
    override fun doInit() {
        super.doInit()
        val fontStyles = stage!!.camera.fontStyles!!
        title.setFontStyle(fontStyles.mediumFontStyle)
        subtitle.setFontStyle(fontStyles.smallFontStyle)
        invalidateAll()
    }

    fun setText(value: String) {
        setTitle(value)
    }

    /**
     * Both the content and the button are invalidated, so the content is measured again before
     * doLayout sizes the button.
     */
    fun setTitle(value: String) {
        title.setText(value)
        content.invalidateAll()
        invalidateAll()
    }

    /**
     * Null hides the subtitle.
     */
    fun setSubtitle(value: String?) {
        subtitle.setText(value ?: "")
        subtitle.isVisible = value != null
        content.invalidateAll()
        invalidateAll()
    }

    /**
     * This needs a stage. The arrow and search icon are colored separately by their owners.
     */
    fun updateStyle() {
        val uiManager = stage!!.camera
        val cl = uiManager.getColor("color")
        val alpha = uiManager.getAlpha("alpha")
        title.color = cl
        title.alpha = alpha
        subtitle.color = cl
        subtitle.alpha = alpha
    }

    /**
     * Each child is centered vertically in a height that is at least the header's height. For
     * example, at scale 2 the gap is 16. With paddingLeft 72, a 24 px arrow, 200 px of content and
     * a 24 px icon, the arrow sits at 72, the content at 112 and the icon at 328. The width is
     * then 352 + 16 = 368, and the skin is sized to match.
     */
    override fun doLayout() {
        val gap = 8 * stage!!.camera.scale
        content.validate()
        val height = Math.max(content.getHeight(), header.getHeight())
        var x = paddingLeft.toFloat()
        val arrow = arrow
        if (arrow != null && arrow.isVisible) {
            arrow.x = x
            arrow.y = (height - DisplayUtil.getDisplayHeight(arrow)) / 2
            x += DisplayUtil.getDisplayWidth(arrow) + gap
        }
        content.x = x
        content.y = (height - content.getHeight()) / 2
        x += content.getWidth()
        val searchIcon = searchIcon
        if (searchIcon != null && searchIcon.isVisible) {
            x += gap
            searchIcon.x = x
            searchIcon.y = (height - DisplayUtil.getDisplayHeight(searchIcon)) / 2
            x += DisplayUtil.getDisplayWidth(searchIcon)
        }
        setSizeInternal(x + gap, height, false)
        defaultSkin.setSize(getWidth(), getHeight())
    }
}
