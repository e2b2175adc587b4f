/*
 * Shows the landscapes of one category as a grid and returns the one the user picks to the host
 * activity. doCreateView builds the toolbar and RecyclerView and subscribes to six view model
 * signals. It keeps a closure that removes those listeners again in onDestroyView. The adapter
 * asks the thumbnail loader for images, and the loader's ready events rebind the matching row. The
 * view model is initialized last, so anything it emits while initializing finds the listeners
 * already attached.
 */
package yo.host.ui.landscape.category

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.DeviceFlags
import support.core.Logger
import app.event.Listener
import app.event.ListenerKt.createListener
import app.i18n.LocaleManager
import engine.display.Point2
import lib.android.ui.BaseFragment
import yo.app.R
import yo.host.ui.landscape.BackClickListener
import yo.host.ui.landscape.actionmodeui.ActionModeStateUiController
import yo.host.ui.landscape.dialog.UnlockLandscapeDialog
import yo.host.ui.landscape.selection.state.ActionModeState
import yo.host.ui.landscape.selection.state.extras.ItemSummary
import yo.host.ui.landscape.thumbnail.LandscapeThumbnailLoader
import yo.host.ui.landscape.thumbnail.ThumbnailSizing
import yo.host.ui.landscape.organizer.ItemListener
import yo.host.ui.landscape.organizer.ItemViewHolder
import yo.host.ui.landscape.organizer.LandscapeItem

class LandscapeCategoryItemsFragment : BaseFragment() {
    private lateinit var viewModel: LandscapeCategoryViewModel
    private lateinit var list: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var myActionModelStatUiController: ActionModeStateUiController
    /**
     * Computed on first read from the attached activity, and used for the thumbnail width, height
     * and loader size alike, so grid cells are square.
     */
    private val cellHeight: Int by lazy {
        ThumbnailSizing.getItemSize(activity)
    }

    private lateinit var thumbnailLoader: LandscapeThumbnailLoader

    /**
     * Removes every listener added to the view model in doCreateView; it is null while no view
     * exists, so a repeated onDestroyView does nothing.
     */
    private var removeViewModelListeners: (() -> Unit)? = null

    /**
     * The controller is built once per fragment instance; a host that is not an AppCompatActivity
     * fails the cast here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = checkNotNull(activity) as AppCompatActivity
        myActionModelStatUiController = ActionModeStateUiController(activity)
    }

    /**
     * Returns the view model's isEditable flag as the back-press result; viewModel is lateinit, so
     * this relies on doCreateView having run.
     */
    override fun onBackPressed(): Boolean {
        return viewModel.isEditable
    }

    /**
     * thumbnailLoader is lateinit and assigned only in doCreateView, so destroying before a view
     * was created would throw here.
     */
    override fun doDestroy() {
        myActionModelStatUiController.removeListener()
        thumbnailLoader.dispose(false)
        super.doDestroy()
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.landscape_category_items_fragment, container, false)
        val activity = checkNotNull(activity as AppCompatActivity?)
        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        activity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(BackClickListener(activity))
        // Only tablets show the up arrow on the toolbar.
        if (DeviceFlags.isTablet) {
            val actionBar: ActionBar? = activity.supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
        }
        setTitle(LocaleManager.translate("Landscapes"))
        progress = view.findViewById(R.id.progress)
        list = view.findViewById(R.id.list)
        list.visibility = View.VISIBLE
        // Starts with an empty ItemAdapter so the list has an adapter before data arrives;
        // setItems later casts to this type and replaces its items.
        list.adapter = ItemAdapter(emptyList())
        val columnCount = ThumbnailSizing.getColumnCount(activity)
        list.layoutManager = GridLayoutManager(activity, columnCount, RecyclerView.VERTICAL, false)

        // Scoped to this fragment, so the same view model instance outlives view recreation while
        // its listeners are re-added with each new view.
        viewModel = ViewModelProviders.of(this).get(LandscapeCategoryViewModel::class.java)
        val actionModeVisibleListener = object : Listener<Boolean> {
            override fun onEvent(value: Boolean?) {
                setActionMode(checkNotNull(value))
            }
        }
        viewModel.actionModeVisible.add(actionModeVisibleListener)
        val itemsListener = object : Listener<List<LandscapeItem>> {
            override fun onEvent(value: List<LandscapeItem>?) {
                setItems(checkNotNull(value))
            }
        }
        viewModel.items.add(itemsListener)

        val itemChangeListener = createListener { item: ItemSummary? ->
            onItemUpdated(item)
        }
        viewModel.itemChangeSignal.add(itemChangeListener)

        val actionModeListener = createListener { item: ActionModeState? ->
            myActionModelStatUiController.onActionModeStateChanged(checkNotNull(item))
        }
        viewModel.actionModeSignal.add(actionModeListener)

        val editItemListener = createListener { item: LandscapeItem? ->
            setResult(checkNotNull(item))
        }
        viewModel.editItemSignal.add(editItemListener)

        val exitListener = createListener { _: Any? ->
            showConfirmDialog()
        }
        viewModel.exitSignal.add(exitListener)

        // Captured in a local so the removal closure detaches from the same instance the listeners
        // were added to.
        val model = viewModel
        removeViewModelListeners = {
            model.actionModeVisible.remove(actionModeVisibleListener)
            model.items.remove(itemsListener)
            model.itemChangeSignal.remove(itemChangeListener)
            model.actionModeSignal.remove(actionModeListener)
            model.editItemSignal.remove(editItemListener)
            model.exitSignal.remove(exitListener)
        }

