/*
 * Static helpers for org.json objects, built around getPathValue, which walks slash-separated
 * paths such as "a/b/c" and can create missing levels as empty objects. The object, value, key and
 * array accessors go through that path walk. Typed scalar getters and the put helpers instead
 * treat the path as one direct key. Most helpers log a JSONException and return a default or do
 * nothing, rather than passing the exception on. readObject and loadAsset turn a stream or an app
 * asset into a JSONObject.
 */
package app.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.util.UrlUtils;
import rs.lib.util.Utils;

import app.core.AppConfig;
import app.core.RsSystemContext;

import support.core.DebugFlags;
import support.core.Logger;

public class JsonUtil {
	/**
	 * Normalizes whatever sits at the path into an array. Given {"item":{"a":1}}, "item" is
	 * rewritten as [{"a":1}] and that new array is returned. An existing array is returned as is,
	 * and any other non-null type throws. A missing value gives null, or, when create is set, a
	 * new empty array stored at the path.
	 */
	public static JSONArray getOrCreateArray(JSONObject json, String name, boolean create) {
		Object o = getValue(json, name);
		if (o instanceof JSONObject) {
			JSONArray a = new JSONArray();
			a.put(o);
			try {
				putAtPath(json, name, a);
			}
			catch (JSONException e)
			{
				AppConfig.logException(e);
			}
			return a;
		}
		else if (o instanceof JSONArray) {
			return (JSONArray) o;
		}
		else if (o != null) {
			throw new RuntimeException("unexpected, name=" + name + ", parent...\n" + JsonUtil.toStr(json));
		}
		if (!create) return null;
		JSONArray a = new JSONArray();
		try {
			putAtPath(json, name, a);
		}
		catch (JSONException e)
		{
			AppConfig.logException(e);
		}
		return a;
	}

	/**
	 * Intermediate levels of "a/b/c" are created as objects through getPathValue before "c" is
	 * put. If the parent is not an object, the value is not stored.
	 */
	private static void putAtPath(JSONObject json, String path, Object value) throws JSONException {
		int slash = path.lastIndexOf('/');
		if (slash == -1) {
			json.put(path, value);
			return;
		}
		Object parent = getPathValue(json, path.substring(0, slash), true);
		if (parent instanceof JSONObject) {
			((JSONObject) parent).put(path.substring(slash + 1), value);
		}
	}

	public static Object getText(JSONObject json, String path) {
		return getStringOr(json, path, null);
	}

	public static JSONArray getArray(JSONObject json, String path) {
		return getOrCreateArray(json, path, false);
	}

	/**
	 * With create set, missing segments, including the last, are added as empty objects. A
	 * non-object value is logged and returns null, but throws when DebugFlags.analyticsEnabled is
	 * set.
	 */
	public static JSONObject getObject(JSONObject json, String path, boolean create) {
		Object o = getPathValue(json, path, create);
		if (o == null) {
			return null;
		}
		else if (!(o instanceof JSONObject)) {
			String msg = "child is not a JSONObject, path=" + path +  ", parent...\n" + toStr(json);
			AppConfig.logWarning(msg);
			if (DebugFlags.analyticsEnabled) {
				throw new IllegalArgumentException(msg);
			}
			else return null;
		}
		return (JSONObject) o;
	}


	public static boolean getBooleanValue(JSONObject json, String path) {
		return getBoolean(json, path, false);
	}

	public static Object getValue(JSONObject json, String path) {
		return getPathValue(json, path, false);
	}

	/**
	 * Uses the path as a direct key, not a slash path. A missing key gives NaN, and the value is
	 * read as a string before parsing.
	 */
	public static double getDouble(JSONObject json, String path) {
		if (json == null || !json.has(path)) {
			return Double.NaN;
		}
		try {
			return Utils.parseFloatOrNaN(json.getString(path));
		}
		catch (JSONException e) {
			AppConfig.logException(e);
			return Double.NaN;
		}
	}

	public static float getFloat(JSONObject json, String path) {
		return getFloatOr(json, path, Float.NaN);
	}

	/**
	 * Returns -1 for a missing or unparsable value, so a stored -1 cannot be told apart from
	 * either case.
	 */
	public final static int getInt(JSONObject json, String path) {
		return getIntOr(json, path, -1);
	}

	public static JSONObject getObjectOrNull(JSONObject json, String path) {
		return getObject(json, path, false);
	}

	/**
	 * Anything already at the path is removed first, so the caller gets a fresh empty object
	 * instead of the previous contents.
	 */
	public static JSONObject getOrCreateObject(JSONObject json, String path) {
		if(getPathValue(json, path, false) != null) {
			removeKey(json, path);
		}
		return (JSONObject) getPathValue(json, path, true);
	}

