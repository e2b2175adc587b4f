/*
 * Four signals, one for each row action, and each dispatches the row's ListItem. The view fires
 * them, and the panel's logic subscribes here.
 */
package yo.host.ui.location.organizer.view;

import app.signal.Signal;

/**
 * The taps on the list's rows: a row chosen, its info, its favorite star, its "use current
 * location" action.
 */
public class ItemController {
    public final Signal<ListItem> onSuggestionSelect = new Signal<>();
    public final Signal<ListItem> onInfoClick = new Signal<>();
    public final Signal<ListItem> onFavoriteClick = new Signal<>();
    public final Signal<ListItem> onLocationTrack = new Signal<>();
}
