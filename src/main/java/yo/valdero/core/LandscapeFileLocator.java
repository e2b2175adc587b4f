/*
 * Maps folder codes and landscape names to File paths. getDirPath is the one switch every other
 * method goes through. Codes 1 and 4 sit under a folder named after the app on shared external
 * storage, 3 under the app's private files and 5 under its private cache; any other code throws.
 * locate, the getFile overloads and getDirectory only join a folder path with a name, so nothing
 * here creates folders or writes, and existsLandscape is the only call that touches the disk.
 */
package yo.valdero.core;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import yo.host.model.HostModel;
import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * Where the landscape files (.yla) are on the device's shared storage, in the app's folder
 * (SkyPane, or SkyPanePro for the unlimited edition): folder 1 holds the user's own landscapes,
 * folder 4 the imported ones.
 */
public class LandscapeFileLocator {
    public static final int DIR_MY = 1;
    /**
     * Downloaded photo landscapes and their thumbnails, in the app's own files.
     */
    public static final int DIR_PHOTO_CACHE = 3;
    public static final int DIR_IMPORTED = 4;
    /**
     * Files the photo editor writes before they replace a landscape's file.
     */
    public static final int DIR_TEMP = 5;

    private final Context context;

    public LandscapeFileLocator(Context context) {
        this.context = context;
    }

    public String getDirPath(int dir) {
        // appDir is built on every call, even for the private codes whose paths ignore it. Its
        // name comes from HostModel.getAppName(), so the shared folder follows whatever that
        // returns.
        File appDir = new File(Environment.getExternalStorageDirectory(), HostModel.getAppName());
        switch (dir) {
            case DIR_MY:
                return new File(appDir, "my").getAbsolutePath();
            case DIR_PHOTO_CACHE:
                return new File(context.getFilesDir(), "landscape").getAbsolutePath();
            case DIR_TEMP:
                return new File(context.getCacheDir(), "landscape_temp").getAbsolutePath();
            case DIR_IMPORTED:
                return new File(appDir, "imported").getAbsolutePath();
            default:
                // Codes with no case, such as 2, throw instead of producing a path.
                throw new IllegalArgumentException("Unknown landscape dir " + dir);
        }
    }

    /**
     * The landscape file name in folder dir: name plus ".yla".
     */
    public File locate(String name, int dir) {
        return new File(getDirPath(dir), name + LandscapeInfo.FILE_NAME_SUFFIX);
    }

    public File getFile(String name, int dir) {
        return locate(name, dir);
    }

    /**
     * The thumbnail file of a landscape, in the cache folder; ThumbnailTask makes it from the
     * landscape's photo.
     */
    public File getFile(LandscapeInfo info) {
        // Unlike the other overloads this takes no folder code and always uses getCacheDir. It
        // appends the thumbnail suffix to the full file name, e.g. "Beach.yla" followed by that
        // suffix.
        return new File(getCacheDir(), getFileName(info) + LandscapeInfo.THUMBNAIL_FILE_SUFFIX);
    }

    /**
     * The file of the landscape in folder dir, under its file name.
     */
    public File getFile(LandscapeInfo info, int dir) {
        return new File(getDirPath(dir), getFileName(info));
    }

    public boolean existsLandscape(EraserPhotoData data, int dir) {
        // The name checked is that of the landscape held in data, looked up in folder dir.
        return getFile(data.photoDiscovery, dir).exists();
    }

    public File getDirectory(int dir) {
        return new File(getDirPath(dir));
    }

    public File getCacheDir() {
        // This is a separate folder from DIR_TEMP's "landscape_temp", although both live in the
        // app's cache dir.
        return new File(context.getCacheDir(), "landscape_thumbs");
    }

    /**
     * The file name of a landscape file, e.g. "Beach.yla", from its file or document uri.
     */
    public static String getFileName(LandscapeInfo info) {
        // The id falls back in when the uri has no path segment. For landscapes from
        // LandscapeInfoReader the id is the full uri string, so the cut below still leaves the
        // name.
        String path = info.getUri().getLastPathSegment();
        if (path == null) {
            path = info.getId();
        }
        // The later of the last '/' and the last ':' wins: "primary:Pics/Beach.yla" gives
        // "Beach.yla". With neither present the max is -1, so the whole string is kept.
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf(':')) + 1);
    }

    /**
     * Told when the landscape being edited has been written to its file.
     */
    public interface Listener {
        void onLandscapeSaved(boolean success);
    }
}
