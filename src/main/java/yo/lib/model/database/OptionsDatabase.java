package yo.lib.model.database;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.core.RsSystemContext;
import yo.lib.model.location.database.LocationDao;
import yo.lib.model.location.database.LocationEntity;

/**
 * The app's database of options: the locations it knows.
 */
@Database(entities = {LocationEntity.class}, version = 1, exportSchema = false)
public abstract class OptionsDatabase extends RoomDatabase {
    private static OptionsDatabase instance;

    public abstract LocationDao locationDao();

    /**
     * The options are read at start on the main thread, so main-thread queries are allowed.
     */
    public static synchronized OptionsDatabase geti() {
        if (instance == null) {
            instance = Room.databaseBuilder(RsSystemContext.getInstance().getContext(), OptionsDatabase.class, "options.db")
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }
}
