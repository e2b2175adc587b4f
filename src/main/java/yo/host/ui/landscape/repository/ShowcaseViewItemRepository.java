/*
 * Turns the showcase from YoRepository's showcase repository into landscape categories and
 * publishes them as a Resource through resultState. loadMore sets the state to loading and runs
 * the repository's update task inside a CompositeTask. When that task ends, handleUpdateFinished
 * either publishes an error or appends a background step that builds, sorts and adds banners to
 * the categories, and then publishes success. filter copies the last successful categories into a
 * caller's list, or starts the first load when there is no state yet. Only one load may run at a
 * time, and updateTasks being non-null marks it.
 */
package yo.host.ui.landscape.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.AppConfig;
import app.i18n.LocaleManager;
import support.core.DebugFlags;
import app.event.Event;
import app.event.Listener;
import task.CompositeTask;
import task.Task2;
import task.TaskEvent;
import app.task.BackgroundTask;
import app.task.ResultTask;
import app.core.util.ListUtil;

import rs.lib.util.Utils;
import yo.host.Host;
import yo.host.model.LicenseState;
import yo.host.settings.DeviceCheck;
import yo.host.ui.landscape.organizer.LandscapeCategory;
import yo.host.ui.landscape.organizer.LandscapeItem;
import yo.host.ui.landscape.organizer2.ObserveOnceLiveData;
import yo.host.ui.landscape.filter.ItemFilter;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.api.model.ServerGroupInfo;
import yo.lib.model.landscape.api.model.ServerLandscapeInfo;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.Showcase;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LandscapeServer;

public class ShowcaseViewItemRepository implements ItemFilter {
    /**
     * Non-null from the start of loadMore until the error path or the prepare task's doFinish
     * clears it; loadMore throws while it is set.
     */
    private CompositeTask updateTasks;
    /**
     * A null value means no load has been requested yet, which filter and hasMore both treat as a
     * special case.
     */
    private MutableLiveData<Resource<List<LandscapeCategory>>> resultState;
    /**
     * Replaced by prepareResults, and the same list object is handed out as the success data.
     */
    private List<LandscapeCategory> items = new ArrayList<LandscapeCategory>();
    /**
     * Runs when the repository's update task finishes and passes that task's result to
     * handleUpdateFinished. The result is cast to Showcase and may be null.
     */
    private Listener updateFinishListener = (Listener<Event>) event -> handleUpdateFinished((Showcase) ((ResultTask) ((TaskEvent) event).getTask()).getResult());
    private int totalGroupCount;


    public ShowcaseViewItemRepository() {
        super();
        this.resultState = new ObserveOnceLiveData<Resource<List<LandscapeCategory>>>();
    }

    /**
     * Runs on a background thread, as doRun of the prepare task. Each category's count is set to
     * its group index, so the sort keeps server order among categories with the same new flag.
     */
    private void prepareResults() {
        long time = System.currentTimeMillis();
        List<LandscapeCategory> categories = new ArrayList<LandscapeCategory>();
        Showcase showcase = YoRepository.geti().getShowcaseRepository().getShowcase();
        int i = 0;
        for (i = 0; i < showcase.groups.size(); ++i) {
            LandscapeCategory category = this.toCategoryItem(showcase.groups.get(i));
            category.count = i;
            categories.add(category);
        }

        // New categories go first, otherwise the original group order is kept
        Collections.sort(categories, (o1, o2) -> {
            if (o1.isNew && !o2.isNew) {
                return -1;
            }
            if (!o1.isNew && o2.isNew) {
                return 1;
            }
            return o1.count - o2.count;
        });
        this.addAds(categories);
        this.items = categories;
        this.totalGroupCount = showcase.entity.groupCount;
        AppConfig.verbose("ShowcaseViewItemRepository", "prepareResults: finished in %d ms", System.currentTimeMillis() - time);
    }

    /**
     * True when nothing has loaded yet, when the last load failed, or when fewer categories are
     * held than the showcase's group count.
     */
    public boolean hasMore() {
        boolean result = false;
        if(this.resultState.getValue() == null || this.resultState.getValue().isError() || this.items.size() < this.totalGroupCount) {
            result = true;
        }

        return result;
    }

