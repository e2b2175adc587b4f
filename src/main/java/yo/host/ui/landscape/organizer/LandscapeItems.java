/*
 * Builds a LandscapeItem for a category and id with added already set to true.
 */
package yo.host.ui.landscape.organizer;

public final class LandscapeItems {
    public static final LandscapeItem create(String category, String id) {
        LandscapeItem landscapeItem = new LandscapeItem(category, id);
        landscapeItem.added = true;
        return landscapeItem;
    }
}
