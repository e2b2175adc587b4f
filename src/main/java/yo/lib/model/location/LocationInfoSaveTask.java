/*
 * Writes LocationInfo objects to the options database as LocationEntity rows on a background task.
 * doStart first turns the list into entities, reusing the repository's entity for each id when one
 * exists. doRun then inserts the whole array in one insertAll call.
 */
package yo.lib.model.location;

import java.util.List;

import app.core.AppConfig;
import app.task.BackgroundTask;

import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.database.LocationEntity;
import yo.lib.model.location.database.LocationRepository;
import yo.lib.model.repository.YoRepository;

public class LocationInfoSaveTask extends BackgroundTask {
	private final List<LocationInfo> myInfos;
	private LocationEntity[] myEntities;
	private static final String LOG_TAG = "LocationInfoSaveTask";

	public LocationInfoSaveTask (List<LocationInfo> infos) {
		myInfos = infos;
	}

	/**
	 * The entity array keeps the list order. Clearing savePending marks each entity as being saved
	 * by this task.
	 */
	private void prepareEntitiesToSave () {
		LocationEntity[] entities = new LocationEntity[myInfos.size()];

		LocationRepository repository = YoRepository.geti().getLocationRepository();

		for (int i = 0; i < myInfos.size(); i++) {
			LocationInfo info = myInfos.get(i);
			LocationEntity entity = repository.getEntity(info.getId());
			if (entity == null) {
				entity = new LocationEntity();
				entity.locationId = info.getId();
			}
			entity.locationInfo = info;
			entity.savePending = false;
			entities[i] = entity;
		}

		myEntities = entities;
	}

	@Override
	protected void doRun() {
		AppConfig.logFormat(LOG_TAG, "run: entities count %d", myInfos.size());
		OptionsDatabase.geti().locationDao().insertAll(myEntities);
		AppConfig.log(LOG_TAG, "run: finished");
	}

	@Override
	protected void doStart() {
		// This runs before super.doStart because doRun reads myEntities, which stays null until
		// this call.
		prepareEntitiesToSave();
		super.doStart();
	}
}
