package yo.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import app.core2.App;
import app.ui.headerlocation.AlarmPromptView;
import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import rs.lib.gl.ui.ActionButton;
import rs.lib.gl.ui.ControlWrapper;
import yo.alarm.lib.model.AlarmInstance;
import yo.lib.model.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.activity.MainScreen.onGl;
import static yo.activity.MainScreen.waitFor;

/**
 * The alarm clock's intent with an alarm instance id opens the main screen: the alarm sound
 * plays (the alarm stream's audio focus), the snooze and dismiss prompt shows on the stage, and
 * each choice sends the state change that the alarm clock's receiver applies to the instance:
 * dismissed (7) keeps the screen on until it closes, snoozed (4) rings ten minutes later and
 * closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainAlarmTest {
    @ClassRule
    public static final StandInServer server = new StandInServer();

    /**
     * The "_id" extra must match an instance registered with addInstance, or the screen has no
     * alarm to show.
     */
    private static Intent alarmIntent(long id) {
        return new Intent("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED").putExtra("_id", id);
    }

    @Test
    public void dismissThenSnooze() throws Exception {
        // Registered in the fired state before the screen is built, so the screen finds it by id
        // when it reads the intent.
        AlarmInstance first = new AlarmInstance(41);
        first.alarmState = AlarmInstance.FIRED_STATE;
        AlarmInstance.addInstance(first);
        ActivityController<MainActivity> controller = MainScreen.build(server.url, alarmIntent(41), true);
        MainFragment fragment = MainScreen.start(controller);
        App app = fragment.getAppController();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

        // The sound plays and the prompt shows.
        waitFor(() -> shadowOf(audio).getLastAudioFocusRequest() != null);
        // The sound takes audio focus on the alarm stream.
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(audio).getLastAudioFocusRequest().streamType);
        AlarmPromptView prompt = promptWhenShown(app);
        assertTrue(onGl(app, prompt::isShown));

        // Dismiss: the instance is dismissed, the sound stops, the screen stays.
        press(app, prompt, 1);
        waitFor(() -> first.alarmState == AlarmInstance.DISMISSED_STATE);
        assertEquals(AlarmInstance.DISMISSED_STATE, first.alarmState);
        // An abandoned focus listener shows that the sound gave its focus back.
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertFalse(onGl(app, prompt::isShown));
        assertFalse(controller.get().isFinishing());

        // A second alarm while the screen shows: snooze moves it ten minutes on and closes the screen.
        AlarmInstance second = new AlarmInstance(42);
        second.alarmState = AlarmInstance.FIRED_STATE;
        AlarmInstance.addInstance(second);
        // newIntent delivers the second alarm to the activity that is already showing.
        controller.newIntent(alarmIntent(42));
        prompt = promptWhenShown(app);
        // Read before the press, so alarmTime ≥ before + 540,000 ms (9 × 60 × 1000) leaves one
        // minute of slack under the ten-minute snooze.
        long before = System.currentTimeMillis();
        press(app, prompt, 0);
        waitFor(() -> second.alarmState == AlarmInstance.SNOOZE_STATE);
        assertEquals(AlarmInstance.SNOOZE_STATE, second.alarmState);
        assertTrue(second.alarmTime >= before + 9 * 60 * 1000L);
        assertTrue(controller.get().isFinishing());
        // The snooze touches only the second instance; the first stays dismissed.
        assertEquals(AlarmInstance.DISMISSED_STATE, first.alarmState);

        // A screen closed while a dismissed alarm still keeps it on lets the wake lock go.
        AlarmInstance third = new AlarmInstance(43);
        third.alarmState = AlarmInstance.FIRED_STATE;
        AlarmInstance.addInstance(third);
        // A new controller, since the first activity has finished.
        ActivityController<MainActivity> next = MainScreen.build(server.url, alarmIntent(43), true);
        app = MainScreen.start(next).getAppController();
        press(app, promptWhenShown(app), 1);
        waitFor(() -> third.alarmState == AlarmInstance.DISMISSED_STATE);
        // The latest wake lock is held after the dismiss and released when the activity is
        // destroyed.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        next.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private static AlarmPromptView promptWhenShown(App app) throws Exception {
        // The prompt is fetched on the GL thread, then polled until shown; checked exceptions are
        // wrapped because the waitFor lambda cannot throw them.
        AlarmPromptView prompt = onGl(app, () -> app.getStageHolder().screen.getSnoozePrompt());
        waitFor(() -> {
            try {
                return onGl(app, prompt::isShown);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return prompt;
    }

    /**
     * The action of the prompt's button at the index (0 snooze, 1 dismiss), as a tap on it sends.
     */
    private static void press(App app, AlarmPromptView prompt, int index) throws Exception {
        onGl(app, () -> {
            // Each child of the prompt's container is a ControlWrapper around an ActionButton;
            // dispatching onAction with null fires its action without a touch.
            DisplayContainer container = (DisplayContainer) prompt.getContainer();
            DisplayObject wrapper = container.getChildren().get(index);
            ActionButton button = (ActionButton) ((ControlWrapper) wrapper).getContent();
            button.onAction.dispatch(null);
            return null;
        });
    }
}
