/*
 * Rotates a randomly chosen landscape. A background download hands the next id to onNextReady, and
 * seeCurrent marks the current id as shown. Once both hold and the local switch time has come,
 * switchLandscape promotes the next id, files the old one in a short history and schedules the
 * following download. When the switch time is still ahead, an IdleTimer fires the tick listener
 * later. State round-trips through toJson and fromJson, and each setter notifies the host only
 * after fromJson has set restored. start must run before timer ticks are handled.
 */
package yo.host;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.RsSystemContext;
import app.json.JsonUtil;
import support.core.DebugFlags;
import support.core.Logger;
import app.event.Event;
import app.event.Listener;
import app.event.Signal;
import s.a.i0.time.DateUtils;
import s.a.i0.time.IdleTimer;

import yo.host.model.HostModel;
import yo.host.model.StoreInfo;

public final class RandomLandscape {
    private AppState host;
    /**
     * Maximum number of previous ids kept in history. switchLandscape drops the oldest entry when
     * the list exceeds it.
     */
    private final int historyLimit = 7;
    /**
     * Default current id. toJson compares against the same literal and omits the current node
     * while the id is unchanged.
     */
    private String currentId = "http://landscape.app.example/l/2469";
    private String nextId;
    private long counter;
    private boolean currentSeen;
    private long todayDownloadCount;
    /**
     * False until fromJson runs. Setters skip host.notifyChanged before that, so loading state
     * does not report changes.
     */
    private boolean restored;
    private final Listener<Event> tickListener;
    public final Signal<Event> switchEvents;
    private final IdleTimer switchTimer;
    /**
     * Absolute time for the next download. It is set by the tick listener and turned into a delay
     * by getNextLoadDelayMs.
     */
    private long nextLoadTimeMs;
    /**
     * Local time after which the current landscape may be replaced. It is recomputed after each
     * switch and set once when the current landscape is first seen.
     */
    private long switchLocalTime;
    /**
     * One day in milliseconds. start shortens it to one minute in debug builds, except for the
     * store type checked there.
     */
    private long switchDelayMs = 86400000L;
    private final ArrayList<String> history;

    public RandomLandscape(AppState host) {
        this.switchEvents = new Signal(false, 1, null);
        this.switchTimer = new IdleTimer(86400000L, 1);
        this.history = new ArrayList(this.historyLimit);

        this.tickListener = new Listener<Event>() {
            @Override
            public void onEvent(Event event) {
                Logger.logInfo("random-landscape onTickSwitch()");
                // With no downloaded next id there is nothing to switch to, so the tick is
                // ignored. onNextReady later calls updateSwitch.
                if (getNextId() == null) {
                    Logger.logInfo("random-landscape nextId is null, skipped");
                    return;
                }
                long delayLimitMs;
                if (DebugFlags.logEnabled) {
                    delayLimitMs = switchDelayMs / 12;
                } else {
                    delayLimitMs = 7200000L;
                }

                // Spreads the next download randomly over up to two hours; in debug it is
                // switchDelayMs / 12, which is 5000 ms once start sets a one-minute delay. For
                // example, Math.random() = 0.25 gives 1800000 ms. This time must be set before
                // switchLandscape, which reads it when scheduling the download.
                long nextLoadDelayMs = (long) (Math.random() * ((double) delayLimitMs));
                Logger.logInfo("random-landscape.onTickSwitch(), nextLoadDelayMs=" + nextLoadDelayMs);
                nextLoadTimeMs = DateUtils.now() + nextLoadDelayMs;
                switchLandscape();
            }
        };
        this.host = host;
    }

    private long getNextLoadDelayMs() {
        // With no stored load time the download is due at once. A time already past also yields 0,
        // and a delay over a day is reported and replaced by switchDelayMs.
        if (DateUtils.isUnset(this.nextLoadTimeMs)) {
            return 0L;
        } else {
            long now = DateUtils.now();
            long delayMs = this.nextLoadTimeMs - now;
            if (delayMs < 0L) {
                return 0L;
            } else if (delayMs > 86400000L) {
                Crashlytics.setLong("delayMs", delayMs);
                Crashlytics.logException(new IllegalStateException("delay exceeds a day, replaced with regular delay"));
                return this.switchDelayMs;
            } else {
                return delayMs;
            }
        }
    }

