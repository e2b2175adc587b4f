/*
 * RecyclerView holder base whose subclasses fill their views from a category and one of its items
 * at a given adapter position.
 */
package yo.host.ui.landscape.organizer;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BindableViewHolder extends RecyclerView.ViewHolder {
    public abstract void bind(int position, LandscapeCategory landscapeCategory, LandscapeItem landscapeItem);

    public BindableViewHolder(View itemView) {
        super(itemView);
    }
}
