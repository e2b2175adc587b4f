/*
 * Builds a landscape whose view holds one land part: a sprite of the given photo texture, scaled
 * evenly so the photo spans the landscape's width. doLayout runs once after attach and again on
 * each later layout. parseShortId reduces a landscape id to its last path segment.
 */
package yo.lib.gl.stage.landscape.photo;

import app.sprite.BaseTexture;
import app.sprite.Sprite;
import app.sprite.Texture;
import engine.display.DisplayObject;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;

/**
 * A photo landscape: its land is the photo, as wide as the landscape. Its id is the uri of its
 * landscape file, or the URL of its page on the landscape server,
 * LandscapeServer.resolvePhotoLandscapeUrl(shortId) = server + "/l/" + shortId.
 */
public class PhotoLandscape extends Landscape {
    private final BaseTexture photo;

    public PhotoLandscape(BaseTexture photo) {
        this.photo = photo;
    }

    @Override
    protected void doInit() {
        LandscapeView view = new LandscapeView(this);
        setView(view);
        view.addLandPart(new LandPart("photo") {
            @Override
            protected DisplayObject doCreateDob() {
                return new Sprite(new Texture(photo, null));
            }

            @Override
            protected void doAfterAttach() {
                doLayout();
            }

            @Override
            protected void doLayout() {
                // Example: a landscape 1080 wide over a photo 2160 wide gives 0.5 on both axes,
                // which keeps the photo's aspect ratio.
                float scale = getLandscape().getWidth() / photo.getWidth();
                dob.setScaleX(scale);
                dob.setScaleY(scale);
            }
        });
    }

    /**
     * The short id of a photo landscape id: its last path segment, e.g. "2469" for
     * "http://landscape.app.example/l/2469". The downloaded files of the landscape are kept in a
     * folder of that name.
     */
    public static String parseShortId(String landscapeId) {
        String id = landscapeId;
        // Trailing slashes are stripped first, so "a/b/" still yields "b"; an id with no slash
        // comes back whole, since lastIndexOf gives -1 and the substring starts at 0.
        while (id.endsWith("/")) {
            id = id.substring(0, id.length() - 1);
        }
        return id.substring(id.lastIndexOf('/') + 1);
    }
}
