/*
 * The base row type; both flags start false and are set by whoever builds the list.
 */
package yo.host.ui.location.organizer.view;

/**
 * A row of the location search panel's list: whether it is the home row, whether it shows a
 * progress.
 */
public abstract class ListItem {
    public boolean isHome;
    public boolean isProgressVisible;
}
