/*
 * Declares what the editor shares between screens: the erased photo data, the landscape file
 * locator, and a save and a load that report back through callbacks.
 */
package app.valdero.data;

import yo.valdero.core.EraserPhotoData;
import yo.valdero.core.LandscapeFileLocator;

/**
 * What the editor's screens share through their activity: the photo landscape being edited, its
 * loading and its saving.
 */
public interface ValdeRoDataHolder {
    EraserPhotoData getEraserPhotoData();

    LandscapeFileLocator getRepository();

    void save(SaveCallback callback);

    void load(int requestId, boolean reload, LoadCallback callback);

    interface SaveCallback {
        void onSaved(boolean success);
    }

    interface LoadCallback {
        void onLoaded(EraserPhotoData data);
    }
}
