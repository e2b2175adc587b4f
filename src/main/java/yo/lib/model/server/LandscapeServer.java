package yo.lib.model.server;

/**
 * The landscape server: a photo landscape is known by the URL of its page there.
 */
public final class LandscapeServer {
    private LandscapeServer() {
    }

    public static String resolvePhotoLandscapeUrl(String shortId) {
        return YoServer.geti().getLandscapeServerUrl() + "/l/" + shortId;
    }
}