	public static boolean getBoolean(JSONObject json, String path, boolean defaultValue) {
		if (json == null) return defaultValue;
		if (!json.has(path)) return defaultValue;
		try {
			return json.getBoolean(path);
		}
		catch (JSONException e) {
			AppConfig.logException(e);
			return defaultValue;
		}
	}

	/**
	 * A null path returns the given object itself. A single segment is a direct key lookup.
	 * Otherwise each segment steps one level down: on {"a":{"b":5}}, "a/b" gives 5, while on
	 * {"a":3} it logs a warning and gives null.
	 */
	public static Object getPathValue(JSONObject json, String path, boolean create) {
		if (json == null) {
			return null;
		}
		if (path == null) {
			return json;
		}

		try {
			if (path.indexOf("/") == -1) {
				Object o = json.has(path) ? json.get(path) : null;
				if(o == null && create) {
					o = new JSONObject();
					json.put(path, o);
				}
				return o;
			}

			String[] a = path.split("/");
			Object current = null;

			for (int i = 0; i < a.length; i++) {
				String name = a[i];
				current = json.has(name) ? json.get(name) : null;
				if(current == null && create) {
					current = new JSONObject();
					json.put(name, current);
				}
				if (current == null) {
					return null;
				}

				// Only the last segment may hold a non-object value; every earlier one must be an
				// object to descend into.
				if (i != a.length - 1) {
					if (!(current instanceof JSONObject)) {
						AppConfig.logWarning("node is not JSONObject, path=" + name);
						return null;
					}
					json = (JSONObject) current;
				}
			}

			return current;
		}
		catch (JSONException e) {
			AppConfig.logWarning(Logger.formatStackTrace(e));
		}

        return null;
	}

	/**
	 * Returns the values of the object at the path, in the order of names(), not the key names. An
	 * object with no keys yields an empty array.
	 */
	public static JSONArray getKeys(JSONObject json, String path, boolean create) {
		JSONObject o = getObject(json, path, create);
		if (o == null) return null;
		JSONArray names = o.names();
		if (names == null) return new JSONArray();
		try {
			return o.toJSONArray(names);
		}
		catch (JSONException e)
		{
			AppConfig.logException(e);
			return new JSONArray();
		}
	}

	public static void putBoolean(JSONObject json, String path, boolean value) {
		if (json == null) return;
		try {
			json.put(path, value);
		}
		catch (JSONException e) {
			AppConfig.logException(e);
		}
	}

	public static void putString(JSONObject json, String path, String value) {
		if (json == null) return;
		try {
			json.put(path, value);
		}
		catch (JSONException e) {
			AppConfig.logException(e);
		}
	}

	public static void putInt(JSONObject json, String path, int value) {
		if (json == null) return;
		try {
			json.put(path, value);
		}
		catch (JSONException e) {
			AppConfig.logException(e);
		}
	}

	public static String getString(JSONObject json, String path) {
		return getStringOr(json, path, null);

	}

	public static void putLong(JSONObject json, String path, long value) {
		if (json == null) return;
		try {
			json.put(path, value);
		}
		catch (JSONException e) {
			AppConfig.logException(e);
		}
	}

	public static void putArray(JSONObject json, String path, JSONArray value) {
		if (json == null) return;
		try {
			json.put(path, value);
		}
		catch (JSONException e) {
			AppConfig.logException(e);
		}
	}

	public static String getStringOr(JSONObject json, String path, String defaultValue) {
		if (json == null) return defaultValue;
		if (!json.has(path)) return defaultValue;
		try {
			return json.getString(path);
		}
		catch (JSONException e) {
			AppConfig.logException(e);
			return defaultValue;
		}
	}

	public static void putObject(JSONObject json, String path, JSONObject value) {
		if (json == null) return;
		try {
			json.put(path, value);
		}
		catch (JSONException e) {
			AppConfig.logException(e);
		}
	}

	public static String toPrettyString(JSONObject json) {
		if (json==null) return null;
		try {
			return json.toString(4);
		}
		catch (JSONException e) {
			AppConfig.logException(e);
		}
		return null;
	}

	/**
	 * A missing key gives the default, but a JSONException while reading gives NaN.
	 */
	public static float getFloatOr(JSONObject json, String path, float defaultValue) {
		if (json == null) return defaultValue;
		try {
			if (!json.has(path)) return defaultValue;
			return Utils.parseFloatOrNaN(json.getString(path));
		}
		catch (JSONException e) {
			AppConfig.logException(e);
			return Float.NaN;
		}
	}

