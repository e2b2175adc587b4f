/*
 * Chooses the load task for a landscape id. URLs and absolute file paths become a
 * PhotoLandscapeLoadTask with a parsed Uri, and any other id goes to LandscapeClassLoadTask.
 */
package yo.lib.gl.stage.landscape;

import android.net.Uri;

import com.crashlytics.android.Crashlytics;

import rs.lib.util.FileUtils;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeLoadTask;

public class LandscapeLoadTaskFactory {
    public static LandscapeLoadTask build(YoStage stage, String landscapeId) {
        // Special ids such as #global and #random must be resolved before this call; the id is
        // recorded in Crashlytics before throwing.
        if (landscapeId.startsWith("#")) {
            Crashlytics.setString("landscapeId", landscapeId);
            throw new IllegalArgumentException("unexpected landscape id");
        }
        Uri uri;
        boolean fileName = landscapeId.startsWith("/");
        if (FileUtils.isAbsoluteUrl(landscapeId)) {
            uri = Uri.parse(landscapeId);
        } else if (fileName) {
            uri = Uri.parse(LandscapeInfo.FILE_SCHEME_PREFIX + landscapeId);
        } else {
            uri = null;
        }
        return uri != null ? new PhotoLandscapeLoadTask(stage, uri) : new LandscapeClassLoadTask(stage, landscapeId);
    }
}
