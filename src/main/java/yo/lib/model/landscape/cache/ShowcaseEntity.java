/*
 * Room maps each public field to a column of the showcase table under the field's own name. The
 * whole cache hangs off the single row's id.
 */
package yo.lib.model.landscape.cache;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The cached showcase: one row. Its groups (GroupEntity) refer to it by showcaseId.
 */
@Entity(tableName = "showcase")
public class ShowcaseEntity {

    /**
     * Not generated: the groups are given this id before the showcase is stored.
     */
    @PrimaryKey
    public long id;

    /**
     * The server's version of the showcase, "yyyy-MM-ddTHH:mm:ssZ".
     */
    public String versionTimestamp;

    public int groupCount;

    /**
     * When the version was last checked with the server, ms.
     */
    public long versionCheckTimestamp;

    public boolean isFirstLoad;

    /**
     * The whole showcase as the server sent it; the groups' server infos are read from it.
     */
    public String serverJson;
}
