/*
 * Loads organizer thumbnails into ImageViews with Picasso, with rounded corners from
 * R.dimen.organizer_thumbnail_radius. load picks a path by item kind. Content and local landscapes
 * load at the configured thumbnail size; on failure a ThumbnailTask generates a thumbnail file in
 * the cache dir, and thumbnailEvents then announces the item for rebinding. Other items load
 * straight from their URL. Every requested URL is kept in loadedUrls, which drives tag
 * cancellation and cache invalidation, either at dispose or when a static idle timer started by
 * startDisposeTimer fires. setSettings must supply the thumbnail size before local, content or
 * generated thumbnails are loaded.
 */
package yo.host.ui.landscape.thumbnail;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import lib.landscape.thumbnail.ThumbnailTask;

import rs.lib.util.Utils;

import app.core.AppConfig;
import app.core.RsSystemContext;
import s.a.download.InternetAccess;
import app.signal.Signal;
import engine.display.Point2;
import support.core.DebugFlags;
import app.event.Event;
import app.event.Listener;
import s.a.i0.time.IdleTimer;
import app.core.util.ListUtil;

import yo.app.R;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.valdero.core.LandscapeFileLocator;
import yo.host.ui.landscape.organizer.LandscapeItem;

public class LandscapeThumbnailLoader {
    private Picasso picasso;
    private List<String> loadedUrls = new ArrayList<>();
    /**
     * Thumbnail generation tasks in flight, keyed by the item's thumbnailUrl. An entry blocks
     * further Picasso loads and generation for that URL until the task reports a file or an error.
     */
    private Map<String, ThumbnailTask> pendingRequests = new ConcurrentHashMap<>();
    private Point2 thumbnailSize;
    /**
     * Dispatched with a null payload on the handler thread through notifyRunnable.
     */
    public Signal changeSignal = new Signal<>();
    public Signal<ThumbnailReadyEvent> thumbnailEvents = new Signal<>();
    private boolean disposed;
    /**
     * Distinct URLs passed to onLoadFailed; the set's size decides when changeSignal is posted.
     */
    private Set<String> failedUrls = new HashSet<>();
    /**
     * Callback of the latest loadUrl call for each URL; a new call for the same URL replaces the
     * entry.
     */
    private Map<String, ThumbnailCallback> downloadCallbacks = new HashMap<>();
    private Handler handler;
    private Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            LandscapeThumbnailLoader.this.changeSignal.dispatch(null);
        }
    };
    private final RoundedCornersTransformation transformation;
    private final LandscapeFileLocator cacheHelper;
    /**
     * Static so it outlives the instance that started it. The next constructor stops it, keeping
     * cached thumbnails for the new loader, while a timer that expires invalidates the earlier
     * instance's URLs through CacheDisposeListener.
     */
    private static IdleTimer disposeTimer;

    public LandscapeThumbnailLoader(Context context) {
        this.handler = RsSystemContext.getInstance().getHandler();

        if (disposeTimer != null) {
            AppConfig.debug("LandscapeThumbnailLoader", "init: removing dispose timer");
            disposeTimer.stop();
            disposeTimer.getTickSignal().removeAll();
            disposeTimer = null;
        }
        this.cacheHelper = new LandscapeFileLocator(context);
        this.picasso = Picasso.get();
        int adjustedRadius = context.getResources().getDimensionPixelSize(R.dimen.organizer_thumbnail_radius);
        this.transformation = new RoundedCornersTransformation(adjustedRadius, 0, RoundedCornersTransformation.CornerType.ALL);
    }

    public void startDisposeTimer() {
        AppConfig.debug("LandscapeThumbnailLoader", "startDisposeTimer: ...");
        Utils.drainQueue();
        // The delay is 1000 ms × 60 × 10 = 600 000 ms (ten minutes), or 10 000 ms when
        // DebugFlags.analyticsEnabled is set.
        disposeTimer = new IdleTimer(1000L * (DebugFlags.analyticsEnabled ? 1 : 60) * 10, 1);
        // The listener holds this instance's Picasso and loadedUrls list, so the URLs can still be
        // invalidated after the loader is disposed.
        CacheDisposeListener listener = new CacheDisposeListener(this.picasso, this.loadedUrls);
        disposeTimer.getTickSignal().add(listener);
        disposeTimer.start();
    }

    public void dispose(boolean clearCache) {
        Utils.drainQueue();
        // Set before cancelling so that a ThumbnailTask finishing afterwards dispatches no event.
        this.disposed = true;
        this.thumbnailEvents.removeAll();
        this.changeSignal.removeAll();
        cancelAll();
        if (clearCache) {
            clearCache(this.picasso, this.loadedUrls);
        }
    }

    private static void clearCache(final Picasso picasso, final List<String> loadedUrls) {
        AppConfig.info("LandscapeThumbnailLoader", "clearCache: items %d", Integer.valueOf(loadedUrls.size()));
        // Invalidation runs only while a dispose timer is set. Clearing the field makes it run at
        // most once per timer, whether it is reached from dispose or from the timer tick.
        if (disposeTimer == null) {
            return;
        }
        disposeTimer.stop();
        disposeTimer = null;
        if (!loadedUrls.isEmpty()) {
            ListUtil.forEach(loadedUrls, new ListUtil.ItemRunnable<String>() {
                @Override
                public void run() {
                    // Picasso.invalidate drops the cached bitmap for this URI, so the next load
                    // fetches or decodes it again.
                    picasso.invalidate(Uri.parse(getItem()));
                }
            });
        }
        AppConfig.debug("LandscapeThumbnailLoader", "clearCache: finished");
    }

    public void cancelAll() {
        for (int i = 0; i < this.loadedUrls.size(); i++) {
            // loadUrl tags each request with its URL string, so cancelling by each loaded URL
            // cancels those requests.
            this.picasso.cancelTag(this.loadedUrls.get(i));
        }
    }

    /**
     * The item's thumbnailUrl serves as URL, Picasso tag and pending-task key. Content URLs and local
     * landscapes go first; remote ones are skipped while internet access is locked.
     */
    public void load(Context context, int position, final LandscapeItem item, ImageView target) {
        Utils.drainQueue();
        // The list keeps each URL once, however many times the item is bound.
        if (!this.loadedUrls.contains(item.thumbnailUrl)) {
            this.loadedUrls.add(item.thumbnailUrl);
        }

        if (LandscapeInfo.isContentUrl(item.landscapeId)) {
            loadContent(position, item, target);
            return;
        }

        if (item.landscapeInfo != null && LandscapeInfo.isLocal(item.landscapeInfo.getId())) {
            loadLocal(position, target, item);
            return;
        }

        if (InternetAccess.isAccessLocked() && LandscapeInfo.isRemote(item.landscapeId)) {
            return;
        }

        loadUrl(context, item.thumbnailUrl, target);
    }


    private void loadUrl(Context context, String thumbnailUrl, ImageView target) {
        ThumbnailCallback callback = new ThumbnailCallback(thumbnailUrl);
        this.downloadCallbacks.put(thumbnailUrl, callback);
        Picasso picasso = this.picasso;
        boolean logEnabled = DebugFlags.logEnabled;
        // Cancelling any earlier request on this view keeps a recycled ImageView from receiving a
        // previous item's image.
        picasso.cancelRequest(target);
        // fit() sizes the image to the target's measured bounds, unlike loadContent and loadLocal,
        // which use the thumbnailSize from setSettings.
        picasso.load(thumbnailUrl).tag(thumbnailUrl).fit().transform(this.transformation).placeholder(R.drawable.landscape_thumb_placeholder).into(target, callback);
    }

    private void loadContent(final int position, final LandscapeItem item, ImageView target) {
        // The placeholder is set first so the view shows it even when the pending-task check below
        // returns early; the task's ready event later triggers a rebind.
        target.setImageResource(R.drawable.landscape_thumb_placeholder);
        ThumbnailTask request = this.pendingRequests.get(item.thumbnailUrl);
        if (request != null) {
            return;
        }
        // On a load error the thumbnail is generated from the landscape itself; position is the
        // one given at bind time and travels on in the ready event.
        this.picasso.load(item.thumbnailUrl).centerCrop().resize(Math.round(this.thumbnailSize.x), Math.round(this.thumbnailSize.y)).transform(this.transformation).placeholder(R.drawable.landscape_thumb_placeholder).into(target, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Exception e) {
                LandscapeThumbnailLoader.this.downloadThumbnail(position, item);
            }
        });
    }

    /**
     * Same steps as loadContent; only the branch in load that selects it differs.
     */
    private void loadLocal(final int position, ImageView target, final LandscapeItem item) {
        target.setImageResource(R.drawable.landscape_thumb_placeholder);
        ThumbnailTask request = this.pendingRequests.get(item.thumbnailUrl);
        if (request != null) {
            return;
        }
        this.picasso.load(item.thumbnailUrl).centerCrop().resize(Math.round(this.thumbnailSize.x), Math.round(this.thumbnailSize.y)).transform(this.transformation).placeholder(R.drawable.landscape_thumb_placeholder).into(target, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Exception e) {
                LandscapeThumbnailLoader.this.downloadThumbnail(position, item);
            }
        });
    }

    private void downloadThumbnail(final int position, final LandscapeItem item) {
        Uri uri;
        Utils.drainQueue();
        LandscapeInfo info = item.landscapeInfo;
        // Deduplicates generation: a URL already in pendingRequests has a task running.
        if (this.pendingRequests.containsKey(item.thumbnailUrl)) {
            return;
        }
        ThumbnailTask locationRequest = new ThumbnailTask();
        locationRequest.setLandscapeInfo(info);
        // Removing the entry on error lets a later bind try again. On success the entry is removed
        // before the ready event, so the rebind is not skipped.
        locationRequest.onError.add(error -> this.pendingRequests.remove(item.thumbnailUrl));
        locationRequest.onFileReady.add(file -> {
            AppConfig.info("LandscapeThumbnailLoader", "onThumbFileReady: %s", file);
            this.pendingRequests.remove(item.thumbnailUrl);
            if (this.disposed) {
                return;
            }
            // The generated file URL joins loadedUrls so that cache invalidation covers it as
            // well.
            this.loadedUrls.add("file://" + file.getAbsolutePath());
            this.thumbnailEvents.dispatch(new ThumbnailReadyEvent(position, item));
        });
        locationRequest.setCacheDir(this.cacheHelper.getCacheDir());
        // Registered before execute, so any call arriving while the task runs returns at the check
        // above.
        this.pendingRequests.put(item.thumbnailUrl, locationRequest);
        LandscapeInfo landscapeInfo = item.landscapeInfo;
        // A local file path takes precedence over the landscape's URI. The task arguments are the
        // URI string and the rounded width and height; e.g. a size of 180.4 × 120.6 gives "180"
        // and "121".
        if (landscapeInfo.getLocalPath() != null) {
            uri = Uri.parse("file://" + landscapeInfo.getLocalPath());
        } else {
            uri = landscapeInfo.getUri();
        }
        locationRequest.execute(new String[]{uri.toString(), String.valueOf(Math.round(this.thumbnailSize.x)), String.valueOf(Math.round(this.thumbnailSize.y))});
    }

    private void onLoadFailed(String url) {
        if (this.disposed || this.failedUrls.contains(url)) {
            return;
        }
        this.failedUrls.add(url);
        // changeSignal is posted only when the set reaches exactly two distinct URLs; the first
        // URL (size 1) and a third (size 3) post nothing.
        boolean batchReady = 2 == this.failedUrls.size();
        if (batchReady) {
            this.handler.post(this.notifyRunnable);
        }
    }

    public void setSettings(Point2 settings) {
        this.thumbnailSize = settings;
    }

    /**
     * Tick listener of the dispose timer; it holds the Picasso instance and the URL list directly
     * rather than the loader.
     */
    protected static class CacheDisposeListener implements Listener<Event> {
        private final Picasso picasso;
        private final List<String> urls;

        public CacheDisposeListener(Picasso picasso, List<String> urls) {
            this.picasso = picasso;
            this.urls = urls;
        }

        @Override
        public void onEvent(Event e) {
            clearCache(this.picasso, this.urls);
        }
    }

    private class ThumbnailCallback implements Callback {
        private final String url;

        public ThumbnailCallback(String url) {
            this.url = url;
        }

        @Override
        public void onSuccess() {
            LandscapeThumbnailLoader.this.onLoadFailed(this.url);
        }

        @Override
        public void onError(Exception e) {
            AppConfig.error("LandscapeThumbnailLoader", "download: onError %s", this.url);
            LandscapeThumbnailLoader.this.onLoadFailed(this.url);
        }
    }

    /**
     * Tells listeners that a generated thumbnail exists for item, carrying the adapter position
     * captured when it was requested.
     */
    public static class ThumbnailReadyEvent extends Event {

        public LandscapeItem item;
        public int position;

        public ThumbnailReadyEvent(int position, LandscapeItem item) {
            super(Event.Companion.getChange());
            this.position = position;
            this.item = item;
        }
    }
}
