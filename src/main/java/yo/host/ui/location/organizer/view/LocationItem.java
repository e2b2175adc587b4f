/*
 * A mutable row model, filled in by the list's builder and read by the view's adapter. showAction
 * adds the action text, isEditable adds the star, and showInfo enables the title's long press;
 * weather may be null.
 */
package yo.host.ui.location.organizer.view;

import yo.host.ui.location.organizer.weatherload.WeatherItem;

/**
 * A location of the list (home, a recent or favorite, a suggestion): its texts and icons, its
 * local time and weather, and which of its controls show.
 */
public class LocationItem extends ListItem {
    public String locationId;
    public String title;
    public String subtitle;
    public int iconId;
    public int actionIconId;
    public String actionText;
    public String timeText;
    public WeatherItem weather;
    public boolean isFavorite;
    public boolean isEditable;
    public boolean isIconClickable;
    public boolean isWeatherLoading;
    public boolean showAction;
    public boolean showInfo;

    @Override
    public String toString() {
        return "LocationItem[" + locationId + ", " + title + "]";
    }
}
