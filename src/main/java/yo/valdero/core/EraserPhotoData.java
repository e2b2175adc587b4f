/*
 * The editor's screens share one mutable object whose id starts as the info's id. setLandscapePath
 * replaces the id and the info after a save, keeping the manifest. getUri parses whatever id is
 * current.
 */
package yo.valdero.core;

import android.graphics.Bitmap;
import android.net.Uri;

import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * The photo landscape the editor works on: its info (photoDiscovery, with the manifest), the
 * photo, and the photo with the sky erased (erasedPhoto, whose transparent pixels are the sky).
 * A landscape made from a built-in photo has its raw resource id; one that the user made or
 * imported has the uri of its file, its id.
 */
public class EraserPhotoData {
    public LandscapeInfo photoDiscovery;
    public String landscapeId;
    public int resourceId;
    public Bitmap photo;
    public Bitmap erasedPhoto;
    /**
     * What the editor shows when it opens; none asks the editor to load the photo data.
     */
    public Object showEvent;
    /**
     * Fixed at construction: true for a picture just turned into a landscape, false for a file
     * that was opened.
     */
    private final boolean newLandscape;

    public EraserPhotoData(LandscapeInfo info, boolean newLandscape) {
        this.photoDiscovery = info;
        this.landscapeId = info.getId();
        this.newLandscape = newLandscape;
    }

    public boolean isResource() {
        // A resourceId of 0 means the landscape doesn't come from a built-in photo.
        return resourceId != 0;
    }

    /**
     * A photo landscape the user makes is never a paid one.
     */
    public boolean isPremium() {
        return false;
    }

    public boolean isNewLandscape() {
        return newLandscape;
    }

    public Uri getUri() {
        // Reflects the latest id, so after setLandscapePath it is the saved file's uri.
        return Uri.parse(landscapeId);
    }

    /**
     * The landscape's file after a save: its id becomes the file's uri.
     */
    public void setLandscapePath(Uri uri) {
        landscapeId = uri.toString();
        // A new info replaces the old one, and its manifest is carried over when the old info had
        // one.
        LandscapeInfo info = new LandscapeInfo(landscapeId);
        if (photoDiscovery.getManifest() != null) {
            info.setManifest(photoDiscovery.getManifest());
        }
        photoDiscovery = info;
    }

    @Override
    public String toString() {
        return "EraserPhotoData: id=" + landscapeId + ", resource=" + resourceId + ", new=" + newLandscape;
    }
}
