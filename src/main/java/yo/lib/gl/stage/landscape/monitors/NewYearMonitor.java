/*
 * Keeps one flag for the garland season, updated by setDate, and fires onGarlandsVisibleChange
 * only when the flag flips.
 */
package yo.lib.gl.stage.landscape.monitors;

import app.event.Event;
import app.signal.Signal;
import s.a.i0.time.DateUtils;

/**
 * Tells whether the scene shows its new-year garlands: from 15 December to 15 January of the
 * stage model's local date. onGarlandsVisibleChange fires when that changes.
 */
public class NewYearMonitor {
	public final Signal<Event> onGarlandsVisibleChange = new Signal<>();
	private boolean toShowGarlands;

	public boolean toShowGarlands() {
		return toShowGarlands;
	}

	/**
	 * The stage model's local date, in ms.
	 */
	public void setDate(long localDate) {
		int month = DateUtils.month(localDate);
		int day = DateUtils.dayOfMonth(localDate);
		// Month 11 counts from day 15 on and month 0 up to day 15, both inclusive: day 14 of month
		// 11 gives false, day 15 gives true.
		boolean value = month == 11 && day >= 15 || month == 0 && day <= 15;
		// Repeated dates within the same period leave the flag alone and send nothing.
		if (toShowGarlands == value) return;
		toShowGarlands = value;
		onGarlandsVisibleChange.dispatch(new Event(Event.Companion.getChange()));
	}
}