	/**
	 * A null from getItem casts to null, while a non-object item throws ClassCastException.
	 */
	public static JSONObject getObjectAt(JSONArray array, int i) {
		return (JSONObject) JsonUtil.getItem(array, i);
	}

	public static JSONObject parseObject(String s) {
		if(s == null) return null;
		try {
			return new JSONObject(s);
		} catch (JSONException e) {
			AppConfig.logException(e);
		}
		return null;
	}

	/**
	 * The object must be non-null; only the first key is checked.
	 */
	public static Boolean hasKeys(JSONObject json) {
		Iterator<String> iterator = json.keys();
		if(iterator.hasNext()) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the value as a string, so "12" parses to 12, while "1.5" or "abc" logs an error and
	 * returns the default.
	 */
	public final static int getIntOr(JSONObject json, String attribute, int defaultValue) {
		String value = getString(json, attribute);
		if(value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value);
		}
		catch(NumberFormatException e) {
			AppConfig.logError("JsonUtil.getInt(), error parsing integer: " + e.getMessage() + ", attribute=" + attribute + ", value=" + value);
			return defaultValue;
		}
	}

	public static long getLongOr(JSONObject json, String attribute, long defaultValue) {
		String value = getString(json, attribute);
		if(value == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value);
		}
		catch(NumberFormatException e) {
			AppConfig.logError("JsonUtil.getInt(), error parsing integer: " + e.getMessage() + ", attribute=" + attribute + ", value=" + value);
			return defaultValue;
		}
	}

	public static void putDouble(JSONObject o, String name, double value) {
		if (o == null) return;
		// org.json refuses NaN, so a NaN value removes the key instead of storing it.
		if (Double.isNaN(value)) {
			o.remove(name);
			return;
		}
		try {
			o.put(name, value);
		}
		catch (JSONException e) {
			AppConfig.logException(e);
		}
	}

	/**
	 * Unlike putObject, there is no null check on the target object.
	 */
	public static void putObjectSafe(JSONObject o, String name, JSONObject value) {
		try {
			o.put(name, value);
		}
		catch (JSONException e) {
			AppConfig.logException(e);
		}
	}

	public static void putArraySafe(JSONObject json, String s, JSONArray value) {
		try {
			json.put(s, value);
		}
		catch (JSONException e) {
			AppConfig.logException(e);
		}
	}

	public static String toStr(JSONObject o) {
		if (o == null) return null;
		return o.toString();
	}

	/**
	 * Flushes but does not close, so the caller still owns and must close the stream.
	 */
	public static void writeTo(OutputStream os, JSONObject json) {
		if(json == null) return;
		PrintWriter pw = new PrintWriter(os);
		pw.write(json.toString());
		pw.flush();
	}

	/**
	 * Reads the whole stream in 8096-char chunks. An empty stream returns null rather than failing
	 * to parse. The stream is not closed here.
	 */
	public static JSONObject readObject(InputStream is) throws IOException, JSONException {
		Reader in = new InputStreamReader(is);
		StringBuilder sb = new StringBuilder();
		char[] b = new char[8096];
		while (true) {
			int lenRead = in.read(b);
			if (lenRead==-1) break;
			sb.append(b, 0, lenRead);
		}
		String s = sb.toString();
		if ("".equals(s)) return null;
		return new JSONObject(s);
	}

	/**
	 * Opens the path from the app context's assets, reads it in one call sized by available(), and
	 * decodes it as UTF-8 before parsing.
	 */
	public static JSONObject loadAsset(String path) throws IOException, JSONException {
		InputStream is = RsSystemContext.getInstance().getAssets().open(path);
		byte [] buffer = new byte[is.available()];
		is.read(buffer);
		String json = new String(buffer, "UTF-8");
		JSONObject manifest = new JSONObject(json);
		if (is != null) {
			try {
				is.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return manifest;
	}
	public static JSONArray toArray(Object o) {
		// sometimes we need to ensure we have an array and not a single object
		if (o instanceof JSONArray) return (JSONArray) o;
		JSONArray a = new JSONArray();
		a.put(o);
		return a;
	}

	/**
	 * Resolves the parent through UrlUtils path helpers and removes the last segment from it; the
	 * parent must be a JSONObject for the cast to succeed.
	 */
	public static void removeKey(JSONObject json, String path) {
		Object parent = JsonUtil.getValue(json, UrlUtils.getParentPath(path));
		((JSONObject) parent).remove(UrlUtils.getLastSegment(path));
	}

	/**
	 * An out-of-range index is logged and returns null instead of throwing.
	 */
	public static Object getItem(JSONArray array, int index) {
		try {
			return array.get(index);
		}
		catch (JSONException e) {
			AppConfig.logException(e);
		}
		return null;
	}
}