    @Override
    public List<LandscapeCategory> filter(List<LandscapeCategory> list) {
        Resource<List<LandscapeCategory>> state = this.getState().getValue();
        // Banners in the stored result are dropped and addAds inserts them again into the merged
        // list, so their positions depend on what the caller's list already held.
        if(LandscapeShowcaseRepository.sIsEnabled && state != null && state.isSuccess()) {
            List<LandscapeCategory> categories = state.getData();
            if(categories != null) {
                for (int i = 0; i < categories.size() ; i++) {
                    if (!"banner".equals(categories.get(i).categoryId)) {
                        list.add(categories.get(i));
                    }
                }

                this.addAds(list);
            }
        }
        else if(LandscapeShowcaseRepository.sIsEnabled && state == null) {
            // With no state yet, the first load is started and the list goes back without showcase
            // categories; they arrive later through getState.
            this.loadMore(2);
        }

        return list;
    }

    private List<LandscapeCategory> addAds(List<LandscapeCategory> list) {
        String adMobUnitBanner2;
        // Banners are added only when the config store reports that the app is not licensed.
        if(!Host.getInstance().getModel().getConfigStore().isNotLicensed()) {
            return list;
        }

        // Example: with 5 categories the first banner goes to index 1 and the size becomes 6, then
        // the second goes to index 5, just before the last one. With 2 categories only the first
        // banner fits, and an empty list gets none.
        if(list.size() > 0) {
            list.add(1, this.createBannerItem("YOUR_ADMOB_BANNER_UNIT_ID_1"));
        }

        if(list.size() > 3) {
            adMobUnitBanner2 = "YOUR_ADMOB_BANNER_UNIT_ID_2";
            list.add(list.size() - 1, this.createBannerItem(adMobUnitBanner2));
        }

        return list;
    }

    public void loadMore(int count) {
        AppConfig.info("ShowcaseViewItemRepository", "loadMore:");
        Utils.drainQueue();
        if(this.resultState.getValue() != null) {
            // The assertion and the exception below both reject a second load while one is
            // running.
            Utils.assertTrue(this.resultState.getValue().isLoading() ^ true, "Already loading");
        }

        if(this.updateTasks != null) {
            throw new IllegalStateException("Task already running");
        }

        this.resultState.setValue(Resource.loading());
        Task2 updateTask = YoRepository.geti().getShowcaseRepository().requestUpdateTask();
        updateTask.onFinishSignal.add(this.updateFinishListener);
        this.updateTasks = new CompositeTask();
        this.updateTasks.add(updateTask);
        // The repository may return a task that is already running; it is started only when it is
        // not.
        if(!updateTask.isRunning()) {
            updateTask.start();
        }

        this.updateTasks.start();
    }

    /**
     * The result counts as ok when either a fresh showcase arrived or a cached one exists. When
     * only the cached one is left, items stay as they were until prepareResults replaces them.
     */
    private void handleUpdateFinished(Showcase updatedShowcase) {
        boolean ok;
        Showcase currentShowcase = YoRepository.geti().getShowcaseRepository().getShowcase();
        if(updatedShowcase == null && currentShowcase == null) {
            ok = false;
        }
        else {
            ok = true;
        }

        AppConfig.debug("ShowcaseViewItemRepository", "handleUpdateTaskFinished: ok=%b", ok);
        if(updatedShowcase != null) {
            this.items.clear();
            this.totalGroupCount = 0;
        }

        if(!ok) {
            // updateTasks is cleared before the error is published, so a retry started by an
            // observer of that change is not rejected by loadMore.
            this.updateTasks = null;
            this.resultState.setValue(Resource.error(null));
            return;
        }

        BackgroundTask prepareTask = new BackgroundTask() {
            @Override
            protected void doFinish(TaskEvent event) {
                ShowcaseViewItemRepository.this.updateTasks = null;
                ShowcaseViewItemRepository.this.resultState.setValue(Resource.success(ShowcaseViewItemRepository.this.items));
            }

            @Override
            protected void doRun() {
                ShowcaseViewItemRepository.this.prepareResults();
            }
        };
        // The prepare step is added to the running composite, so updateTasks stays set until its
        // doFinish publishes success on completion.
        this.updateTasks.add(prepareTask, false, "successive");
    }

