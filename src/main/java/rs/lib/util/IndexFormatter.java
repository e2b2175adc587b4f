/*
 * Pads on the left only. An index that already has as many digits or more is kept whole, so with
 * DEFAULT, 123 stays "123" while 7 gives "07".
 */
package rs.lib.util;

/**
 * Writes an index with leading zeros to a fixed number of digits (DEFAULT: two, "01").
 */
public class IndexFormatter {
	public static final IndexFormatter DEFAULT = new IndexFormatter(2);
	private final int digits;

	public IndexFormatter(int digits) {
		this.digits = digits;
	}

	public String format(int index) {
		StringBuilder s = new StringBuilder(Integer.toString(index));
		while (s.length() < digits) s.insert(0, '0');
		return s.toString();
	}
}
