/*
 * Each call builds a new list: the Default entry first, then the providers in
 * WeatherManager.CURRENT_PROVIDERS order. Only the Default item has a description.
 */
package yo.host.ui.weather;

import java.util.ArrayList;
import java.util.List;

import app.i18n.LocaleManager;
import yo.host.ui.weather.provider.ProviderItem;
import yo.lib.model.weather.WeatherManager;

/**
 * The current weather providers to choose from: "Default" (id "", described by the provider it
 * stands for), then each current provider.
 */
public final class CurrentProviderList {
    private CurrentProviderList() {
    }

    public static List<ProviderItem> build(String defaultProviderId) {
        List<ProviderItem> list = new ArrayList<>();
        // defaultProviderId only supplies this entry's description; the entry's own id stays "".
        list.add(new ProviderItem("", LocaleManager.translate("Default"), WeatherManager.getProviderName(defaultProviderId)));
        for (String id : WeatherManager.CURRENT_PROVIDERS) {
            list.add(new ProviderItem(id, WeatherManager.getProviderName(id), null));
        }
        return list;
    }
}
