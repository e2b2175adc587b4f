/*
 * Binds the "Random landscape" card. The card shows the first landscape of a category with its
 * favorite state, fixed translated texts and a "new" badge, and clicks are forwarded to the view
 * model. The icon is sized as a square whose side equals the card's measured height. Picasso then
 * loads the thumbnail into it with the left corners rounded and a center crop. The placeholder
 * bitmap is built once per holder and cached, so later binds reuse it whatever height they pass.
 */
package yo.host.ui.landscape.organizer

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.squareup.picasso.Picasso
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import app.i18n.LocaleManager
import yo.app.R
import yo.host.ui.landscape.organizer2.LandscapeOrganizerViewModel

class RandomCardHolder(itemView: View, viewModel: LandscapeOrganizerViewModel) : LandscapeViewHolder(itemView) {
    private val viewModel: LandscapeOrganizerViewModel
    private val context: Context
    private val resources: Resources
        get() = context.resources
    private val selectorView: View
    private val titleView: TextView
    private val summaryView: TextView
    private val newBadge: View
    private val iconView: ImageView
    private var cachedPlaceholder: Drawable? = null

    init {
        this.viewModel = viewModel
        context = itemView.context
        selectorView = itemView.findViewById(R.id.selector)
        titleView = itemView.findViewById(R.id.title)
        summaryView = itemView.findViewById(R.id.summary)
        newBadge = itemView.findViewById(R.id.iv_new)
        iconView = itemView.findViewById(R.id.icon)
    }

    fun bind(viewItem: LandscapeCategory) {
        // An empty items list throws IndexOutOfBoundsException here.
        val landscape = viewItem.items[0]
        selectorView.setActivated(landscape.favorite)
        // adapterPosition is read when the click happens, so it reflects the row's position at
        // that moment, not at bind time.
        itemView.setOnClickListener({ viewModel.onItemClick(this.adapterPosition, landscape) })
        titleView.setText(LocaleManager.translate("Random landscape"))
        summaryView.setText(LocaleManager.translate("New landscape every day"))
        newBadge.setVisibility(if (viewItem.isNew) View.VISIBLE else View.GONE)

        // alter image size and crop it
        val cardView = itemView.findViewById<View>(R.id.photo_landscape_card)
        // Measuring with 0, 0 (UNSPECIFIED) gives the card's natural height without regard to its
        // parent.
        cardView.measure(0, 0)
        val height = cardView.getMeasuredHeight()
        val params = iconView.getLayoutParams()
        params.width = height
        params.height = height
        iconView.setLayoutParams(params)
        val placeholder = createPlaceholder(height)
        val radius = resources.getDimensionPixelSize(R.dimen.organizer_thumbnail_radius)
        val transform = RoundedCornersTransformation(radius, 0, RoundedCornersTransformation.CornerType.LEFT)
        // resize plus centerCrop fills the height-by-height square. The transformation rounds only
        // the left corners, with no margin.
        Picasso.get().load(landscape.thumbnailUrl)
            .transform(transform)
            .resize(height, height)
            .centerCrop()
            .placeholder(placeholder)
            .into(iconView)
    }

    private fun createPlaceholder(h: Int): Drawable {
        if (cachedPlaceholder == null) {
            val source = (ContextCompat.getDrawable(itemView.context, R.drawable.new_york_no_ads) as BitmapDrawable).bitmap
            // The source is scaled to height h with its aspect ratio kept. For example, a 400x200
            // source with h = 100 gives s = 0.5 and a scaled size of 200x100.
            val s = h / source.getHeight().toFloat()
            val scaled = Bitmap.createScaledBitmap(source, Math.round(source.width * s), h, true)
            val cropped: Bitmap?
            if ((source.width > h)) {
                // The square is cut from the horizontal middle. In the example, the x offset is
                // (200 - 100) / 2 = 50.
                cropped = Bitmap.createBitmap(scaled, (scaled.width - h) / 2, 0, h, h)
            } else {
                // The scaled height already equals h, so the y offset here is 0.
                cropped = Bitmap.createBitmap(scaled, 0, (scaled.height - h) / 2, h, h)
            }
            scaled.recycle()
            cachedPlaceholder = BitmapDrawable(this.resources, cropped)
        }
        return checkNotNull(cachedPlaceholder)
    }

    override fun getItemType(): Int = 5
}
