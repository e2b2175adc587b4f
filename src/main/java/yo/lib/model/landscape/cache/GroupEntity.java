package yo.lib.model.landscape.cache;

import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.api.model.ServerGroupInfo;

public class GroupEntity {

    public int id;

    public long groupId;

    public LocalGroupInfo localInfo;

    /**
     * Id of the owning showcase, set by Showcase.convertToGroupEntity.
     */
    public long showcaseId;

    @Deprecated
    public String serverJson = "";

    public ServerGroupInfo serverInfo;
}
