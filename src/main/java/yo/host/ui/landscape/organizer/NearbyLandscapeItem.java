/*
 * A LandscapeItem fixed to category "near", flagged nearby and not available.
 */
package yo.host.ui.landscape.organizer;

public final class NearbyLandscapeItem extends LandscapeItem {

    public NearbyLandscapeItem(String id) {
        super("near", id);
        available = false;
        nearby = true;
    }
}
