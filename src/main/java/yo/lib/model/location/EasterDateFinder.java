/*
 * Looks up the Western or Eastern Easter date of a year in a hard-coded table and returns it as
 * epoch milliseconds. find turns the year into a table index and picks the west or east EasterDate
 * from that row's Year holder. It then writes the month and day into a calendar from
 * DateTimeFactory whose year was set first. Years the table lacks get April 16 of that year for
 * both kinds of Easter.
 */
package yo.lib.model.location;

import java.util.Calendar;

import s.a.i0.time.CalendarWrapper;
import s.a.i0.time.DateTimeFactory;
import s.a.i0.time.DateUtils;

public class EasterDateFinder {
	// One entry per year, starting with 2018
	private static final Year[] ourDates = {
					new Year(new EasterDate(4, 1), new EasterDate(4, 8)),
					new Year(new EasterDate(4, 21), new EasterDate(4, 28)),
					new Year(new EasterDate(4, 12), new EasterDate(4, 19)),
					new Year(new EasterDate(4, 4), new EasterDate(5, 2)),
					new Year(new EasterDate(4, 17), new EasterDate(4, 24)),
					new Year(new EasterDate(4, 9), new EasterDate(4, 16)),
					new Year(new EasterDate(3, 31), new EasterDate(5, 5)),
					new Year(new EasterDate(4, 20), new EasterDate(4, 20)),
					new Year(new EasterDate(4, 5), new EasterDate(4, 12)),
					new Year(new EasterDate(3, 28), new EasterDate(5, 2)),
					new Year(new EasterDate(4, 16), new EasterDate(4, 16)),
					new Year(new EasterDate(4, 1), new EasterDate(4, 8)),
					new Year(new EasterDate(4, 21), new EasterDate(4, 28)),
					new Year(new EasterDate(4, 13), new EasterDate(4, 13)),
					new Year(new EasterDate(3, 28), new EasterDate(5, 2)),
					new Year(new EasterDate(4, 17), new EasterDate(4, 24)),
					new Year(new EasterDate(4, 9), new EasterDate(4, 9)),
					new Year(new EasterDate(3, 25), new EasterDate(4, 29)),
					new Year(new EasterDate(4, 13), new EasterDate(4, 20)),
					new Year(new EasterDate(4, 5), new EasterDate(4, 5)),
					new Year(new EasterDate(4, 25), new EasterDate(4, 25)),
	};

	/**
	 * Returns milliseconds for the chosen Easter day of the given year; westEaster true selects
	 * the first column of the table, false the second.
	 */
	public static long find(int year, boolean westEaster) {
		CalendarWrapper easterWestCalendar =  DateTimeFactory.create();
		CalendarWrapper myCalendar =  DateTimeFactory.create();
		myCalendar.clear();
		myCalendar.setTimeInMillis(DateUtils.now());
		easterWestCalendar.set(Calendar.YEAR, year);
		// The table has 21 rows, so only years 2018 through 2038 pass; for example 2021 gives
		// index 3, and with westEaster false its east entry yields May 2.
		if (year - 2018 >= 0 && (year - 2018) <= ourDates.length - 1) {
			Year datesOfYear = ourDates[year - 2018];
			EasterDate date;
			if (westEaster) {
				date = datesOfYear.west;
			} else {
				date = datesOfYear.east;
			}
			// Calendar months start at 0, so table month 4 becomes 3 (April). Year, month and day
			// are set; the time of day stays as the calendar was created.
			easterWestCalendar.set(Calendar.MONTH, date.month - 1);
			easterWestCalendar.set(Calendar.DAY_OF_MONTH, date.date);
			return easterWestCalendar.getTimeInMillis();
		} else {
			// Year outside the table: fall back to April 16
			easterWestCalendar.set(Calendar.MONTH, 3);
			easterWestCalendar.set(Calendar.DAY_OF_MONTH, 16);
			return easterWestCalendar.getTimeInMillis();
		}
	}

	private static class Year {
		public final EasterDate east;
		public final EasterDate west;

		/**
		 * Takes west before east, so each table row lists the Western date first: the 2018 row
		 * means West April 1, East April 8.
		 */
		public Year(EasterDate west, EasterDate east)
		{
			this.west = west;
			this.east = east;
		}
	}

	private static class EasterDate {
		public final int date;
		public final int month;

		public EasterDate(int month, int date) {
			this.month = month;
			this.date = date;
		}
	}
}
