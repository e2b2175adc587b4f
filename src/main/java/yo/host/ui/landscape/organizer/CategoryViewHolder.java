package yo.host.ui.landscape.organizer;

import android.view.View;

/**
 * Its item type is 6, and binding and the attach hooks have no effect.
 */
public final class CategoryViewHolder extends LandscapeViewHolder {
    public final void bind(int position, LandscapeCategory categoryViewItem) {
    }

    public final void onAttach() {
    }

    public final void onDetach() {
    }


    @Override
    public int getItemType() {
        // This number must match the view type the adapter uses for category rows.
        return 6;
    }

    public CategoryViewHolder(View itemView) {
        super(itemView);
    }
}
