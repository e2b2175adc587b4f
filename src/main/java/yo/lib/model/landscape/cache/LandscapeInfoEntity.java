package yo.lib.model.landscape.cache;

import yo.lib.gl.stage.landscape.LandscapeViewInfo;

public class LandscapeInfoEntity {

    public String landscapeId;

    public boolean isNew;

    /**
     * Defaults to true, so a new entity counts as already notified unless set otherwise.
     */
    public boolean isNotified = true;

    public boolean isReloadPending;

    public long timestamp;

    public LandscapeViewInfo.OrientationInfo portraitOrientationInfo = new LandscapeViewInfo.OrientationInfo();

    public LandscapeViewInfo.OrientationInfo landscapeOrientationInfo = new LandscapeViewInfo.OrientationInfo();

    public long filesExpirationGmt;
}
