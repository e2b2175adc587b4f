/*
 * Turns a landscape directory into organizer items of one source type. loadFromFile parses the
 * directory into LandscapeInfo entries and registers them in the shared LandscapeInfoCollection.
 * It then converts each entry into a LandscapeItem with a title and a thumbnail path.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.core.RsSystemContext;

import lib.landscape.loader.LandscapeDirLoader;

import yo.host.ui.landscape.organizer.LandscapeItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.valdero.core.LandscapeFileLocator;

public class LandscapeItemLoader {
    private LandscapeFileLocator fileResolver;
    private final String sourceType;
    public LandscapeItemLoader(String sourceType, Context context) {
        this.sourceType = sourceType;
        fileResolver = new LandscapeFileLocator(context);
    }

    public List<LandscapeItem> toItems(List<LandscapeInfo> list) {
        List<LandscapeItem> result = new ArrayList<>(list.size()+1);
        for (int i = 0; i < list.size(); i++) {
            LandscapeInfo info = list.get(i);
            result.add(createItem(sourceType, info, fileResolver));
        }

        return result;
    }

    /**
     * Adds only ids not already in the collection, so existing entries are never replaced. The
     * work runs at once on the UI thread; otherwise it is posted to the handler and may finish
     * after loadFromFile returns.
     */
    public void registerInCollection(List<LandscapeInfo> list) {
        Runnable runnable = () -> {
            LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
            int n = list.size();
            for (int i = 0; i < n; i++) {
                LandscapeInfo info = list.get(i);
                if (collection.get(info.getId()) != null) {
                    continue;
                }
                collection.put(info);
            }
        };

        if (RsSystemContext.getInstance().isUiThread()) {
            runnable.run();
        } else {
            RsSystemContext.getInstance().getHandler().post(runnable);
        }
    }

    public static LandscapeItem createItem(String type, LandscapeInfo info, LandscapeFileLocator fileResolver) {
        LandscapeItem item = new LandscapeItem(type, info.getId());
        item.landscapeInfo = info;
        item.thumbnailUrl = "file://" + fileResolver.getFile(info).getAbsolutePath();
        item.title = info.getManifest().getName();
        return item;
    }

    public List<LandscapeItem> loadFromFile(File file) {
        LandscapeDirLoader parser = new LandscapeDirLoader();
        List<LandscapeInfo> list = parser.load(file);
        registerInCollection(list);
        return toItems(list);
    }
}
