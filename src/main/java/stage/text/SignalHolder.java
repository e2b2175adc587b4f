/*
 * Owns one event signal created with the holder; dispose has an empty body here.
 */
package stage.text;

import app.event.Event;
import app.event.Signal;

public class SignalHolder {

	public final Signal<Event> getSignal() {
		return signal;
	}

	private final Signal<Event> signal;

	public void dispose() {
	}

	public SignalHolder() {
		this.signal = new Signal<Event>();
	}
}
