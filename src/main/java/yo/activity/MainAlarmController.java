/*
 * Runs an alarm inside the main screen. startAlarm loads the alarm instance, plays its sound on
 * the UI thread and shows a snooze prompt on the GL thread. The prompt's choice is posted back to
 * the UI thread, where it snoozes or dismisses the instance by broadcasting a state-change intent.
 * After a dismiss while the wake lock is held, an idle timer releases the lock once the user has
 * been idle for the system screen-off timeout. alarmInstance is the shared state: startAlarm sets
 * it, snooze and dismiss clear it, and the handlers check it before acting.
 */
package yo.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;

import java.util.concurrent.TimeUnit;

import rs.lib.util.Utils;

import app.core.AppConfig;
import support.core.CrashReporter;
import app.event.Event;
import app.event.Listener;
import s.a.i0.time.IdleTimer;

import app.core2.App;
import app.ui.headerlocation.AlarmPromptView;

import yo.alarm.AlarmPlayer;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.AlarmSupport;
import yo.alarm.lib.model.AlarmInstance;
import yo.host.Host;

public class MainAlarmController {

    private final MainFragment fragment;
    private AlarmPlayer alarmPlayer;
    private long screenOffTimeout;
    private IdleTimer timeoutTimer;
    private AlarmInstance alarmInstance;
    /**
     * Removes itself on each prompt close, so every prompt adds it again. Choice 1 snoozes and
     * closes the activity, choice 2 dismisses and keeps it open, and any other value does nothing.
     */
    private Listener<Event> promptFinishListener = new Listener<Event>() {

        @Override
        public void onEvent(Event e) {
            AppConfig.logDebug("MainAlarmController", "onAlarmPromptFinish");

            AlarmPromptView prompt = getHostController().getStageHolder().screen.getSnoozePrompt();
            prompt.promptClosed.remove(promptFinishListener);

            final int choice = prompt.choice;
            getMainActivity().runOnUiThread(() -> {
                if(fragment.isActive()) return;
                if(alarmInstance == null) return;
                if (choice == 1) {
                    snoozeAlarm2();
                    getMainActivity().finish();
                } else if (choice == 2) {
                    dismissAlarm2();
                }
            });
        }
    };

    /**
     * Each tick measures idle time from the last user event. Example: timeout 60000 ms and idle
     * 45000 ms reschedule for 15000 ms; idle of at least 60000 ms releases the lock.
     */
    private Listener<Event> timeoutListener = new Listener<Event>() {
        @Override
        public void onEvent(Event msg) {
            // A tick arriving after cancellation is ignored.
            if(timeoutTimer == null) return;
            cancelTimeoutTimer();
            if (!getMainActivity().hasWakeLock()) return;
            long idleTime = System.currentTimeMillis() - fragment.getLastEventTime();
            if (idleTime >= screenOffTimeout) {
                getMainActivity().releaseAlarmWakeLock();
                return;
            }
            scheduleTimeout(screenOffTimeout - idleTime);
        }
    };

    public MainAlarmController(MainFragment fragment) {
        this.fragment = fragment;
        alarmPlayer = new AlarmPlayer(this.fragment.getActivity());
        ContentResolver cr = getMainActivity().getContentResolver();
        long defaultMillis = -1;
        // Reads the system screen-off timeout; when the setting is absent the -1 default comes
        // back and is replaced by one minute.
        screenOffTimeout = Settings.System.getLong(cr, "screen_off_timeout", defaultMillis);
        if (screenOffTimeout == defaultMillis) {
            screenOffTimeout = TimeUnit.MINUTES.toMillis(1);
        }
    }

    private void snoozeAlarm2() {
        AppConfig.log("MainAlarmController", "snoozeAlarm()");
        alarmPlayer.stop();
        if(getMainActivity().hasWakeLock()) {
            getMainActivity().releaseAlarmWakeLock();
        }
        Intent intent = AlarmStateManager.createStateChangeIntent(getMainActivity().getApplicationContext(), "SNOOZE_TAG", alarmInstance, 4);
        // Cleared before the broadcast, so later prompt results and onAlarmExpired see no active
        // alarm.
        alarmInstance = null;
        getMainActivity().sendBroadcast(intent);
    }