        // Syncs the controller with the current state right away instead of waiting for the next
        // actionModeSignal event.
        myActionModelStatUiController.onActionModeStateChanged(viewModel.actionModeController.actionModeState.value)


        thumbnailLoader = LandscapeThumbnailLoader(activity)
        // Requests square thumbnails; a cellHeight of 300 gives Point2(300f, 300f).
        thumbnailLoader.setSettings(Point2(cellHeight.toFloat(), cellHeight.toFloat()))
        thumbnailLoader.thumbnailEvents.add(object : Listener<LandscapeThumbnailLoader.ThumbnailReadyEvent> {
            override fun onEvent(value: LandscapeThumbnailLoader.ThumbnailReadyEvent?) {
                val event = checkNotNull(value)
                // event.position is the adapter position passed to load, so rebinding that row
                // lets the holder show the finished thumbnail.
                list.adapter?.notifyItemChanged(event.position)
            }
        })

        // Arguments are required; createArguments builds them.
        viewModel.initialize(checkNotNull(arguments))

        return view
    }

    /**
     * Detaching here stops the view model from calling into views that are being destroyed;
     * clearing the field makes the removal run once per view.
     */
    override fun onDestroyView() {
        removeViewModelListeners?.invoke()
        removeViewModelListeners = null
        super.onDestroyView()
    }

    private fun setTitle(title: String) {
        activity?.title = title
    }

    /**
     * Shows the progress bar when the actionModeVisible value is true and sets it to GONE
     * otherwise, so it takes no layout space.
     */
    private fun setActionMode(isVisible: Boolean) {
        progress.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Only unread summaries refresh a row, and count is used as the adapter position: a count of 4
     * rebinds the fifth cell.
     */
    private fun onItemUpdated(item: ItemSummary?) {
        checkNotNull(item)
        Logger.writeLog("LandscapeCategoryItemsFragment", "onItemUpdated: ${item.count}")
        if (item.unread) {
            list.adapter?.notifyItemChanged(item.count)
        }
    }

    /**
     * The title is reset from categoryName on each items update, then the whole list is rebound
     * and its layout animation replayed.
     */
    private fun setItems(items: List<LandscapeItem>) {
        setTitle(viewModel.categoryName)
        val adapter = list.adapter as ItemAdapter
        adapter.items = items
        adapter.notifyDataSetChanged()
        list.scheduleLayoutAnimation()
    }

    /**
     * The landscape id travels both as the intent's data Uri and as an extra, next to the
     * category.
     */
    private fun setResult(item: LandscapeItem) {
        val activity = checkNotNull(activity)
        val intent = Intent()
        intent.data = Uri.parse(item.landscapeId)
        intent.putExtra("categoryId", item.category)
        intent.putExtra("landscapeId", item.landscapeId)
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }

    /**
     * Finishes with result code 11 and no data intent, unlike the RESULT_OK path in setResult.
     */
    private fun finishCancelled() {
        val activity = checkNotNull(activity)
        activity.setResult(11, null)
        activity.finish()
    }

    /**
     * addOnce means the install listener runs at most once; it dismisses the dialog before
     * finishing the activity.
     */
    private fun showConfirmDialog() {
        val activity = checkNotNull(activity)
        val d = UnlockLandscapeDialog(activity)
        val dialog: AlertDialog = d.createDialog()
        d.installClicked.addOnce(createListener { _: Any? ->
            dialog.dismiss()
            finishCancelled()
        })
        dialog.show()
    }

    /**
     * Inner class, so it reads the fragment's viewModel, thumbnailLoader and cellHeight directly.
     */
    private inner class ItemAdapter(items: List<LandscapeItem>) : RecyclerView.Adapter<ItemViewHolder>() {
        var items: List<LandscapeItem> = items
        /**
         * Created lazily once and shared by every view holder; image requests go to the thumbnail
         * loader, clicks go to the view model.
         */
        private val viewHolderModel: ItemListener by lazy {
            object : ItemListener {
                override fun onItemImageRequested(position: Int, item: LandscapeItem, thumbnail: ImageView) {
                    thumbnailLoader.load(activity, position, item, thumbnail)
                }

                /**
                 * Passes the view model's Boolean answer straight back to the holder.
                 */
                override fun onItemLongClick(position: Int, item: LandscapeItem): Boolean {
                    return viewModel.onItemLongClick(position, item)
                }

                override fun onItemClick(position: Int, item: LandscapeItem) {
                    viewModel.onItemClick(position, item)
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            // Each holder gets its position, the category from the view model and the item at that
            // position.
            holder.bind(position, viewModel.categoryItem, items[position])
        }

        /**
         * RecyclerView passes the view type as this second argument; it is ignored, since every
         * row uses the same layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, position: Int): ItemViewHolder {
            val inflater: LayoutInflater = checkNotNull(parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            val result = inflater.inflate(R.layout.landscape_organizer_landscape_item, parent, false)
            val layout = result.findViewById<View>(R.id.thumbnail_section)
            // Only the thumbnail section is sized, to a cellHeight square; the rest of the row
            // keeps its layout sizes.
            layout.layoutParams.width = cellHeight
            layout.layoutParams.height = cellHeight
            return ItemViewHolder(result, viewHolderModel)
        }
    }

    companion object {


        /**
         * Builds the Bundle that doCreateView hands to viewModel.initialize, under the keys
         * locationName, isGeoLocation and categoryItem.
         */
        fun createArguments(locationName: String, isGeoLocation: Boolean, categoryItem: Parcelable): Bundle {

            val result = Bundle()
            result.putString("locationName", locationName)
            result.putBoolean("isGeoLocation", isGeoLocation)
            result.putParcelable("categoryItem", categoryItem)
            return result
        }
    }
}
