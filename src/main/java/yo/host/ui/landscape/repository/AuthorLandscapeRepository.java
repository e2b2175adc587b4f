/*
 * Supplies the user's own "author" landscapes. loadItems first migrates legacy files, then gathers
 * items from the local landscape directory and, in debug builds, also from document storage.
 * filter adds a pinned "My landscapes" category to the organizer's list. setSelection must be
 * called before filter or loadItems, since both read the selected landscape id from it. Loaded
 * items are kept in items, while the id lookup map used by findItem is replaced on the handler's
 * thread, and findItem calls Utils.drainQueue before reading that map.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;
import android.os.Handler;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.AppConfig;
import app.core.RsSystemContext;
import app.core.util.ListUtil;
import app.i18n.LocaleManager;
import app.core.platform.util.PermissionUtil;

import rs.lib.util.Utils;

import yo.host.model.OptionsManager;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.LandscapeStorage;
import yo.host.ui.landscape.filter.ItemFilter;
import yo.host.ui.landscape.organizer.LandscapeCategory;
import yo.host.ui.landscape.organizer.LandscapeItem;
import yo.host.ui.landscape.organizer.LandscapeItems;
import yo.host.Host;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.valdero.core.LandscapeFileLocator;

public class AuthorLandscapeRepository implements ItemFilter {
    private LandscapeFileLocator fileResolver;
    private Context context = RsSystemContext.getInstance().getContext();
    private LandscapeItemLoader itemLoader;
    private LandscapeOrganizerParams selection;
    private List<LandscapeItem> items;
    private Map<String, LandscapeItem> itemsById = new HashMap<>();
    private Handler handler = RsSystemContext.getInstance().getHandler();
    private final LandscapeStorageLoader storedLoader;

    public AuthorLandscapeRepository(Context context) {
        fileResolver = new LandscapeFileLocator(context);
        itemLoader = new LandscapeItemLoader("author", context);
        storedLoader = new LandscapeStorageLoader(context, "author");
    }

    private boolean isInOwnFolder(String url) {
        LandscapeStorage storage = Host.getInstance().getModel().getLandscapeManager();
        if (storage.isAvailable()) {
            DocumentFile dir = storage.getDir("my");
            if (dir == null) {
                return false;
            }
            return url.startsWith(dir.getUri().toString());
        }

        return url.startsWith("file://" + new LandscapeFileLocator(context).getDirPath(1));
    }

    @Override
    public List<LandscapeCategory> filter(List<LandscapeCategory> categories) {
        LandscapeCategory category = new LandscapeCategory("author", LocaleManager.translate("My landscapes"));
        category.checked = false;
        category.pinned = true;
        boolean sup = !selection.selectionMode;
        category.locked = sup;
        category.items = Collections.emptyList();
        boolean hasPermission = PermissionUtil.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
        // Debug builds also count available document storage as permission.
        if (AppConfig.debugEnabled) {
            hasPermission |= Host.getInstance().getModel().getLandscapeManager().isAvailable();
        }
        if (hasPermission) {
            if (selection.getSelectedLandscapeId() != null && isInOwnFolder(selection.getSelectedLandscapeId())
                    && LandscapeInfoCollection.geti().get(selection.getSelectedLandscapeId()) != null) {
                category.locked = false;
                category.visible = true;
                category.items = new ArrayList<LandscapeItem>();

                LandscapeInfo selectedItem = LandscapeInfoCollection.geti().get(selection.getSelectedLandscapeId());
                LandscapeFileLocator fileResolver = new LandscapeFileLocator(context);
                category.items.add(LandscapeItemLoader.createItem("author", selectedItem, fileResolver));

                // Two extra entries follow the selected landscape
                for (int i = 0; i < 2; i++) {
                    category.items.add(LandscapeItems.create("author", Integer.toString(i)));
                }
            } else {
                category.reversed = true;
            }
        }

        categories.add(category);
        return categories;
    }

    /**
     * Migration runs first so that files copied out of the legacy folder appear in the directory
     * read below. Stored references to the old paths are rewritten on the handler thread, using
     * the map from old URL to new URL.
     */
    public List<LandscapeItem> loadItems() {
        long t = System.currentTimeMillis();

        LandscapeMigrationHelper migrationHelper = new LandscapeMigrationHelper();
        if (migrationHelper.hasLegacyFiles()) {
            AppConfig.logFormat("UserLandscapeRepository", "loadInfoAndViewItems: finished ok=%b", migrationHelper.migrate(context));
            OptionsManager options = Host.getInstance().getModel().getModelSync();
            Map<String, String> map = migrationHelper.getMigratedFiles();
            if (!map.isEmpty()) {
                handler.post(() -> options.updateLandscapeReferences(map));
            }
        }

        List<LandscapeItem> items1 = new ArrayList<>();
        if (AppConfig.debugEnabled) {
            items1.addAll(storedLoader.loadItems());
        }

        File file = new File(fileResolver.getDirPath(1));
        items1.addAll(itemLoader.loadFromFile(file));

        Map<String, LandscapeItem> byId = new HashMap<>();
        // Marks every loaded item selected, pinned and available, flags as favorite the one
        // matching the current selection, and indexes each by landscape id. On a duplicate id the
        // later item wins, so directory items replace stored ones with the same id.
        ListUtil.forEach(items1, new ListUtil.ItemRunnable<LandscapeItem>() {
            @Override
            public void run() {
                item.selected = true;
                item.pinned = true;
                item.available = true;
                item.favorite = item.landscapeId.equals(selection.getSelectedLandscapeId());
                byId.put(item.landscapeId, item);
            }
        });

        items = items1;
        // The lookup map is swapped in on the handler's thread
        handler.post(() -> {
            itemsById = byId;
        });

        AppConfig.logFormat("UserLandscapeRepository", "loadInfoAndViewItems: finished with %d items in %d ms", items1.size(), System.currentTimeMillis() - t);

        return items1;
    }

    public LandscapeItem findItem(String id) {
        Utils.drainQueue();
        return itemsById.get(id);
    }

    public List<LandscapeItem> getItems() {
        return items;
    }

    public void setSelection(LandscapeOrganizerParams selection) {
        this.selection = selection;
    }
}
