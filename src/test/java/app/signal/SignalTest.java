/*
 * Checks the two signal classes from the listener's side: a listener list is built, events are
 * dispatched, and the test asserts which listeners ran, in order, by recording each call into a
 * shared list. The first test covers repeat adds, one-shot listeners and removal between
 * dispatches. The second covers removal from inside a running dispatch.
 */
package app.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.event.Event;
import app.event.Listener;

@RunWith(RobolectricTestRunner.class)
public class SignalTest {
    @Test
    public void simpleSignal() {
        Signal<Event> signal = new Signal<>();
        List<String> calls = new ArrayList<>();
        Listener<Event> always = e -> calls.add("always " + e.getType());
        Listener<Event> once = e -> calls.add("once");
        signal.add(always);
        // Adding the same listener twice still gives one "always" entry per dispatch in the
        // assertion below, so a repeat add does not register a second call.
        signal.add(always);
        signal.addOnce(once);
        signal.dispatch(new Event("change"));
        signal.dispatch(new Event("added"));
        signal.remove(always);
        // After removing "always" and with the one-shot already spent, this dispatch reaches no
        // listener, so "x" never shows up in the calls.
        signal.dispatch(new Event("x"));
        assertEquals(List.of("always change", "once", "always added"), calls);
        // The one-shot listener leaves the signal once it has run, so the signal no longer holds
        // it.
        assertFalse(signal.contains(once));
    }

    @Test
    public void eventSignalRemovesDuringDispatch() {
        app.event.Signal<String> signal = new app.event.Signal<>(false);
        List<String> calls = new ArrayList<>();
        Listener<String> second = s -> calls.add("second " + s);
        signal.add(s -> {
            calls.add("first " + s);
            // Removing "second" inside the first listener takes effect within the same dispatch,
            // so "second a" never appears even though "second" was registered before "a" was sent.
            signal.remove(second);
        });
        signal.add(second);
        signal.addOnce(s -> calls.add("once " + s));
        signal.dispatch("a");
        signal.dispatch("b");
        // The second dispatch sees only "first", because the one-shot and "second" are both gone
        // by then.
        assertEquals(List.of("first a", "once a", "first b"), calls);
        assertEquals(true, signal.hasListeners());
    }
}
