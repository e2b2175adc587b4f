/*
 * Room generates the queries of this interface over the location table.
 */
package yo.lib.model.location.database;

import java.util.List;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface LocationDao {
    /**
     * A row with an existing locationId is replaced rather than rejected.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(LocationEntity... entities);

    @Delete
    void delete(LocationEntity... entities);

    /**
     * There is no ORDER BY, so the order of the rows is not defined.
     */
    @Query("SELECT * FROM location")
    List<LocationEntity> getAll();

    @Query("SELECT COUNT(*) FROM location")
    int getCount();
}
