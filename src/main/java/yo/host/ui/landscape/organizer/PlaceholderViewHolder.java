/*
 * A LandscapeViewHolder that only wraps its view and reports item type 0.
 */
package yo.host.ui.landscape.organizer;

import android.view.View;

public final class PlaceholderViewHolder extends LandscapeViewHolder {

    @Override
    public int getItemType() {
        return 0;
    }

    public PlaceholderViewHolder(View itemView) {
        super(itemView);
    }
}
