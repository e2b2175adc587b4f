/*
 * Lazy initializer for RsBox's onAfterLayout; each invoke builds a new empty Signal, and the
 * Kotlin lazy keeps the first one.
 */
package rs.lib.gl.util;

import app.event.Event;
import app.signal.Signal;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RsBoxAfterLayoutFactory extends Lambda<Signal<Event>> implements Function0<Signal<Event>> {
	public static final RsBoxAfterLayoutFactory INSTANCE = new RsBoxAfterLayoutFactory();

	RsBoxAfterLayoutFactory() {
		super(0);
	}

	@Override
	public final Signal<Event> invoke() {
		return new Signal<>();
	}
}
