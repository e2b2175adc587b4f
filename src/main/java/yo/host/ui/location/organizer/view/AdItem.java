/*
 * A row that holds only an ad unit id; the search view draws such rows as empty.
 */
package yo.host.ui.location.organizer.view;

/**
 * The list's ad slot, of the ad unit given.
 */
public class AdItem extends ListItem {
    public final String adUnitId;

    public AdItem(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
