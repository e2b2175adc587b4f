/*
 * Keeps one published list of categories and an id index built from it; publish rebuilds both
 * together. A category reload replaces that category's items in place and then announces its id.
 * Anything that touches the index runs on the main thread: background loads post their results
 * back through the app's handler before they update.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import app.core.RsSystemContext;
import app.task.BackgroundTask;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.organizer.LandscapeCategory;
import yo.host.ui.landscape.organizer.LandscapeItem;
import yo.host.ui.landscape.organizer2.ObserveOnceLiveData;
import yo.host.ui.landscape.selection.state.extras.TextEntry;
import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * The organizer's categories, combined from the category sources in this order: the live
 * landscapes (native), the location's nearby ones, the user's own (author), the imported (recent),
 * random and the showcase groups. loadItems publishes the categories at once and then loads the
 * own and imported landscape files off the main thread; a category whose items change is named on
 * getCategoryUpdates. setParams must be called first.
 */
public class ViewItemRepository {
    private final NativeLandscapeRepository nativeRepository;
    private final NearbyLandscapeRepository nearbyRepository = new NearbyLandscapeRepository();
    private final AuthorLandscapeRepository authorRepository;
    private final RecentLandscapeRepository recentRepository;
    private final RandomLandscapeRepository randomRepository = new RandomLandscapeRepository();
    private final ShowcaseViewItemRepository showcaseRepository = new ShowcaseViewItemRepository();
    /**
     * The ordered category list shown by the organizer; each publish replaces it as a whole.
     */
    private final MutableLiveData<List<LandscapeCategory>> items = new MutableLiveData<>();
    private final MutableLiveData<TextEntry> categoryUpdates = new ObserveOnceLiveData<>();
    /**
     * Indexes the last published list. It is swapped for a new map rather than edited, so lookups
     * always match the list last posted.
     */
    private Map<String, LandscapeCategory> itemsById = new HashMap<>();

    /**
     * Loaded showcase groups join the categories.
     */
    private final Observer<Resource<List<LandscapeCategory>>> showcaseObserver = state -> {
        if (state.isSuccess()) {
            publish();
        }
    };

    public ViewItemRepository() {
        Context context = RsSystemContext.getInstance().getContext();
        nativeRepository = new NativeLandscapeRepository(context);
        authorRepository = new AuthorLandscapeRepository(context);
        recentRepository = new RecentLandscapeRepository(context);
        // observeForever keeps this repository registered until stopObservingShowcase runs.
        showcaseRepository.getState().observeForever(showcaseObserver);
    }

    public void setParams(LandscapeOrganizerParams params) {
        nativeRepository.setConfig(params);
        authorRepository.setSelection(params);
        nearbyRepository.setLocation(params.locationInfo);
        // Random is enabled only when the selected landscape is the random entry itself.
        randomRepository.setRandomEnabled(LandscapeInfo.ID_RANDOM.equals(params.getSelectedLandscapeId()));
    }

    public void loadItems() {
        publish();
        reloadCategory("author");
        reloadCategory("recent");
    }

    /**
     * Loads the items of one category again; author and recent read their folders off the main
     * thread.
     */
    public void reloadCategory(String categoryId) {
        // For author and recent, the files are read on a background task and the result reaches
        // updateCategory on the main thread. The category is looked up only at that point, so a
        // publish that happened in between is seen.
        if ("author".equals(categoryId) || "recent".equals(categoryId)) {
            BackgroundTask.execute(() -> {
                List<LandscapeItem> loaded = "author".equals(categoryId) ? authorRepository.loadItems() : recentRepository.loadItems();
                RsSystemContext.getInstance().getHandler().post(() -> updateCategory(categoryId, loaded));
            });
            return;
        }
        // Every other id needs a category from the last publish; unknown ids, and ids other than
        // random, native and near, do nothing.
        LandscapeCategory category = itemsById.get(categoryId);
        if (category == null) {
            return;
        }
        if ("random".equals(categoryId)) {
            randomRepository.refreshThumbnail(category);
            // Random keeps its items and only its thumbnail changes, so the same items are copied
            // back to mark the category visible and send the update.
            updateCategory(categoryId, category.items);
        } else if ("native".equals(categoryId)) {
            updateCategory(categoryId, nativeRepository.loadItems());
        } else if ("near".equals(categoryId)) {
            updateCategory(categoryId, nearbyRepository.loadItems());
        }
    }

