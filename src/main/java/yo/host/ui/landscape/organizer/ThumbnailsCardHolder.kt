/*
 * Holds a card whose thumbnail container is filled during construction. It gets five views
 * inflated from the landscape item layout, each with a square thumbnail section of thumbnailSize.
 */
package yo.host.ui.landscape.organizer

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlin.math.roundToInt
import yo.app.R

class ThumbnailsCardHolder(itemView: View, thumbnailSize: Int) : LandscapeViewHolder(itemView) {
    private val thumbnailContainer: ViewGroup

    init {
        thumbnailContainer = itemView.findViewById(R.id.thumbnails)
        // The range 0..4 is inclusive, giving five thumbnails.
        for (i in 0..4) {
            // The root view must be a ViewGroup, or the cast throws ClassCastException. It serves
            // only as the inflation parent; nothing is attached to it there.
            val thumbnail = createThumbnail(thumbnailSize, itemView as ViewGroup)
            thumbnailContainer.addView(thumbnail)
        }
    }

    override fun getItemType(): Int = 4

    companion object {
        fun createThumbnail(thumbnailSize: Int, parent: ViewGroup): View {
            val inflater = parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.landscape_organizer_landscape_item, parent, false)
            val thumbNailSection = view.findViewById<View>(R.id.thumbnail_section)
            val thumbnailLayout = thumbNailSection.getLayoutParams()
            thumbnailLayout.width = thumbnailSize.toFloat().roundToInt()
            thumbnailLayout.height = thumbnailSize.toFloat().roundToInt()
            // The section's LayoutParams object is also set on the root view, so both share one
            // instance with the same square size.
            view.setLayoutParams(thumbnailLayout)
            return view
        }
    }
}
