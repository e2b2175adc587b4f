/*
 * Shows a detail card for one landscape item, with its thumbnail, title, photo author, night-view
 * marker, download timestamp and a choice of where to show it. The item, location name and geo
 * flag come from fragment arguments built by createArguments. Cached LandscapeInfo sets the title
 * at once, and a LandscapeManifestLoadTask later fills in the author and night fields. A
 * LandscapeSelector drives the binding row and a choice dialog through two signals: selections
 * update the row, and dialogState opens, updates or closes the dialog. The dialog's callbacks
 * report back to the same presenter. Open returns the arguments, the landscape id as a data URI
 * and any picked index to the calling activity; onDestroyView resets the presenter, cancels
 * loading and dismisses the dialog.
 */
package yo.host.ui.landscape.card

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.core.DeviceFlags
import app.i18n.LocaleManager
import app.event.Event
import app.event.Listener
import app.event.ListenerKt.createListener
import app.core.ui.view.util.ViewUtils
import lib.android.ui.BaseFragment
import rs.lib.util.TimeFormat
import yo.app.R
import yo.host.ui.landscape.BackClickListener
import yo.host.ui.landscape.actionmode.LandscapeSelector
import yo.host.ui.landscape.dialog.CheckedItemAdapter
import yo.host.ui.landscape.dialog.LandscapeChoiceDialog
import yo.host.ui.landscape.selection.state.DialogParams
import yo.host.ui.landscape.selection.state.extras.LandscapeSelection
import yo.host.ui.landscape.thumbnail.LandscapeThumbnailLoader
import yo.host.ui.landscape.organizer.LandscapeItem
import yo.lib.android.view.PropertyView
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask
import yo.lib.gl.stage.landscape.LandscapeViewInfo

class LandscapeCardFragment : BaseFragment() {
    /**
     * Read lazily on first use; checkNotNull throws IllegalStateException when arguments or the
     * "item" entry are missing.
     */
    private val landscapeItem: LandscapeItem by lazy { checkNotNull(arguments?.getParcelable<LandscapeItem>("item")) }

    /**
     * The result is null only when arguments are absent; a missing key yields false.
     */
    private val isGeoLocation: Boolean by lazy { checkNotNull(arguments?.getBoolean("isGeoLocation")) }

    private val locationName: String by lazy { checkNotNull(arguments?.getString("locationName")) }

    private val presenter = LandscapeSelector()

    private lateinit var bindingProperty: PropertyView
    private lateinit var image: ImageView
    private lateinit var nightView: View
    private lateinit var author: TextView
    /**
     * Non-null only while a manifest load is running; cleared when it finishes or when the view is
     * destroyed.
     */
    private var loadTask: LandscapeManifestLoadTask? = null

    /**
     * The choice dialog currently on screen, or null; updateDialog uses it to decide whether to
     * create, update or close.
     */
    private var dialog: AlertDialog? = null

