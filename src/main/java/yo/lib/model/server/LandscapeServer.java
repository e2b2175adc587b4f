package yo.lib.model.server;

import java.io.File;

import app.core.ParamMap;
import app.core.RsSystemContext;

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
        return url.startsWith(YoServer.geti().getLandscapeServerUrl() + "/l/");
    }
}
