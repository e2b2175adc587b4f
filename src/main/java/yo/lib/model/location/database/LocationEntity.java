/*
 * Room stores locationInfo through LocationInfoConverter, and locationId is the primary key.
 */
package yo.lib.model.location.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import yo.lib.model.location.LocationInfo;

/**
 * A row of the location table: the info of one location, kept as its JSON.
 */
@Entity(tableName = "location")
@TypeConverters(LocationInfoConverter.class)
public class LocationEntity {
    /**
     * Must not be null, hence the empty-string default.
     */
    @PrimaryKey
    @NonNull
    public String locationId = "";

    /**
     * Stored as JSON text. savePending below is not a column, so it is false on every loaded row.
     */
    public LocationInfo locationInfo;

    /**
     * Set while the row waits to be written.
     */
    @Ignore
    public boolean savePending;
}
