/*
 * Gson data holder for the showcase response: groups, total group count and version timestamp.
 */
package yo.lib.model.landscape.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerShowcaseInfo {

    @SerializedName("totalGroupCount")
    public int totalGroupCount;
    @SerializedName("groups")
    public List<ServerGroupInfo> groups;
    @SerializedName("versionTimestamp")
    public String versionTimestamp;

    /**
     * Builds a new map from group id to group on every call; a later group with the same id
     * replaces an earlier one, and groups must be non-null.
     */
    public Map<Long, ServerGroupInfo> groupMap() {
        HashMap<Long, ServerGroupInfo> showcaseMap = new HashMap<>();
        for (int i = 0; i < this.groups.size(); i++) {
            ServerGroupInfo groupInfo = this.groups.get(i);
            showcaseMap.put(groupInfo.id, groupInfo);
        }
        return showcaseMap;
    }
}
