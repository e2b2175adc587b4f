/*
 * Maps a landscape's short id to its page URL, its thumbnail URL and its folder in the cache, and
 * downloads its landscape file on demand. Every URL is built from YoServer's current server URL:
 * the server URL, then /landscape/l/, then the short id. A URL built later therefore follows a
 * changed server setting. requestLandscapeFile() ties these together: it takes the short id,
 * checks the cache path and fetches the page URL only on a miss.
 */
package yo.lib.model.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import app.core.ParamMap;
import app.core.RsSystemContext;
import common.io.util.StreamUtil;
import s.a.download.DownloadLoader;
import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * The landscape server: a photo landscape is known by the URL of its page there.
 */
public final class LandscapeServer {
    /**
     * The parameters every landscape server request carries.
     */
    public static ParamMap defaultParams;

    private LandscapeServer() {
    }

    public static String resolvePhotoLandscapeUrl(String shortId) {
        return YoServer.geti().getLandscapeServerUrl() + "/l/" + shortId;
    }

    /**
     * A file or folder of the landscape cache, the downloaded landscapes in the app's cache
     * folder: resolveFile("landscape") holds one folder per photo landscape, named by its short id.
     */
    public static File resolveFile(String path) {
        return new File(RsSystemContext.getInstance().getContext().getCacheDir(), path);
    }

    /**
     * The landscape file (.yla) of a server photo landscape, whose id is the URL of its page: it is
     * downloaded from its short id's page on the landscape server that the settings name into the
     * landscape's folder of the landscape cache, unless that holds it already. It blocks, so it runs
     * off the main and GL threads.
     */
    public static synchronized File requestLandscapeFile(String landscapeId) throws IOException {
        String shortId = getShortId(landscapeId);
        // The path is the cache folder, then landscape/, the short id as the folder name, and the
        // short id plus the suffix as the file name.
        File file = resolveFile("landscape/" + shortId + "/" + shortId + LandscapeInfo.FILE_NAME_SUFFIX);
        // Here a download reaches this path only by the rename below, after the copy has run, so a
        // file found here is returned with no network call.
        if (file.isFile()) return file;
        try (Response response = DownloadLoader.getSharedHttpClient().newCall(new Request.Builder().url(resolvePhotoLandscapeUrl(shortId)).build()).execute()) {
            // OkHttp counts only 2xx codes as successful; any other code throws with that code and
            // the URL before any file is made.
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + ", " + response.request().url());
            File tmpFile = new File(file.getPath() + ".download");
            // Creates the landscape's folder on its first download.
            file.getParentFile().mkdirs();
            StreamUtil.copy(response.body().byteStream(), new FileOutputStream(tmpFile));
            // A failed rename throws; try-with-resources closes the response on both paths.
            if (!tmpFile.renameTo(file)) throw new IOException("Can't write " + file);
        }
        return file;
    }

    /**
     * The thumbnail of a photo landscape: thumb.jpg on its page.
     */
    public static String resolvePhotoThumbnailUrl(String shortId) {
        return resolvePhotoLandscapeUrl(shortId) + "/thumb.jpg";
    }

    public static String getShortId(String landscapeId) {
        return yo.lib.gl.stage.landscape.photo.PhotoLandscape.parseShortId(landscapeId);
    }

    /**
     * Whether the url is a landscape's page on the landscape server.
     */
    public static boolean isLandscapeUrl(String url) {
        // Compared against the current server URL, so a page URL built under an earlier server
        // setting no longer matches after setServerUrl().
        return url.startsWith(YoServer.geti().getLandscapeServerUrl() + "/l/");
    }
}
