/*
 * Room generates the body of every abstract method. deleteAll is written here and combines the two
 * package-private deletes.
 */
package yo.lib.model.landscape.cache;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

/**
 * Access to the cached showcase and its groups.
 */
@Dao
public abstract class ShowcaseDao {

    /**
     * The stored showcase with its groups, or null when none is stored.
     */
    @Transaction
    @Query("SELECT * FROM showcase LIMIT 1")
    public abstract Showcase getShowcaseWithGroups();

    /**
     * Package-private, so code elsewhere clears the cache only through deleteAll.
     */
    @Query("DELETE FROM showcase")
    abstract void deleteShowcases();

    @Query("DELETE FROM showcase_group")
    abstract void deleteGroups();

    /**
     * Deletes the showcase and all its groups.
     */
    @Transaction
    public void deleteAll() {
        // Both deletes run in one transaction, groups first, so either both tables are emptied or
        // neither is.
        deleteGroups();
        deleteShowcases();
    }

    /**
     * Room's default conflict strategy aborts when a row with the same id already exists.
     */
    @Insert
    public abstract void insertAll(ShowcaseEntity... showcases);

    @Insert
    public abstract void insertAll(GroupEntity... groups);

    @Update
    public abstract void update(GroupEntity group);

    @Update
    public abstract void update(ShowcaseEntity showcase);
}
