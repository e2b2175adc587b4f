/*
 * Shows a single-choice list of ListItem rows, each with a title, an optional HTML summary and a
 * radio button. select() sets the checked flag on the shared items, and getView later reads that
 * flag into each row's radio button. Because the state lives on the items and not on the views, it
 * survives row recycling.
 */
package yo.host.ui.landscape.dialog

import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.TextView
import lib.core.list.ListItem
import yo.app.R

class CheckedItemAdapter(context: Context, resource: Int, myItems: List<ListItem>) : ArrayAdapter<ListItem>(context, resource, myItems) {
    private val myItems: List<ListItem> = myItems
    fun select(position: Int) {
        var i = 0
        val n = myItems.size
        while (i < n) {
            // Only the item at position ends up checked; a position outside the list, such as -1,
            // leaves every item unchecked.
            myItems[i].checked = i == position
            i++
        }
        // Rebinds the visible rows so their radio buttons pick up the new flags.
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        // A recycled row is reused as is; inflation happens only when none is passed in.
        if (view == null) {
            val viewInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = viewInflater.inflate(R.layout.checked_property_view_layout, parent, false)
        }
        val resources = context.resources
        val radioMargin = resources.getDimensionPixelSize(R.dimen.dialog_item_radio_left_margin)
        val contentMargin = resources.getDimensionPixelSize(R.dimen.triple_content_margin)
        val margin = resources.getDimensionPixelSize(R.dimen.half_content_margin)

        // adjust spacing around the list item
        view!!.setPadding(radioMargin, margin, contentMargin, margin)
        val item = checkNotNull(getItem(position))
        var tv = view.findViewById<View>(R.id.title) as TextView
        tv.setText(item.title)
        // A null summary becomes an empty string, so Html.fromHtml always gets text.
        val html = item.summary ?: ""
        tv = view.findViewById<View>(R.id.summary) as TextView
        tv.setText(Html.fromHtml(html))
        // The summary view is hidden when the summary is null or empty.
        tv.setVisibility(if (TextUtils.isEmpty(item.summary)) View.GONE else View.VISIBLE)
        val button: RadioButton = view.findViewById(R.id.radio)
        button.setChecked(item.checked)

        // the radio button takes neither clicks nor focus
        button.setClickable(false)
        button.setFocusable(false)
        // The tag lets code holding only the row view get its item back.
        view.setTag(item)
        return view
    }
}
