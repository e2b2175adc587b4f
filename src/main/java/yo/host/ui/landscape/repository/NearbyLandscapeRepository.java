/*
 * Builds the "Nearby" organizer category from the photo landscapes the server reports for the
 * current location. setLocation must be called before filter, which calls loadItems and adds the
 * expanded category only when at least one item exists. Each server entry's short id is resolved
 * to a landscape URL, used as the item id, and to a thumbnail URL.
 */
package yo.host.ui.landscape.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.AppConfig;
import app.i18n.LocaleManager;

import yo.host.settings.DeviceCheck;
import yo.host.ui.landscape.filter.ItemFilter;
import yo.host.ui.landscape.organizer.LandscapeCategory;
import yo.host.ui.landscape.organizer.LandscapeItem;
import yo.host.ui.landscape.organizer.NearbyLandscapeItem;
import yo.host.Host;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.server.LandscapeServer;

public class NearbyLandscapeRepository implements ItemFilter {
    private LocationInfo location;

    @Override
    public List<LandscapeCategory> filter(List<LandscapeCategory> categories) {
        LandscapeCategory category = new LandscapeCategory("near", LocaleManager.translate("Nearby"));
        category.expanded = true;
        List<LandscapeItem> items = loadItems();
        // The category is built before the emptiness check but dropped when there are no items, so
        // "Nearby" never appears empty.
        if (!items.isEmpty()) {
            category.items = items;
        }

        if (items.isEmpty()) {
            return categories;
        }

        categories.add(category);
        return categories;
    }

    /**
     * Requires a location whose server info is present. The returned list is a new list filled
     * with the converted items.
     */
    public List<LandscapeItem> loadItems() {
        AppConfig.log("LocationLandscapeRepository", "loadItems: started");
        long t = System.currentTimeMillis();
        ServerLocationInfo.LandscapeItem[] data = location.getServerInfo().getLandscapeItems();
        List<LandscapeItem> items = new ArrayList<>();
        items.addAll(toItems(data));
        AppConfig.logFormat("LocationLandscapeRepository", "loadItems: finished in %d ms", System.currentTimeMillis() - t);

        return items;
    }

    /**
     * A null item array yields an empty list, which makes filter skip the category. Every item is
     * marked unlocked.
     */
    private List<NearbyLandscapeItem> toItems(ServerLocationInfo.LandscapeItem[] data) {
        List<NearbyLandscapeItem> items = new ArrayList<>();
        if (data == null) {
            return items;
        }

        AppConfig.logFormat("LocationLandscapeRepository", "init adapter: landscape %d", data.length);
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        Host.getInstance().getModel().getConfigStore();
        DeviceCheck.isPremium();

        for (int i = 0; i < data.length; i++) {
            ServerLocationInfo.LandscapeItem item = data[i];

            String id = LandscapeServer.resolvePhotoLandscapeUrl(item.shortId);
            // The resolved URL is both the item id and the key used to look the landscape up in
            // the collection.
            NearbyLandscapeItem adapterItem = new NearbyLandscapeItem(id);
            adapterItem.title = item.name;
            adapterItem.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(item.shortId);
            LandscapeInfo info = collection.get(id);

            String[] views = item.views;
            // downloaded marks a night view, as in the showcase items.
            adapterItem.downloaded = views != null && Arrays.asList(views).contains(LandscapeViewInfo.ID_NIGHT);
            adapterItem.unlocked = true;
            if (info != null) {
                info.hasManifest();
            }

            items.add(adapterItem);
        }

        return items;
    }

    public void setLocation(LocationInfo location) {
        this.location = location;
    }
}