    private void updateCategory(String categoryId, List<LandscapeItem> loaded) {
        LandscapeCategory category = itemsById.get(categoryId);
        if (category == null) {
            return;
        }
        // A copy is stored so later changes to the source list do not reach the category; the
        // category is marked visible even when the loaded list is empty.
        category.items = new ArrayList<>(loaded);
        category.visible = true;
        categoryUpdates.setValue(new TextEntry(categoryId));
    }

    private void publish() {
        List<LandscapeCategory> list = new ArrayList<>();
        // The order of these calls sets the order of the categories in the list: native, nearby,
        // author, recent, random, showcase.
        nativeRepository.filter(list);
        nearbyRepository.filter(list);
        authorRepository.filter(list);
        recentRepository.filter(list);
        // randomRepository.filter returns a list of its own, which is copied into an ArrayList
        // before the showcase step gets it.
        list = new ArrayList<>(randomRepository.filter(list));
        showcaseRepository.filter(list);
        Map<String, LandscapeCategory> byId = new HashMap<>();
        for (LandscapeCategory category : list) {
            byId.put(category.categoryId, category);
        }
        // Author and recent items loaded earlier are put into the freshly built categories, so a
        // republish (after showcase groups load, say) keeps them. When getItems returns null, the
        // category stays as built.
        fill(byId.get("author"), authorRepository.getItems());
        fill(byId.get("recent"), recentRepository.getItems());
        // The index is swapped before the list is posted, so observers reacting to the new list
        // find the same category objects by id.
        itemsById = byId;
        items.setValue(list);
    }

    private static void fill(LandscapeCategory category, List<LandscapeItem> loaded) {
        if (category != null && loaded != null) {
            category.items = new ArrayList<>(loaded);
        }
    }

    public MutableLiveData<List<LandscapeCategory>> getItems() {
        return items;
    }

    public Map<String, LandscapeCategory> getItemsById() {
        return itemsById;
    }

    public LandscapeCategory getCategory(String categoryId) {
        return itemsById.get(categoryId);
    }

    public LandscapeItem findItem(String categoryId, String landscapeId) {
        LandscapeCategory category = itemsById.get(categoryId);
        if (category == null) {
            return null;
        }
        // Only the named category is searched, and the first item with the id wins.
        for (LandscapeItem item : category.items) {
            if (item.landscapeId.equals(landscapeId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The first item of any category with the id that the filter (if any) accepts.
     */
    public LandscapeItem findItemByFilter(String landscapeId, Predicate<LandscapeItem> filter) {
        // Categories are searched in published order. For an id that is in both native and recent,
        // the native item is returned unless the filter rejects it.
        List<LandscapeCategory> list = items.getValue();
        if (list == null || landscapeId == null) {
            return null;
        }
        for (LandscapeCategory category : list) {
            for (LandscapeItem item : category.items) {
                if (landscapeId.equals(item.landscapeId) && (filter == null || filter.test(item))) {
                    return item;
                }
            }
        }
        return null;
    }

    public ShowcaseViewItemRepository getShowcaseRepository() {
        return showcaseRepository;
    }

    public LiveData<TextEntry> getCategoryUpdates() {
        return categoryUpdates;
    }

    /**
     * Call this when the repository is done with, to drop the observer added in the constructor.
     */
    public void stopObservingShowcase() {
        showcaseRepository.getState().removeObserver(showcaseObserver);
    }
}