    // Rounds the current local time up to the next multiple of the switch delay
    private long computeNextSwitchTime() {
        long nowLocal = DateUtils.localNow();
        long dayPeriod = this.switchDelayMs;
        // Example with switchDelayMs = 86400000 and nowLocal = 129600000 (1.5 days): (129600000 +
        // 86400000) / 86400000 = 2, giving 172800000. When nowLocal is already a multiple, such as
        // 86400000, the result is one full period later, never now.
        long result = (nowLocal + dayPeriod) / dayPeriod * dayPeriod;
        Logger.logInfo("findNextSwitchLocalTime(), result=" + DateUtils.formatLocalTime(result) + ", myLandscapeSwitchDelayMs=" + this.switchDelayMs);
        return result;
    }

    private void updateSwitch() {
        Logger.logInfo("random-landscape updateSwitch(), switchLocalTime=" + DateUtils.formatLocalTime(this.switchLocalTime) + ", currentSeen=" + this.currentSeen + ", nextId=" + getNextId());
        // A switch needs both the current landscape to have been shown and a next id to be ready;
        // otherwise nothing is scheduled.
        if (!this.currentSeen) {
            return;
        } else if (getNextId() == null) {
            return;
        } else {
            // An unset switch time, or one already reached, switches immediately. A future one
            // arms the timer for the remaining delta, capped at one day.
            if (DateUtils.isUnset(this.switchLocalTime)) {
                Logger.logInfo("random-landscape.updateLandscape() before switchLandscape(), because switchLocalTime is NaN");
                this.switchLandscape();
            } else {
                long nowTime = DateUtils.localNow();
                long delta = this.switchLocalTime - nowTime;
                if (delta <= 0L) {
                    Logger.logInfo("random-landscape.updateLandscape() before switchLandscape(), because delta is negative, delta=" + delta);
                    this.switchLandscape();
                } else {
                    if (delta > 86400000L) {
                        Crashlytics.logException(new IllegalStateException("delta is longer than 24 hours, rescheduled"));
                        delta = 86400000L;
                    }
                    this.scheduleSwitch(delta);
                }

            }
        }
    }

    public final String getCurrentId() {
        return this.currentId;
    }

    public final boolean isCurrentSeen() {
        return this.currentSeen;
    }

    public final ArrayList<String> getHistory() {
        return this.history;
    }

    public final String getNextId() {
        return this.nextId;
    }

    public final long getCounter() {
        return this.counter;
    }

    public final boolean isSwitchTimeReached() {
        long now = DateUtils.localNow();
        long canSwitchTimeIn = this.switchLocalTime - now;
        return canSwitchTimeIn < 0L;
    }

    public final String seeCurrent() {
        RsSystemContext.getInstance().assertUiThread();
        Logger.logInfo("random-landscape.seeCurrent(), currentId=" + currentId + ", wasSeen=" + this.currentSeen + ", MpDebug.development=" + DebugFlags.logEnabled);
        // If no next landscape is pending, a download is scheduled using any delay left from the
        // tick listener, or none.
        if (getNextId() == null) {
            long nextLoadDelayMs = this.getNextLoadDelayMs();
            Logger.logInfo("random-landscape.seeCurrent() before scheduleNextDownloadWorker() because nextId is null, nextLoadDelaySec=" + (float) nextLoadDelayMs / 1000.0F);
            this.scheduleNextDownload(nextLoadDelayMs);
        }

        if (!this.currentSeen) {
            this.setCurrentSeen(true);
            // The first view of a landscape fixes its switch time; later views keep the existing
            // one.
            if (DateUtils.isUnset(this.switchLocalTime)) {
                this.setSwitchLocalTime(this.computeNextSwitchTime());
            }
        }

        this.host.update();
        // Runs after host.update and may switch immediately when the switch time has already
        // passed.
        this.updateSwitch();
        return getCurrentId();
    }

    public final void start() {
        if (DebugFlags.logEnabled && StoreInfo.storeType != HostModel.StoreType.HUAWEI) {
            this.switchDelayMs = 60000L;
        }

        // The listener is attached here rather than in the constructor, so ticks are only handled
        // after start.
        this.switchTimer.getTickSignal().add(this.tickListener);
        if (getNextId() == null) {
            return;
        } else {
            this.updateSwitch();
        }
    }

