/*
 * Reads every landscape row, or inserts a batch of them.
 */
package yo.lib.model.landscape.cache;

import java.util.List;

public interface LandscapeDao {

    List<LandscapeInfoEntity> getAll();

    void insertAll(LandscapeInfoEntity... users);
}
