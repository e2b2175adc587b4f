/*
 * Provides the "Recent" landscapes. loadItems reads locator directory 4 and then the "imported"
 * storage folder, pins every item, and keeps the list for getItems. filter adds an empty, reversed
 * "Recent" category without using the loaded items.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;

import java.io.File;
import java.util.Collections;
import java.util.List;

import app.core.AppConfig;
import app.core.util.ListUtil;
import app.i18n.LocaleManager;

import yo.host.ui.landscape.filter.ItemFilter;
import yo.host.ui.landscape.organizer.LandscapeCategory;
import yo.host.ui.landscape.organizer.LandscapeItem;
import yo.valdero.core.LandscapeFileLocator;

public class RecentLandscapeRepository implements ItemFilter {
    private LandscapeFileLocator fileResolver;
    private LandscapeItemLoader itemLoader;
    private final LandscapeStorageLoader storedLoader;
    private List<LandscapeItem> items;

    public RecentLandscapeRepository(Context context) {
        fileResolver = new LandscapeFileLocator(context);
        itemLoader = new LandscapeItemLoader("recent", context);
        storedLoader = new LandscapeStorageLoader(context, "recent");
    }

    @Override
    public List<LandscapeCategory> filter(List<LandscapeCategory> categories) {
        LandscapeCategory category = new LandscapeCategory("recent", LocaleManager.translate("Recent"));
        // Only the category header is created here; its item list is an immutable empty list.
        category.items = Collections.emptyList();
        category.reversed = true;
        categories.add(category);

        return categories;
    }

    /**
     * Directory items come first, followed by storage items sorted newest first. getItems returns
     * null until this method has run.
     */
    public List<LandscapeItem> loadItems() {
        long t = System.currentTimeMillis();

        File file = new File(fileResolver.getDirPath(4));
        List<LandscapeItem> items1 = itemLoader.loadFromFile(file);
        // Adds nothing when document storage is unavailable or its "imported" folder is missing.
        items1.addAll(storedLoader.loadItems());

        ListUtil.forEach(items1, new ListUtil.ItemRunnable<LandscapeItem>() {
            @Override
            public void run() {
                getItem().pinned = true;
            }
        });

        items = items1;
        AppConfig.logFormat("ImportedLandscapeRepository", "loadInfoAndViewItems: finished with %d items in %d ms", items1.size(), System.currentTimeMillis() - t);

        return items1;
    }

    public List<LandscapeItem> getItems() {
        return items;
    }
}
