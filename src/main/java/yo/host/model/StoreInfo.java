/*
 * Two mutable static fields describe the build; they start as the Play Store and a non-debug
 * build, and any code can reassign them.
 */
package yo.host.model;

/**
 * What build this is: the store it is published in and whether it is a debug build.
 */
public final class StoreInfo {
    public static HostModel.StoreType storeType = HostModel.StoreType.PLAY_STORE;
    public static Boolean debugBuild = false;

    private StoreInfo() {
    }
}
