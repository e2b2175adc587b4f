/*
 * Holds per-landscape state: three flags, a timestamp, portrait and landscape view transforms, and
 * a file expiry time.
 */
package yo.lib.model.landscape.cache;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import yo.lib.gl.stage.landscape.LandscapeViewInfo;

/**
 * A row of the `landscape` table; the columns are the ones LandscapeDao_Impl reads and writes.
 */
@Entity(tableName = "landscape")
@TypeConverters(LandscapeInfoEntityConverter.class)
public class LandscapeInfoEntity {

    /**
     * The key must not be null, so it defaults to an empty string; inserting a repeated key
     * replaces the old row.
     */
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "landscape_id")
    public String landscapeId = "";

    @ColumnInfo(name = "is_new")
    public boolean isNew;

    /**
     * Defaults to true, unlike the other two flags, which start false.
     */
    @ColumnInfo(name = "is_notified")
    public boolean isNotified = true;

    @ColumnInfo(name = "is_reload_pending")
    public boolean isReloadPending;

    @ColumnInfo(name = "timestamp")
    public long timestamp;

    /**
     * Both orientation infos start non-null, because the converter reads their transform field
     * when the entity is saved.
     */
    @ColumnInfo(name = "portrait_info")
    public LandscapeViewInfo.OrientationInfo portraitOrientationInfo = new LandscapeViewInfo.OrientationInfo();

    @ColumnInfo(name = "landscape_info")
    public LandscapeViewInfo.OrientationInfo landscapeOrientationInfo = new LandscapeViewInfo.OrientationInfo();

    @ColumnInfo(name = "files_expiration_gmt")
    public long filesExpirationGmt;
}
