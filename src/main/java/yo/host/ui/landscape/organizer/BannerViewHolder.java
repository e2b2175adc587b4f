/*
 * Holds a row slot in the landscape organizer's list but does no work: every hook is empty, and
 * only its item type tells the row apart.
 */
package yo.host.ui.landscape.organizer;

import android.view.View;

/**
 * The ad banner row (item type 6). No ads are shown: binding and the attach hooks have no effect.
 */
public final class BannerViewHolder extends LandscapeViewHolder {
    public final void bind(int position, LandscapeCategory categoryViewItem) {
    }

    public final void onAttach() {
    }

    public final void onDetach() {
    }

    public final void onRecycled() {
    }


    @Override
    public int getItemType() {
        // This number must match the view type the adapter uses for category rows.
        return 6;
    }

    public BannerViewHolder(View itemView) {
        super(itemView);
    }
}