    private void cancelTimeoutTimer() {
        if(timeoutTimer != null) {
            timeoutTimer.stop();
            timeoutTimer.getTickSignal().remove(timeoutListener);
            timeoutTimer = null;
        }
    }

    /**
     * Posted to the GL thread by onAlarmExpired; resets the prompt only if it is still showing.
     */
    private void stopGlPlayback() {
        if(fragment.isActive()) return;
        AlarmPromptView prompt = getHostController().getStageHolder().screen.getSnoozePrompt();
        if(prompt.isShown()) {
            prompt.reset();
        }
    }

    private void dismissAlarm2() {
        AppConfig.log("MainAlarmController", "dismissAlarm()");
        alarmPlayer.stop();
        Intent intent = AlarmStateManager.createStateChangeIntent(getMainActivity().getApplicationContext(), "DISMISS_TAG", alarmInstance, 7);
        alarmInstance = null;
        getMainActivity().sendBroadcast(intent);
        // After a dismiss, the screen stays on only until the idle timeout.
        if (getMainActivity().hasWakeLock()) {
            scheduleTimeout(screenOffTimeout);
        }
    }

    private MainActivity getMainActivity() {
        return (MainActivity)fragment.getActivity();
    }

    private App getHostController() {
        return fragment.getAppController();
    }

    /**
     * Releases the screen lock, then snoozes any alarm still active and closes its prompt on the
     * GL thread.
     */
    public void onAlarmExpired() {
        if(getMainActivity().hasWakeLock()) {
            getMainActivity().releaseAlarmWakeLock();
        }
        if(alarmInstance != null) {
            snoozeAlarm2();
            getHostController().getThreadController().postTask(() -> {
                stopGlPlayback();
            });
        }
    }


    public void stopTimeoutTimer() {
        cancelTimeoutTimer();
    }

    private void scheduleTimeout(long delay) {
        // Any earlier timer is cancelled first, so at most one is pending.
        cancelTimeoutTimer();
        timeoutTimer = new IdleTimer(delay, 1);
        timeoutTimer.getTickSignal().add(timeoutListener);
        timeoutTimer.start();
    }

    /**
     * Does not cancel the idle timer; stopTimeoutTimer does that.
     */
    public void dispose() {
        AppConfig.logDebug("MainAlarmController", "dispose");
        alarmPlayer.stop();
        alarmPlayer.dispose();
    }

    public void handleAlarmIntent2(Intent intent) {
        // The host model must be loaded; otherwise this throws.
        if(!Host.getInstance().isWorkFinished()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        }
        if(!intent.hasExtra("_id")) {
            AppConfig.log("MainAlarmController", "handleAlarmIntent(), alarm intent has NO alarm instance id");
            return;
        }
        // The -1 default is never used, because the extra's presence was checked above.
        long alarmInstanceId = intent.getLongExtra("_id", -1);
        startAlarm(alarmInstanceId);
    }

    public void handleAlarmInstance(AlarmInstance alarmInstance){
        if(!Host.getInstance().isWorkFinished()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        }
        startAlarm(alarmInstance.id);
    }

    private void startAlarm(long alarmInstanceId) {
        // An unknown id gives null, and nothing plays or shows.
        alarmInstance = AlarmInstance.getInstance(getMainActivity().getContentResolver(), alarmInstanceId);
        AppConfig.log("MainAlarmController", "handleAlarmStart(), myAlarmInstance=" + alarmInstance + ", alarmInstanceId=" + alarmInstanceId);
        if (alarmInstance == null) return;

        Utils.assertNotNull(getHostController().getThreadController(), "GL thread controller is null");

        // A muted alarm still shows the prompt.
        if (!AlarmSupport.isMuted()) {
            getMainActivity().runOnUiThread(() -> alarmPlayer.play(alarmInstance));
        }

        if(getHostController().getThreadController() == null) {
            CrashReporter.report(new IllegalStateException("GL thread controller is null"));
            return;
        }

        // The prompt belongs to the HUD screen, so it is shown from the GL thread.
        getHostController().getThreadController().postTask(() -> {
            if (fragment.isActive()) return;
            AlarmPromptView prompt = getHostController().getStageHolder().screen.getSnoozePrompt();
            prompt.promptClosed.add(promptFinishListener);
            prompt.show();
        });
    }

}
