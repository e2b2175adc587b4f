/*
 * A mutable pair of app widget id and location id, which WidgetManager reads from and writes to
 * the options.
 */
package yo.widget;

/**
 * One home-screen widget placed by the user: the Android app widget id and the location it shows
 * ("#home" for the home location).
 */
public class WidgetInfo {
    public int id;
    public String locationId;

    public WidgetInfo(int id, String locationId) {
        this.id = id;
        this.locationId = locationId;
    }
}
