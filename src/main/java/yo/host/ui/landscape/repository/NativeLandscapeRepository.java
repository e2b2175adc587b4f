/*
 * Builds the "native" category of the landscape organizer: an optional leading "Default" item for
 * the current location, then one item per id from NativeLandscapeIds, each with a translated title
 * and a thumbnail URL. setConfig must run before filter or loadItems, because the fields it sets
 * decide whether the default item is added. A thumbnail is a bundled asset for native ids, a file
 * in the locator's directory for other ids, or a remote image for ids that begin with "http".
 */
package yo.host.ui.landscape.repository;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.AppConfig;
import app.i18n.LocaleManager;

import host.model.landscape.natives.NativeLandscapeIds;
import rs.lib.util.Utils;
import yo.host.Host;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.organizer.LandscapeCategory;
import yo.host.ui.landscape.organizer.LandscapeItem;
import yo.host.ui.landscape.filter.ItemFilter;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.valdero.core.LandscapeFileLocator;

public class NativeLandscapeRepository implements ItemFilter {
    /**
     * Set only by setConfig. Until then liveSource is null, so loadItems adds no default item.
     */
    private boolean liveEnabled;
    private String landscapeId;
    private String liveSource;
    private LandscapeFileLocator valdeRo;

    public NativeLandscapeRepository(Context context) {
        valdeRo = new LandscapeFileLocator(context);
    }

    @Override
    public List<LandscapeCategory> filter(List<LandscapeCategory> list) {
        LandscapeCategory categoryViewItem = new LandscapeCategory("native", LocaleManager.translate("Live landscapes"));
        categoryViewItem.items = loadItems();
        list.add(categoryViewItem);
        return list;
    }

    public void setConfig(LandscapeOrganizerParams config) {
        liveEnabled = config.showDefaultLandscape;
        landscapeId = config.locationId;
        liveSource = config.resolvedLocationId;
    }

    public List<LandscapeItem> loadItems() {
        AppConfig.info("NativeLandscapeRepository", "loadItems: started");
        long startTime = System.currentTimeMillis();
        List<String> skyboxLandscapeList = NativeLandscapeIds.getIds();
        // The extra slot is for the optional default item that goes before the native ids.
        List<LandscapeItem> list = new ArrayList<>(skyboxLandscapeList.size() + 1);
        // The default item is added only when a resolved location id exists and the default
        // landscape is meant to be shown.
        if (liveSource != null && liveEnabled) {
            String id = Host.getInstance().getAppState().resolveLandscapeId(landscapeId);
            // When the location has no landscape of its own, the village landscape is used.
            if (id == null) {
                id = "com.yowindow.village";
            }
            Utils.assertNotNull(id, "landscapeId can NOT be null");
            LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
            String caption;
            // With a manifest the caption reads like "Default (Village)", where the name in
            // brackets is the translated manifest name; without one it is just the translated
            // "Default".
            if (info != null && info.getManifest() != null) {
                caption = LocaleManager.translate("Default") + " (" + LocaleManager.translate(info.getManifest().getName()) + ")";
            } else {
                caption = LocaleManager.translate("Default");
            }
            LandscapeItem item = new LandscapeItem("native", id);
            item.landscapeInfo = info;
            // The caption is stored in title and the thumbnail in thumbnailUrl.
            item.title = caption;
            item.premium = true;
            // Without info no thumbnail can be resolved, so thumbnailUrl stays unset.
            if (info != null) {
                item.thumbnailUrl = getThumbnailUrl(info);
            }
            list.add(item);
        }

        if (skyboxLandscapeList != null) {
            // Every id listed by NativeLandscapeIds is expected to have an entry in
            // LandscapeInfoCollection with a manifest, since both are dereferenced without checks.
            for (String skyboxId : skyboxLandscapeList) {
                LandscapeInfo info = LandscapeInfoCollection.geti().get(skyboxId);
                String landscapeName = LocaleManager.translate(info.getManifest().getName());
                LandscapeItem item = new LandscapeItem("native", info.getId());
                item.landscapeInfo = info;
                item.title = landscapeName;
                item.thumbnailUrl = getThumbnailUrl(info);
                list.add(item);
            }
        }

        long stopTime = System.currentTimeMillis();
        AppConfig.debug("NativeLandscapeRepository", "loadItems: finished in %d ms", stopTime - startTime);
        return list;
    }

    private String getThumbnailUrl(LandscapeInfo info) {
        // Native ids go to the asset thumbnail. For any other id the file name is the id's last
        // path segment plus ".thumb_new2", inside directory 3 of the locator. An id that begins
        // with "http" replaces that path with the id followed by "/thumb.jpg".
        if (LandscapeInfo.isNative(info.getId())) {
            return getAssetThumbnailUrl(info.getId());
        } else {
            String landscapeId = info.getId();
            String landscapeDirPath = valdeRo.getDirPath(3);
            String uriStr = Uri.parse(landscapeId).getLastPathSegment();
            String url = "file://" + new File(landscapeDirPath + File.separator + uriStr + ".thumb_new2").getAbsolutePath();
            if (landscapeId.startsWith("http") || landscapeId.startsWith("https")) {
                url = landscapeId + "/thumb.jpg";
            }
            return url;
        }
    }

    private static String getAssetThumbnailUrl(String id){
        return "file:///android_asset/landscape/thumb/"+ id.substring(id.lastIndexOf(".")+1, id.length())+".jpg";
    }
}
