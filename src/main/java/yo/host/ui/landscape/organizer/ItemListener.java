package yo.host.ui.landscape.organizer;

import android.widget.ImageView;

/**
 * Callbacks from item rows. Positions passed on clicks come from getAdapterPosition and can be
 * NO_POSITION while the list is changing.
 */
public interface ItemListener {
    void onItemClick(int position, LandscapeItem item);
    /**
     * The receiver loads the image into img; bind asks for it only when the category is enabled
     * and a thumbnail URL is present.
     */
    void onItemImageRequested(int position, LandscapeItem item, ImageView img);
    boolean onItemLongClick(int position, LandscapeItem item);
}
