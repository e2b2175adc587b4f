/*
 * Tracks recent download starts in order to report a URL that is fetched too often without a user
 * request. notifyStart builds a DownloadRecord and broadcasts it on the events Signal. It then
 * drops queued records outside the last minute and counts the queued non-manual records with the
 * same URL since the latest manual one. It reports when there are more than ten, and only then
 * queues the new record. reset empties the queue, and getInstance, getSharedInstance and Companion
 * all return the one shared instance.
 */
package s.a.download;

import java.util.ArrayList;
import java.util.Date;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.util.UrlUtils;
import rs.lib.util.Utils;

import support.core.CrashReporter;
import support.core.DebugFlags;
import support.core.LogBuffer;
import support.core.Logger;

import app.core.AppConfig;
import app.event.Event;
import app.signal.Signal;

public final class DownloadsMonitor {
    private static final DownloadsMonitor INSTANCE = new DownloadsMonitor();
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    private Signal<DownloadRecord> events = new Signal<>();
    /**
     * Holds records in call order, so start times rise from front to back unless the clock
     * changes; pruning relies on this to stop at the first recent record.
     */
    private final ArrayList<DownloadRecord> myEventQueue = new ArrayList<>();

    public static final DownloadsMonitor getInstance() {
        return INSTANCE;
    }

    public final void notifyStart(String inUrl, Exception stack, String tag, boolean manual) {
        Intrinsics.checkParameterIsNotNull(inUrl, "inUrl");
        Intrinsics.checkParameterIsNotNull(stack, "stack");
        Intrinsics.checkParameterIsNotNull(tag, "tag");
        AppConfig.logDebug("DownloadsMonitor.notifyStart(), url=" + inUrl + ", manual=" + manual);
        DownloadRecord event = new DownloadRecord(UrlUtils.withoutNoCache(inUrl));
        Date date = new Date();
        event.setStartTime(date);
        event.setManual(manual);
        event.setTag(tag);
        event.setLastError(stack);
        // Listeners get every record, manual ones included, before the queue is pruned or checked.
        this.events.dispatch(event);
        int iterCount = 0;
        // Drop the records older than a minute
        while (true) {
            // At most 1000 records are dropped per call, which bounds the work after a long gap.
            if (iterCount >= 1000 || this.myEventQueue.size() == 0) {
                break;
            }
            DownloadRecord queuedRecord = this.myEventQueue.get(0);
            Intrinsics.checkExpressionValueIsNotNull((Object) queuedRecord, "myEventQueue[0]");
            DownloadRecord queuedEvent = queuedRecord;
            long now = date.getTime();
            Date startTime = queuedEvent.getStartTime();
            if (startTime == null) {
                Intrinsics.throwNpe();
                throw null;
            } else if (now - startTime.getTime() <= 60000 && now - startTime.getTime() >= 0) {
                break;
            } else {
                this.myEventQueue.remove(0);
                iterCount++;
            }
        }
        // The loop stops at exactly 1000 removals when the cap is hit, so equality marks an
        // unfinished prune.
        if (iterCount == 1000) {
            AppConfig.logWarning("Too many iterations", "");
        }
        // Manual starts skip the check, but they are still queued and reset the count for later
        // automatic starts.
        if (!manual) {
            int index = 0;
            int n = this.myEventQueue.size();
            loop1:
            while (true) {
                // Reset at each manual record. With a queue holding a manual A followed by eleven
                // automatic A, a new automatic A counts 11 and is reported.
                int sameUrlCount = 0;
                for (; index < n; index++) {
                    DownloadRecord queuedRecord2 = this.myEventQueue.get(index);
                    Intrinsics.checkExpressionValueIsNotNull((Object) queuedRecord2, "myEventQueue[i]");
                    if (queuedRecord2.isManual()) {
                        // A manual download starts the count anew
                        index++;
                        continue loop1;
                    }
                    // Both URLs come from records built by notifyStart, so both went through
                    // withoutNoCache.
                    if (Utils.equalsNullSafe((Object) queuedRecord2.getUrl(), (Object) event.getUrl())) {
                        sameUrlCount++;
                    }
                }
                // The count covers only the records after the last manual one. It excludes the
                // current start, so an 11th repeat is reported, unless a manual record breaks the
                // run. Debug builds throw.
                if (sameUrlCount > 10) {
                    IllegalStateException error = new IllegalStateException("more than 10 requests per minute\nuri=" + event.getUrl() + "\n" + "last stack..." + "\n" + (event.getLastError() != null ? Logger.formatStackTrace(event.getLastError()) : null) + "\n" + "log..." + "\n" + LogBuffer.buffer);
                    // When crashlyticsEnabled is set, the error is thrown out of notifyStart and
                    // the record is not queued; otherwise it is only reported.
                    if (DebugFlags.crashlyticsEnabled) throw error;
                    CrashReporter.report(error);
                }
                break;
            }
        }
        // Added after the check, so the current start is left out of its own count and the queue
        // stays in call order.
        this.myEventQueue.add(event);
    }

    public final Signal<DownloadRecord> getEvents() {
        return this.events;
    }

    public static final DownloadsMonitor getSharedInstance() {
        return Companion.getInstance();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final DownloadsMonitor getInstance() {
            return DownloadsMonitor.getInstance();
        }
    }

    /**
     * Describes one start for listeners and for the rate check; its URL is fixed at construction.
     */
    public static final class DownloadRecord extends Event {
        private Date startTime;
        private boolean manual;
        private Exception lastError;
        private String tag;
        private String url;

        public DownloadRecord(String url) {
            super("download");
            Intrinsics.checkParameterIsNotNull(url, "url");
            this.url = url;
        }

        public final void setStartTime(Date date) {
            this.startTime = date;
        }

        public final Exception getLastError() {
            return this.lastError;
        }

        public final String getTag() {
            return this.tag;
        }

        public final Date getStartTime() {
            return this.startTime;
        }

        public final String getUrl() {
            return this.url;
        }

        public final boolean isManual() {
            return this.manual;
        }

        public final void setManual(boolean manual) {
            this.manual = manual;
        }

        public final void setLastError(Exception lastError) {
            this.lastError = lastError;
        }

        public final void setTag(String tag) {
            this.tag = tag;
        }
    }

    /**
     * Forgets the downloads counted so far (the app's start is over).
     */
    public final void reset() {
        this.myEventQueue.clear();
    }
}
