/*
 * A plain value holder whose fields are set once in the constructor. CurrentProviderList and
 * ForecastProviderList create the items.
 */
package yo.host.ui.weather.provider;

/**
 * A weather provider offered in a list: its id ("" for the default), name and an optional
 * description (null for none).
 */
public class ProviderItem {
    public final String id;
    public final String name;
    public final String description;

    public ProviderItem(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }
}
