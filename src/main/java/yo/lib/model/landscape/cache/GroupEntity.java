package yo.lib.model.landscape.cache;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.api.model.ServerGroupInfo;

@Entity(tableName = "showcase_group")
@TypeConverters(GroupEntityTypeConverter.class)
public class GroupEntity {

    @PrimaryKey(autoGenerate = true)
    public int id;

    public long groupId;

    public LocalGroupInfo localInfo;

    /**
     * Id of the owning showcase, set by Showcase.convertToGroupEntity.
     */
    public long showcaseId;

    @Deprecated
    public String serverJson = "";

    /**
     * Not a column: read back from the showcase's server JSON (or the group's own serverJson).
     */
    @Ignore
    public ServerGroupInfo serverInfo;
}
