/*
 * Supplies the "random" category, which holds a single "#random" item whose thumbnail shows the
 * landscape that the app's random rotation is displaying, or the next one once its switch time has
 * come. filter leaves the caller's list untouched and returns a new list with this category
 * appended. refreshThumbnail later updates that same item in place, so it expects a category built
 * by filter.
 */
package yo.host.ui.landscape.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.i18n.LocaleManager;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import yo.host.Host;
import yo.host.RandomLandscape;
import yo.host.ui.landscape.organizer.LandscapeCategory;
import yo.host.ui.landscape.organizer.LandscapeItem;
import yo.host.ui.landscape.filter.ItemFilter;
import yo.lib.model.server.LandscapeServer;

public final class RandomLandscapeRepository implements ItemFilter {

    /**
     * Only decides whether the category is marked new. The "#random" item is added whether or not
     * this is set.
     */
    private boolean randomEnabled;

    static {
        new Companion(null);
    }

    public final void setRandomEnabled(boolean isEnabled) {
        this.randomEnabled = isEnabled;
    }

    @Override
    public List<LandscapeCategory> filter(List<LandscapeCategory> list) {
        LandscapeCategory category = new LandscapeCategory("random", LocaleManager.translate("Random"));
        if (randomEnabled) {
            category.isNew = true;
        }

        LandscapeItem item = new LandscapeItem("random", "#random");
        item.thumbnailUrl = getCurrentThumbnailUrl();
        ArrayList<LandscapeItem> items = new ArrayList<>(1);
        items.add(item);
        category.items = items;
        // Kotlin's plus copies the input into a new list with the category added at the end, so
        // the caller must use the returned list.
        return CollectionsKt.plus((Collection) list, (Object) category);
    }

    public final void refreshThumbnail(LandscapeCategory categoryViewItem) {
        // Assumes the category has at least one item and that the first one is the "#random" item
        // that filter created.
        LandscapeItem liveLandscapeItem = categoryViewItem.items.get(0);
        liveLandscapeItem.thumbnailUrl = getCurrentThumbnailUrl();
    }

    private final String getCurrentThumbnailUrl() {
        Host host = Host.getInstance();
        RandomLandscape randomLandscape = host.getAppState().getRandomLandscape();
        String id = randomLandscape.getCurrentId();
        String nextId = randomLandscape.getNextId();
        // Once the switch time is reached the upcoming landscape is shown instead
        if (randomLandscape.isSwitchTimeReached() && nextId != null) {
            id = nextId;
        }
        // If the rotation has no id, the thumbnail URL is null. Otherwise the id is shortened and
        // then turned into a photo thumbnail URL.
        if (id != null) {
            id = LandscapeServer.getShortId(id);
            id = LandscapeServer.resolvePhotoThumbnailUrl(id);
        }
        return id;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The public constructor takes a marker argument and delegates to the private no-argument
         * constructor; the static initializer above uses it with null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
