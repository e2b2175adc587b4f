/*
 * Builds one Room database file, options.db, for the process and hands out its DAOs. Room
 * generates the abstract DAO methods, while the landscape DAO is created here once per database
 * and reused. Both getters are synchronized, so concurrent first calls still create only one
 * database and one landscape DAO.
 */
package yo.lib.model.database;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.core.RsSystemContext;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.LandscapeDao;
import yo.lib.model.landscape.cache.LandscapeDao_Impl;
import yo.lib.model.landscape.cache.LandscapeInfoEntity;
import yo.lib.model.landscape.cache.ShowcaseDao;
import yo.lib.model.landscape.cache.ShowcaseEntity;
import yo.lib.model.location.database.LocationDao;
import yo.lib.model.location.database.LocationEntity;

/**
 * The app's database of options: the locations it knows, the landscapes' state and the landscape
 * showcase.
 */
@Database(entities = {LocationEntity.class, LandscapeInfoEntity.class, ShowcaseEntity.class, GroupEntity.class}, version = 1, exportSchema = false)
public abstract class OptionsDatabase extends RoomDatabase {
    // Set on the first geti() call and kept from then on.
    private static OptionsDatabase instance;

    // Created lazily by landscapeDao(); all callers share it.
    private LandscapeDao landscapeDao;

    // Implemented by the code Room generates for this database.
    public abstract LocationDao locationDao();

    public abstract ShowcaseDao showcaseDao();

    /**
     * LandscapeDao is written by hand (LandscapeDao_Impl); Room makes its table from
     * LandscapeInfoEntity.
     */
    public synchronized LandscapeDao landscapeDao() {
        if (landscapeDao == null) {
            landscapeDao = new LandscapeDao_Impl(this);
        }
        return landscapeDao;
    }

    /**
     * The options are read at start on the main thread, so main-thread queries are allowed.
     */
    public static synchronized OptionsDatabase geti() {
        if (instance == null) {
            // Schema version 1 with exportSchema off; the builder adds no migrations.
            instance = Room.databaseBuilder(RsSystemContext.getInstance().getContext(), OptionsDatabase.class, "options.db")
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }
}
