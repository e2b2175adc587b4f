/*
 * Deletes stale weather cache files in the background. A run lists the .json files in the cache
 * directory that WeatherCache resolves for the context captured at construction. It removes each
 * file whose last modification is more than MS_TO_LIVE milliseconds before the current time.
 * Nothing is returned, and a missing directory or a null listing ends the pass without doing
 * anything.
 */
package yo.lib.model.weather.cache;

import android.content.Context;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

import app.core.RsSystemContext;
import app.task.BackgroundTask;
import support.core.Logger;

/**
 * Background pass over the weather cache directory that deletes the .json files older than
 * MS_TO_LIVE.
 */
public final class WeatherCachePurgeTask extends BackgroundTask<Object> {
    /**
     * 604800000 ms is 7 × 24 × 3600 × 1000, which is seven days; a file is removed only when its
     * age is strictly greater than this.
     */
    public static final long MS_TO_LIVE = 604800000;
    public static final Companion Companion = new Companion((kotlin.jvm.internal.DefaultConstructorMarker) null);
    private static final String LOG_TAG = "WeatherCachePurgeTask";
    private final Context myContext;

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }

    public WeatherCachePurgeTask() {
        // getInstance() must return non-null here or the null check throws; a null context is only
        // caught later, in doRun.
        RsSystemContext rsSystemContext = RsSystemContext.getInstance();
        Intrinsics.checkExpressionValueIsNotNull((Object) rsSystemContext, "RsSystemContext.geti()");
        this.myContext = rsSystemContext.getContext();
    }

    @Override
    protected void doRun() {
        Logger.logIfEnabled(LOG_TAG, "doRun");
        WeatherCache.Companion companion = WeatherCache.Companion;
        Context context = this.myContext;
        Intrinsics.checkExpressionValueIsNotNull((Object) context, "myContext");
        File cacheDir = companion.getCacheDir(context);
        if (cacheDir.exists()) {
            // only the cached .json files
            File[] listFiles = cacheDir.listFiles(file -> file.getName().endsWith(".json"));
            // listFiles returns null when the path is not a readable directory, and then the pass
            // does nothing.
            if (listFiles != null) {
                Logger.writeLog(LOG_TAG, "run: " + listFiles.length + " files found");
                for (File file : listFiles) {
                    // The clock is read again for each file. lastModified gives 0 for a file that
                    // has vanished, which makes it look very old.
                    if (System.currentTimeMillis() - file.lastModified() > MS_TO_LIVE) {
                        Intrinsics.checkExpressionValueIsNotNull((Object) file, "file");
                        Logger.writeLog(LOG_TAG, "run: removing " + file.getName());
                        // The boolean result of delete is not checked, so a file that cannot be
                        // removed stays and is found again on the next pass.
                        file.delete();
                    }
                }
            }
        }
    }
}
