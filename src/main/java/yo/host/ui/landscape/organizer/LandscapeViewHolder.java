/*
 * RecyclerView holder base whose subclasses report an integer item type, such as 3 for the error
 * row.
 */
package yo.host.ui.landscape.organizer;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class LandscapeViewHolder extends RecyclerView.ViewHolder {
    public abstract int getItemType();

    public LandscapeViewHolder(View itemView) {
        super(itemView);
    }
}
