/*
 * Loads the host and checks two effects of that load: WorkerExecutors gets its handler, and
 * WorkManager holds exactly one enqueued work under the unique name weather_cache_purge.
 */
package yo.host.worker;


import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import yo.host.Host;
import yo.host.HostLoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The host load gives the workers the main-thread handler and schedules the daily weather cache
 * purge as unique periodic work.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherCachePurgeWorkerTest {
    @Test
    public void hostLoadSchedulesPurge() throws Exception {
        Host host = HostLoad.load();
        assertNotNull(WorkerExecutors.instance.handler);

        // get() blocks until WorkManager answers; a single entry that is enqueued, not running, is
        // expected.
        List<WorkInfo> infos = WorkManager.getInstance(host.getContext())
                .getWorkInfosForUniqueWork("weather_cache_purge").get();
        assertEquals(1, infos.size());
        assertEquals(WorkInfo.State.ENQUEUED, infos.get(0).getState());
    }
}
