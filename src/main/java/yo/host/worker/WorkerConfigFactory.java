/*
 * Returns WorkManager's default configuration, built anew on each call, with no custom worker
 * factory or executor.
 */
package yo.host.worker;

import androidx.work.Configuration;

/**
 * Builds the WorkManager configuration that the application supplies on demand.
 */
public final class WorkerConfigFactory {
    private WorkerConfigFactory() {
    }

    public static Configuration create() {
        return new Configuration.Builder().build();
    }
}
