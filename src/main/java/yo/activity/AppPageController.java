package yo.activity;

import app.core2.App;
import app.core2.PermissionCallback;

import yo.app.view.ads.RewardedVideoOwner;

/**
 * App bound to a MainFragment; permission and subscription requests go through that fragment.
 */
public class AppPageController extends App {
    private RewardedVideoOwner rewardedVideo;

    public AppPageController(MainFragment fragment) {
        super(fragment.getActivity(), "app");
        this.fragment = fragment;
    }

    @Override
    protected void onContentReady() {

    }

    @Override
    public void requestPermissions(String[] permissions, PermissionCallback callback) {
        ((MainFragment)fragment).requestPermissions(permissions, callback);
    }

    @Override
    public void handleRequestCode(int resultCode) {
        ((MainFragment)fragment).openSubscriptionFlow(resultCode);
    }

    @Override
    public void dispose() {
        super.dispose();
        fragment = null;
        if(rewardedVideo != null) {
            rewardedVideo.dispose();
            rewardedVideo = null;
        }
    }

    public RewardedVideoOwner notifyInterstitialDone() {
        // Created lazily once and reused until dispose.
        if (rewardedVideo == null) {
            rewardedVideo = new RewardedVideoOwner(this);
        }
        return rewardedVideo;
    }

    @Override
    public void checkPermissions(PermissionCallback callback) {
        ((MainFragment)fragment).requestWriteStoragePermission(callback);
    }
}
