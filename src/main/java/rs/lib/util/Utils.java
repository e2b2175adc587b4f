/*
 * Collects general helpers: null-safe comparison, stack-trace text, ParamMap copying, number
 * helpers, stream reading, great-circle distance, lenient parsing and debug assertions. The value
 * assertions throw only when DebugFlags.logEnabled is set and otherwise return silently. The
 * thread check and queue draining go through the dispatcher of the RsSystemContext instance.
 */
package rs.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import app.core.ParamMap;
import app.core.RsSystemContext;
import support.core.DebugFlags;

public class Utils {

	/**
	 * Two nulls are equal; otherwise a's equals implementation decides.
	 */
	public static boolean equalsNullSafe(Object a, Object b) {
		return a == null ? a == b : b != null && a.equals(b);
	}

	/**
	 * Each element's equals is called, so the array must hold no nulls; a null s gives false.
	 */
	public static boolean containsString(String[] a, String s) {
		if (a.length == 0)
			return false;

		for (String s1: a) {
			if (s1.equals(s))
				return true;
        }

		return false;
	}

	public static String stackTraceElementsToString(StackTraceElement[] stackTrace) {

		if (stackTrace == null)
			return "";

        StringBuilder res = new StringBuilder();
        for (int i = 0; i < stackTrace.length; i++) {
			res.append(stackTrace[i]);
            res.append("\n");
        }

        return res.toString();
    }

	static public String stackTraceToString(Throwable e) {
		return stackTraceToString(e, false);
	}
	/**
	 * With appendCause set, each cause in the chain is added in turn after ", cause...", by
	 * recursing on getCause().
	 */
	static public String stackTraceToString(Throwable e, boolean appendCause) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		String s = sw.toString();
		if (appendCause && e.getCause() != null)
			s += ", cause...\n" + stackTraceToString(e.getCause(), appendCause);
		return s;
	}

	static public String currentStackTrace() {
		return stackTraceToString(new Exception());
	}

	static public ParamMap copyOf(ParamMap map) {
		ParamMap copy = new ParamMap();
		for (int i = 0; i < map.size(); i++) {
			Object key = map.keys().get(i);
			copy.put(key, map.get(key));
		}
		return copy;
	}

	static public int compareFloats(float a, float b) {
		if (a < b)
			return -1;
		else
		if (a > b)
			return 1;
		else
			return 0;
	}

	/**
	 * Returns the largest power of two not above a: 100 gives floor(log2 100) = 6, so 64; zero or
	 * negative input gives 1.
	 */
	static public int nearestPowerOfTwo(int a) {
		if (a <= 0) {
			return 1;
		}
		else {
			return (int) Math.pow(2, Math.floor(Math.log(a) / Math.log(2)));
		}
	}

	/**
	 * Bytes are decoded as UTF-8, and on an IOException the trace is printed and null returned.
	 * The stream is left open for the caller to close.
	 */
	static public String readStreamToString(InputStream is) {

		String res = null;
		try {
			// Read to the end: available() is only an estimate, and a single read may return less.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = is.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			res = out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * Takes latitudes and longitudes in degrees and returns metres on a sphere of radius 6371 km.
	 */
	static public double haversineDistance(double lat1, double lon1, double lat2, double lon2)
	{
		int R = 6371; // Radius of the earth in km
		double dLat = Math.toRadians(lat2-lat1);
		double dLon = Math.toRadians(lon2-lon1);
		double a =
				Math.sin(dLat/2) * Math.sin(dLat/2) +
						Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
								Math.sin(dLon/2) * Math.sin(dLon/2)
				;
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		double d = R * c * 1000; // Distance in m
		return d;
	}

	/**
	 * Throws a RuntimeException if the object is null and debug logging is enabled.
	 * @param object cannot be null
	 * @param message Error message
	 */
	public static void assertNotNull(Object object, String message) {

		if (object != null)
			return;

		if (DebugFlags.logEnabled)
			throw new RuntimeException(message);
	}


	public static void assertNull(Object object, String message) {

		if (object == null)
			return;

		if (DebugFlags.logEnabled)
			throw new RuntimeException(message);

	}

	public static void assertTrue(boolean isTrue, String message) {

		if (isTrue)
			return;

		if (DebugFlags.logEnabled)
			throw new RuntimeException(message);
	}

	public static void assertFalse(boolean isFalse, String message) {

		if (!isFalse)
			return;

		if (DebugFlags.logEnabled)
			throw new RuntimeException(message);
	}

	public static void assertEquals(final int expected, final int actual) {
		if (expected == actual)
			return;

		if (DebugFlags.logEnabled)
			throw new RuntimeException(String.format("Excepted %d but was %d", expected, actual));
	}

	/**
	 * Passes only when the dispatcher reports the current thread as its own, and unlike the value
	 * assertions it throws whatever DebugFlags holds.
	 */
	public static void assertNotWorkerThread() {
		if (RsSystemContext.getInstance().dispatcher.isOnThread())
			return;

		throw new RuntimeException("Not worker thread");
	}

	public static void drainQueue() {
		RsSystemContext.getInstance().dispatcher.flush();
	}

	/**
	 * Null, empty or unparsable text such as "12a" gives 0, so a parsed zero cannot be told apart
	 * from a failure.
	 */
	static public int parseIntOrZero (String str) {
		int res = 0;
		if (str != null && !"".equals(str)) {
			try {
				res = Integer.parseInt(str);
			} catch (NumberFormatException e) {
			}
		}
		return res;
	}

	/**
	 * Null, or text Float.parseFloat rejects, including the empty string, gives NaN.
	 */
	static public float parseFloatOrNaN(final String value) {
		if (value == null)
			return Float.NaN;

		try {
			return Float.parseFloat(value);
		} catch (NumberFormatException e) {
			return Float.NaN;
		}
	}

	/**
	 * Current epoch milliseconds as lowercase hex with no padding.
	 */
	public static String timestampHex() {
		return Long.toHexString(System.currentTimeMillis());
	}
}
