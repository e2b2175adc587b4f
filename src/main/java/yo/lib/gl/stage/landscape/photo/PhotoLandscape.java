package yo.lib.gl.stage.landscape.photo;

/**
 * A photo landscape. Its id is the URL of its page on the landscape server,
 * LandscapeServer.resolvePhotoLandscapeUrl(shortId) = server + "/l/" + shortId.
 */
public class PhotoLandscape {

    /**
     * The short id of a photo landscape id: its last path segment, e.g. "2469" for
     * "http://landscape.app.example/l/2469". The downloaded files of the landscape are kept in a
     * folder of that name.
     */
    public static String parseShortId(String landscapeId) {
        String id = landscapeId;
        while (id.endsWith("/")) {
            id = id.substring(0, id.length() - 1);
        }
        return id.substring(id.lastIndexOf('/') + 1);
    }
}
