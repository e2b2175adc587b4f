/*
 * Event sent by DownloadLoader. Progress events carry loaded and total byte counts, error events
 * carry an AppException, and plain events carry only a type; fields a constructor does not set
 * stay 0 or null.
 */
package s.a.download;

import app.core.AppException;
import app.event.Event;

public class LoaderEvent extends Event {
    private int loaded;
    private int total;
    private AppException error;

    public LoaderEvent(String type) {
        super(type);
    }

    public AppException getError() {
        return this.error;
    }

    public int getLoaded() {
        return this.loaded;
    }

    public int getTotal() {
        return this.total;
    }

    public LoaderEvent(String type, int loaded, int total) {
        super(type);
        this.loaded = loaded;
        this.total = total;
    }

    public LoaderEvent(String type, AppException error) {
        super(type);
        this.error = error;
    }
}
