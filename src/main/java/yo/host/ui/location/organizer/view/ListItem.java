package yo.host.ui.location.organizer.view;

/**
 * A row of the location search panel's list.
 */
public abstract class ListItem {
}