    public final void switchLandscape() {
        RsSystemContext.getInstance().assertUiThread();
        Logger.logInfo("random-landscape switchLandscape() selecting " + getNextId() + ", old=" + getCurrentId());
        Logger.logInfo("random-landscape");
        if (!this.currentSeen) {
            throw new IllegalStateException("current is not seen yet".toString());
        } else {
            // Removing before appending keeps each id once and moves a repeated id to the end.
            // With the limit of 7, an eighth entry makes the list drop index 0, the oldest.
            this.history.remove(getCurrentId());
            this.history.add(getCurrentId());
            if (this.history.size() > this.historyLimit) {
                this.history.remove(0);
            }

            String nextId = getNextId();
            if (nextId == null) {
                throw new IllegalStateException("nextId is null unexpectedly");
            } else {
                this.setCurrentId(nextId);
                this.setCounter(this.counter + 1L);
                this.setCurrentSeen(false);
                // Clearing nextId makes later updateSwitch calls and ticks wait for a new download
                // before another switch.
                this.setNextId((String)null);
                // The timer is stopped because this switch may come from updateSwitch while a
                // scheduled tick is still pending.
                if (this.switchTimer.isRunning()) {
                    this.switchTimer.stop();
                }

                this.setSwitchLocalTime(this.computeNextSwitchTime());
                this.host.update();
                // switchEvents fires after the host update, so listeners see the new current id.
                // The download for the following landscape is scheduled last.
                this.switchEvents.dispatch(null);
                this.scheduleNextDownload(this.getNextLoadDelayMs());
            }
        }
    }

    /**
     * Like the other setters below, this ignores an equal value and notifies the host only after
     * restore, so repeated calls cause no extra change notifications.
     */
    private void setSwitchLocalTime(long value) {
        if (this.switchLocalTime == value) {
            return;
        } else {
            // The daily download counter restarts when the switch time moves to a different day
            // number.
            if (DateUtils.dayNumber(this.switchLocalTime) != DateUtils.dayNumber(value)) {
                this.setTodayDownloadCount(0L);
            }

            this.switchLocalTime = value;
            if (this.restored) {
                this.host.notifyChanged();
            }
        }
    }

    private void setTodayDownloadCount(long value) {
        if (this.todayDownloadCount == value) {
            return;
        } else {
            this.todayDownloadCount = value;
            if (this.restored) {
                this.host.notifyChanged();
            }
        }
    }

    public final void setCurrentId(String value) {
        if (Objects.equals(this.currentId, value)) {
            return;
        } else {
            this.currentId = value;
            if (this.restored) {
                this.host.notifyChanged();
            }
        }
    }

    public final void setNextId(String nextId) {
        if (Objects.equals(this.nextId, nextId)) {
            return;
        } else {
            this.nextId = nextId;
            if (this.restored) {
                this.host.notifyChanged();
            }
        }
    }

    private void setCurrentSeen(boolean value) {
        if (this.currentSeen == value) {
            return;
        } else {
            this.currentSeen = value;
            if (this.restored) {
                this.host.notifyChanged();
            }
        }
    }

    private void scheduleSwitch(long delayMs) {
        // Same precondition as in updateSwitch, its caller. Calling reset before start restarts
        // the countdown with the new delay.
        if (!this.currentSeen) {
            throw new IllegalStateException("current is not seen yet".toString());
        } else {
            Logger.logInfo("random-landscape scheduleSwitch(), delay.sec=" + (float) delayMs / 1000.0F);
            Logger.logInfo("random-landscape");
            this.switchTimer.setDelay(delayMs);
            this.switchTimer.reset();
            this.switchTimer.start();
        }
    }

    public final void setCounter(long value) {
        if (this.counter == value) {
            return;
        } else {
            this.counter = value;
            if (this.restored) {
                this.host.notifyChanged();
            }
        }
    }

    public final void onNextReady(String landscapeId) {
        Logger.logInfo("random-landscape onNextReady(), landscapeId=" + landscapeId);
        this.setNextId(landscapeId);
        this.setTodayDownloadCount(this.todayDownloadCount + 1L);
        // More than two downloads in one day is reported outside debug builds. The count restarts
        // when setSwitchLocalTime moves to another day.
        if (!DebugFlags.logEnabled && this.todayDownloadCount > (long)2) {
            Crashlytics.setLong("todayLandscapeDownloadCount", this.todayDownloadCount);
            Crashlytics.logException(new IllegalStateException("Too many landscape downloads today"));
        }

        this.host.update();
        this.updateSwitch();
    }

    private void writeHistory(JSONObject parent) {
        try {
            // The old array is removed and rebuilt, so the stored history matches memory exactly,
            // one object with an id per entry.
            JsonUtil.removeKey(parent, "history");
            JSONArray array = new JSONArray();
            parent.put("history", array);
            Iterator iterator = this.history.iterator();

            while(iterator.hasNext()) {
                String id = (String)iterator.next();
                JSONObject o = new JSONObject();
                o.put("id", id);
                array.put(o);
            }
        } catch (Throwable e) {
            // JSONException is checked; rethrow lets it escape unchanged from a method that
            // declares no exception.
            throw rethrow(e);
        }

    }