    private LandscapeCategory toCategoryItem(GroupEntity entity) {
        String groupId = Long.toString(entity.groupId);
        ServerGroupInfo serverInfo = entity.serverInfo;
        LocalGroupInfo localInfo = entity.localInfo;
        LandscapeCategory result = new LandscapeCategory(groupId, LocaleManager.translate(serverInfo.name));
        result.expanded = true;
        result.premium = serverInfo.isPremium;
        // A group is new only when its local flag is set and it was stored less than 14 days ago.
        // Example: a group stored 3 days ago with the flag set is new, and its timestamp holds
        // those 3 days in milliseconds.
        long time = TimeUnit.DAYS.toMillis(14);
        long timeDiff = System.currentTimeMillis() - localInfo.timestamp;
        boolean isNew = true;
        if(timeDiff >= time || !localInfo.isNew) {
             isNew = false;
        }

        result.isNew = isNew;
        if(isNew) {
            result.timestamp = timeDiff;
        }

        List<LandscapeItem> items = new ArrayList<LandscapeItem>();
        LandscapeInfoCollection infoCollection = LandscapeInfoCollection.geti();
        LicenseState licenseState = Host.getInstance().getModel().getConfigStore();
        boolean deviceCheck = DeviceCheck.isUnlocked();
        for(int i = 0;i < serverInfo.landscapes.size(); ++i) {
            ServerLandscapeInfo serverLandscapeInfo = (ServerLandscapeInfo)serverInfo.landscapes.get(i);
            LandscapeItem item = toLandscapeItem(groupId, serverLandscapeInfo);
            boolean flag;
            // A landscape without its own premium flag inherits the group's one
            if(serverLandscapeInfo.isPremium == null && result.premium) {
                flag = true;
            }
            else {
                // A missing flag on a landscape of a non-premium group counts as false.
                flag = serverLandscapeInfo.isPremium != null && serverLandscapeInfo.isPremium.booleanValue();
            }

            item.expanded = flag;
            // expanded stays true only for premium landscapes after the first one, and only when
            // the device check is not unlocked and the user is not licensed.
            if(i == 0 || deviceCheck || licenseState.isLicensed()) {
                item.expanded = false;
            }

            flag = false;
            LandscapeInfo landscapeInfo = infoCollection.get(item.landscapeId);
            // In a group that is not new, a landscape added to the info collection less than 14
            // days ago takes its locked value from the info's isNew flag; all other items are left
            // unlocked.
            if(!result.isNew && landscapeInfo != null && System.currentTimeMillis() - landscapeInfo.getTimestamp() < time) {
                flag = true;
            }

            item.locked = flag;
            if(flag && landscapeInfo != null) {
                item.locked = landscapeInfo.isNew();
            }

            items.add(item);
        }

        result.items = items;
        return result;
    }

    /**
     * Reuses LandscapeItem fields: title holds the name, thumbnailUrl the thumbnail,
     * timestamp the download count, downloading marks group 13 and downloaded marks a night view.
     */
    public static LandscapeItem toLandscapeItem(String groupId, ServerLandscapeInfo info) {
        String id = Integer.toString(info.id);
        String url = LandscapeServer.resolvePhotoLandscapeUrl(id);
        // The item's landscapeId is the resolved photo landscape URL rather than the numeric id,
        // and that URL is also the key used to look items up in LandscapeInfoCollection.
        LandscapeItem landscapeItem = new LandscapeItem(groupId, url);
        landscapeItem.title = info.name;
        landscapeItem.available = false;
        url = LandscapeServer.resolvePhotoThumbnailUrl(id);
        boolean debug = DebugFlags.logEnabled;
        landscapeItem.thumbnailUrl = url;
        landscapeItem.timestamp = info.downloads;
        landscapeItem.downloading = "13".equalsIgnoreCase(groupId);
        String[] views = info.views;
        boolean night = false;
        if (views != null && Arrays.asList(views).contains(LandscapeViewInfo.ID_NIGHT)) {
            night = true;
        }
        landscapeItem.downloaded = night;
        return landscapeItem;
    }

    public void updateGroupNew(LandscapeCategory categoryItem) {
        Showcase showcase = YoRepository.geti().getShowcaseRepository().getShowcase();
        int groupId;

        try {
            // Banner categories and any other id that is not numeric stop here without changes.
            groupId = Integer.parseInt(categoryItem.categoryId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }

        GroupEntity entity = ListUtil.find(showcase.groups, new ListUtil.Condition<GroupEntity>() {
            @Override
            protected boolean condition() {
                return ((GroupEntity)this.item).groupId == groupId;
            }
        });
        if(entity == null) {
            return;
        }
        // The change is made in memory on the matching group entity, then saved by the repository
        // on a background task.
        entity.localInfo.isNew = categoryItem.isNew;
        entity.localInfo.isNotified = true;
        new BackgroundTask() {
            @Override
            protected void doRun() {
                YoRepository.geti().getShowcaseRepository().update(entity);
            }
        }.start();
    }

    public LiveData<Resource<List<LandscapeCategory>>> getState() {
        return this.resultState;
    }

    private LandscapeCategory createBannerItem(String adMobUnitId) {
        // The "banner" id lets filter and updateGroupNew tell these entries apart, and the ad unit
        // id is kept in description.
        LandscapeCategory categoryViewItem = new LandscapeCategory("banner", "");
        categoryViewItem.description = adMobUnitId;
        return categoryViewItem;
    }
}