    /**
     * The screen's title, in the activity's action bar.
     */
    private var title: CharSequence?
        get() = activity?.title
        set(value) {
            activity?.title = value
        }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.landscape_card_fragment, container, false)

        // Throws if the fragment is detached, and the cast fails if the host is not an
        // AppCompatActivity.
        val activity = checkNotNull(activity as AppCompatActivity?)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        activity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(BackClickListener(activity))
        if (DeviceFlags.isTablet) {
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        val landscapeId = landscapeItem.landscapeId

        bindingProperty = view.findViewById(R.id.landscape_binding)
        val baseContentMargin = resources.getDimensionPixelSize(R.dimen.base_content_margin)
        bindingProperty.topBottomPadding = baseContentMargin
        bindingProperty.title = LocaleManager.translate("Where to show the landscape?")
        // The tap only notifies the presenter; the dialog is built in updateDialog, which runs on
        // dialogState events.
        bindingProperty.setOnClickListener { presenter.showDialog() }

        image = view.findViewById(R.id.image)
        val thumbnailLoader = LandscapeThumbnailLoader(activity)

        // The title starts as a generic label, is replaced by the item's title when the item is
        // available, and then by the manifest name once a manifest is known.
        thumbnailLoader.load(activity, 0, landscapeItem, image)

        title = LocaleManager.translate("Landscape")
        if (landscapeItem.available) {
            title = landscapeItem.title
        }

        author = view.findViewById(R.id.author)
        nightView = view.findViewById(R.id.night)
        val downloads = view.findViewById<View>(R.id.downloads)
        ViewUtils.update(downloads, landscapeItem.downloading)
        // The timestamp text is filled only for items that are downloading.
        if (landscapeItem.downloading) {
            val text = downloads.findViewById<TextView>(R.id.text)
            text.text = TimeFormat.DEFAULT.format(landscapeItem.timestamp)
        }

        // "Open" button
        val button = view.findViewById<Button>(R.id.button)
        button.text = LocaleManager.translate("Open")
        button.setOnClickListener {
            val data = Intent()
            // Copies every argument, so the caller gets locationName, isGeoLocation and item back.
            data.putExtras(checkNotNull(arguments))
            // The "bindingPropItem" extra is present only after a user pick; the caller can treat
            // its absence as no choice.
            if (presenter.userPicked) {
                data.putExtra("bindingPropItem", presenter.selectedIndex)
            }

            // The landscape id travels as the intent's data URI.
            data.data = Uri.parse(landscapeId)

            val activity = checkNotNull(this@LandscapeCardFragment.activity)
            activity.setResult(Activity.RESULT_OK, data)
            activity.finish()
        }

        // Cached info sets only the title; author and night fields wait for bindManifest after
        // loading.
        LandscapeInfoCollection.geti().get(landscapeId)?.let { info ->
            if (info.hasManifest()) {
                title = info.manifest.name
            }
        }
        loadManifest()

        // Binding selection is enabled only for a geo location.
        presenter.enabled = isGeoLocation
        presenter.defaultTitle = locationName

        presenter.selections.add(object : Listener<LandscapeSelection> {
            override fun onEvent(selection: LandscapeSelection?) {
                updateBinding(checkNotNull(selection))
            }
        })

        presenter.dialogState.add(object : Listener<DialogParams> {
            override fun onEvent(params: DialogParams?) {
                updateDialog(checkNotNull(params))
            }
        })

        // Runs after both listeners are attached, so any events it emits reach updateBinding and
        // updateDialog.
        presenter.refresh()

        return view
    }

    private fun bindManifest(info: LandscapeInfo) {
        val manifest = info.manifest
        // The author line is hidden when the photo author is an empty string.
        val show = manifest.defaultView.photoAuthor.isNotEmpty()
        author.text = info.manifest.defaultView.photoAuthor
        author.visibility = if (show) View.VISIBLE else View.GONE

        val views = info.manifest.views
        // A null views list counts as having no night view.
        val night = views?.any { it.id == LandscapeViewInfo.ID_NIGHT } ?: false
        nightView.visibility = if (night) View.VISIBLE else View.GONE
    }

    private fun loadManifest() {
        val manifestLoadTask = LandscapeManifestLoadTask(landscapeItem.landscapeId)
        // The finish listener looks the info up in the collection again; if none is found nothing
        // is bound, but loadTask is still cleared.
        manifestLoadTask.onFinishSignal.addOnce(object : Listener<Event> {
            override fun onEvent(event: Event?) {
                LandscapeInfoCollection.geti().get(landscapeItem.landscapeId)?.let { info -> bindManifest(info) }
                loadTask = null
            }
        })
        manifestLoadTask.start()
        loadTask = manifestLoadTask
    }

    override fun onDestroyView() {
        presenter.reset()

        // Listeners are cleared before cancelling, so a late finish cannot touch views that no
        // longer exist.
        loadTask?.onFinishSignal?.clear()
        loadTask?.cancel()
        loadTask = null

        dialog?.dismiss()
        dialog = null

        super.onDestroyView()
    }

    private fun updateBinding(selection: LandscapeSelection) {
        ViewUtils.update(bindingProperty, selection.selected)
        bindingProperty.summary = selection.id
    }

    /**
     * Dialog open and params disabled: close it. Dialog open and params enabled: move the check
     * mark. No dialog and params disabled: nothing. No dialog and params enabled: build and show a
     * new one.
     */
    private fun updateDialog(params: DialogParams) {
        val dialog = dialog

        if (dialog != null && !params.enabled) {
            dialog.dismiss()
            this.dialog = null
            return
        }

        if (dialog != null && params.enabled) {
            // Updates the existing list in place instead of recreating the dialog.
            val adapter = dialog.listView.adapter as CheckedItemAdapter
            adapter.select(params.selection)
            return
        }

        if (!params.enabled) {
            return
        }

        val choiceDialog = LandscapeChoiceDialog()
        choiceDialog.title = LocaleManager.translate("Where to show the landscape?")

        choiceDialog.dialogState = params
        // Confirming goes through the presenter, which later sends the dialogState that closes
        // this dialog.
        choiceDialog.okSignal.addOnce(createListener { presenter.confirm() })
        choiceDialog.cancelSignal.addOnce(createListener {
            // Clears the reference first, so a later dialogState event builds a new dialog instead
            // of updating a cancelled one.
            this.dialog = null
            presenter.dismiss()
        })
        choiceDialog.selectionSignal.add(createListener { index: Int? ->
            presenter.selectIndex(checkNotNull(index))
        })

        val newDialog = choiceDialog.createDialog(checkNotNull(activity))
        newDialog.show()
        this.dialog = newDialog
    }

    companion object Factory {
        /**
         * Builds the Bundle whose keys the lazy properties read back.
         */
        fun createArguments(locationName: String, isGeoLocation: Boolean, landscapeItem: Parcelable): Bundle {
            val bundle = Bundle()
            bundle.putString("locationName", locationName)
            bundle.putBoolean("isGeoLocation", isGeoLocation)
            bundle.putParcelable("item", landscapeItem)
            return bundle
        }
    }
}