    public final void fromJson(JSONObject parent) throws JSONException {
        // A missing current node keeps the existing id. A node without an id is rejected.
        JSONObject node = JsonUtil.getObjectOrNull(parent, "current");
        String value;
        if (node != null) {
            value = JsonUtil.getString(node, "id");
            if (value == null) {
                throw new IllegalStateException("current id is null");
            }

            this.setCurrentId(value);
            this.setCurrentSeen(JsonUtil.getBooleanValue(node, "seen"));
        }

        // nextId is cleared before reading, so a stored state without a next node does not keep an
        // id from memory.
        this.setNextId((String)null);
        node = JsonUtil.getObjectOrNull(parent, "next");
        if (node != null) {
            this.setNextId(JsonUtil.getString(node, "id"));
        }

        // restored flips here, so the current and next assignments above never notify the host
        // while the later setters can.
        this.restored = true;
        this.setCounter(JsonUtil.getLongOr(parent, "counter", 0L));
        value = JsonUtil.getString(parent, "switchLocalTime");
        this.setSwitchLocalTime(DateUtils.parse(value));
        this.setTodayDownloadCount(JsonUtil.getLongOr(parent, "todayLandscapeDownloadCount", 0L));
        this.readHistory(parent);
    }

    public final void toJson(JSONObject parent) {
        // The default id is not stored, so on load the current id keeps its default when the
        // current node is absent.
        if (!Objects.equals(this.currentId, "http://landscape.app.example/l/2469")) {
            JSONObject node = JsonUtil.getObject(parent, "current", true);
            if (node == null) {
                throw new IllegalStateException("node is null");
            }

            JsonUtil.putString(node, "id", this.currentId);
            JsonUtil.putBoolean(node, "seen", this.currentSeen);
        } else {
            JsonUtil.removeKey(parent, "current");
        }

        JSONObject node;
        if (getNextId() != null) {
            node = JsonUtil.getObject(parent, "next", true);
            if (node == null) {
                throw new IllegalStateException("node is null");
            }

            JsonUtil.putString(node, "id", getNextId());
        } else {
            JsonUtil.removeKey(parent, "next");
        }

        JsonUtil.putLong(parent, "counter", this.counter);
        // The switch time is stored as a string through DateUtils.format and read back with
        // DateUtils.parse in fromJson.
        JsonUtil.putString(parent, "switchLocalTime", DateUtils.format(this.switchLocalTime));
        JsonUtil.putLong(parent, "todayLandscapeDownloadCount", this.todayDownloadCount);
        this.writeHistory(parent);
    }

    public final void scheduleNextDownload(long initialDelayMs) {
        RsSystemContext.getInstance().assertUiThread();
        Logger.logInfo("random-landscape scheduleNextDownloadWorker(), initialDelay.sec=" + (float) initialDelayMs / 1000.0F);
        Logger.logInfo("random-landscape");
        WorkRequest.Builder builder = DownloadRandomLandscapeWorker.Companion.createRequestBuilder();
        if (DebugFlags.logEnabled) {
            // Debug builds retry a failed download with a linear backoff starting at 10 seconds.
            builder.setBackoffCriteria(BackoffPolicy.LINEAR, 10L, TimeUnit.SECONDS);
        }

        builder.setInitialDelay(initialDelayMs, TimeUnit.MILLISECONDS);
        RsSystemContext systemContext = RsSystemContext.getInstance();
        Context context = systemContext.getContext();
        WorkManager workManager = WorkManager.getInstance(context);
        OneTimeWorkRequest request = (OneTimeWorkRequest)builder.build();
        // The unique name with REPLACE makes each call supersede any pending download request
        // instead of queuing a second one.
        workManager.beginUniqueWork("random_landscape_download", ExistingWorkPolicy.REPLACE, request).enqueue();
    }

    public final void readHistory(JSONObject parent) throws JSONException {
        // History is rebuilt from scratch. Null nodes and entries without an id are skipped, so
        // the list can be shorter than the stored array.
        this.history.clear();
        JSONArray array = JsonUtil.getArray(parent, "history");
        if (array != null) {
            int i = 0;

            for(int n = array.length(); i < n; ++i) {
                JSONObject node = array.getJSONObject(i);
                if (node != null) {
                    String id = JsonUtil.getString(node, "id");
                    if (id != null) {
                        this.history.add(id);
                    }
                }
            }

            Iterator iterator = this.history.iterator();

            while(iterator.hasNext()) {
                String id = (String)iterator.next();
                Logger.logInfo(id);
            }

        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased at runtime, so the original throwable
        // propagates as is. The RuntimeException return type only lets callers write throw
        // rethrow(e).
        throw (T) thrown;
    }
}
