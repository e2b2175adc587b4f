/*
 * Holds a single static switch that the geo location monitor reads to choose between downloading
 * in its own process and the background downloader; the default keeps the background downloader.
 */
package app.core.location.config;

/**
 * How the geo location monitor downloads the info of a new fix.
 */
public final class MonitorConfig {
    /**
     * Downloads in the app's own process only, never through the job scheduler. Off: the geo
     * location monitor keeps the background downloader (SingleLocationInfoDownloader, which hands
     * its downloads to the host's JobManager) and picks it whenever downloads may be scheduled.
     */
    public static boolean useForegroundDownloader = false;

    private MonitorConfig() {
    }
}
