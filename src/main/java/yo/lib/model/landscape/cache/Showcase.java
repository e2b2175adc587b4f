/*
 * Result of a Room relation query: one showcase row plus every group row whose showcaseId equals
 * the showcase's id. Static helpers turn server group data into new group entities, and the
 * version timestamp string is parsed to milliseconds.
 */
package yo.lib.model.landscape.cache;

import android.text.TextUtils;

import androidx.room.Embedded;
import androidx.room.Relation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import rs.lib.util.Utils;

import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.api.model.ServerGroupInfo;

public class Showcase {

    @Embedded
    public ShowcaseEntity entity;

    @Relation(parentColumn = "id", entityColumn = "showcaseId")
    public List<GroupEntity> groups;

    private static final String LOG_TAG = "ShowcaseWithGroups";

    /**
     * Matches each group by its server name, not its local info, and returns the first match or
     * null. Every group's serverInfo must already be set, because it is not a column and the
     * relation query leaves it empty.
     */
    public GroupEntity findGroupForName(String localName) {
        for (int i = 0; i < this.groups.size(); i++) {
            GroupEntity e = this.groups.get(i);
            LocalGroupInfo l = e.localInfo;
            ServerGroupInfo s = e.serverInfo;
            if (Utils.equalsNullSafe(s.name, localName)) {
                return e;
            }
        }
        return null;
    }

    /**
     * groupId comes from the server id, the row id stays 0 so the database assigns one on insert,
     * and local info starts empty.
     */
    public static GroupEntity convertToGroupEntity(ServerGroupInfo serverInfo, long showcaseId) {
        GroupEntity out = new GroupEntity();
        out.groupId = serverInfo.id;
        out.localInfo = new LocalGroupInfo();
        out.showcaseId = showcaseId;
        out.serverInfo = serverInfo;
        return out;
    }

    public static List<GroupEntity> convertToGroupEntities(List<ServerGroupInfo> serverInfos, long showcaseId) {
        List<GroupEntity> groups = new ArrayList<GroupEntity>();
        for (int i = 0; i < serverInfos.size(); i++) {
            groups.add(Showcase.convertToGroupEntity(serverInfos.get(i), showcaseId));
        }
        return groups;
    }

    /**
     * Parses UTC-style "yyyy-MM-ddTHH:mm:ssZ" strings in the UTC time zone.
     * Returns 0 for an empty or unparsable value, for example "2020-01-01" gives 0.
     */
    public static long getTimeFromString(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        // A new formatter is made on each call, because SimpleDateFormat instances must not be
        // shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", new Locale("en"));
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = sdf.parse(value);
            return date.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Milliseconds since the epoch for the stored version timestamp, or 0 when it is missing or
     * unparsable.
     */
    public long getVersionUpdateTime() {
        return Showcase.getTimeFromString(this.entity.versionTimestamp);
    }
}
