package yo.host.ui.landscape.selection.state.extras;

import android.content.Intent;

/**
 * Result values sent back through an Intent.
 */
public class LandscapeExtras {
    public String name;
    public String selectedId;
    public boolean modified;
    public boolean unlocked;
    public boolean galleryDiscovery;
    public boolean geoLocation;
    public int resultCode;
    public boolean hasPreview;

    /**
     * resultCode and hasPreview are not written, so a reader of the Intent never gets them. A
     * reader must use these exact key strings.
     */
    public void writeToIntent(Intent intent) {
        intent.putExtra("selectedLandscapeId", selectedId);
        intent.putExtra("extra_landscape_modified", modified);
        intent.putExtra("extra_landscape_name", name);
        intent.putExtra("extra_landscape_unlocked", unlocked);
        intent.putExtra("extra_gallery_and_camera_buttons_discovery", galleryDiscovery);
        intent.putExtra("extra_select_to_geo_location", geoLocation);
    }
}
