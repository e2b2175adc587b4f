/*
 * A ListUtil.Condition that matches a row only when it is a LocationItem with the given id. Any
 * other kind of row, such as an ad, never matches, because instanceof is checked before the cast.
 */
package yo.host.ui.location.organizer;

import app.core.util.ListUtil;

import yo.host.ui.location.organizer.view.ListItem;
import yo.host.ui.location.organizer.view.LocationItem;

/**
 * Finds the row of a location in the search panel's list.
 */
class WeatherMatcher extends ListUtil.Condition<ListItem> {
    private final String locationId;

    WeatherMatcher(LocationSearchController controller, String locationId) {
        this.locationId = locationId;
    }

    @Override
    protected boolean condition() {
        return getItem() instanceof LocationItem && locationId.equals(((LocationItem) getItem()).locationId);
    }
}
