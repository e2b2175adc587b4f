/*
 * Splits URLs and file paths with plain index searches and no decoding, giving the file name,
 * extension, last segment or parent path, and reads or removes a single query parameter.
 */
package rs.lib.util;

public class UrlUtils {
	/**
	 * Works on the name from getFileName, so the query is ignored: "a/b.tar.gz?v=1" gives "gz",
	 * and a name with no dot gives null.
	 */
	public static String getExtension(String url) {
		if (url == null)
			return null;

		String fileName = getFileName(url);

		int r = fileName.lastIndexOf(".");
		if (r == -1)
			return null;

		r += 1;
		return fileName.substring(r);
	}

	public static String getFileName(String url) {
		if (url == null)
			return null;

		int queryIndex = url.indexOf("?");
		String u = queryIndex != -1 ? url.substring(0, queryIndex) : url;

		int l = Math.max(u.lastIndexOf("/"), u.lastIndexOf("\\"));
		if (l != -1) {
			l += 1;
			u = u.substring(l);
		}

		return u;
	}

	public static String getLastSegment(String url) {
		if (url == null)
			return null;

		int n = url.lastIndexOf("/");
		if (n == -1)
			return url;

		n += 1;
		return url.substring(n);
	}

	/**
	 * A trailing separator is removed first, so "a/b/" gives "a" just as "a/b" does; when no
	 * separator is left the result is null.
	 */
	public static String getParentPath(String url) {
		if (url == null)
			return null;

		int queryIndex = url.indexOf("?");
		String u = queryIndex != -1 ? url.substring(0, queryIndex) : url;

		int l = Math.max(u.lastIndexOf("/"), u.lastIndexOf("\\"));
		if (l == u.length() - 1) {
			u = u.substring(0, l);
			l = Math.max(u.lastIndexOf("/"), u.lastIndexOf("\\"));
		}

		if (l != -1) {
			u = u.substring(0, l);
		}
		else
			u = null;

		return u;
	}

	public static String withoutNoCache(final String url) {
		return removeQueryParam(url, "no_cache");
	}

	/**
	 * The "&key=" and "?key=" prefixes have the same length, so for either match the value starts
	 * at c0 + param.length() and runs to the next '&' or the end.
	 */
	public static String getQueryParam(String url, String key) {

		String param = "&" + key + "=";

		String res = null;

		int c0 = url.indexOf(param);
		if (c0 == -1)
		{
			c0 = url.indexOf("?" + key + "=");
		}
		if (c0 != -1)
		{
			String str1 = url.substring(c0 + param.length());
			int c1 = str1.indexOf("&");
			if (c1 != -1)
				res = url.substring(c0 + param.length(), c0 + param.length() + c1);
			else
				res = url.substring(c0 + param.length());
		}

		return res;
	}

	/**
	 * Only a "&key=" occurrence is removed, from its '&' up to the next '&'; a parameter directly
	 * after '?' stays in the URL.
	 */
	public static String removeQueryParam(String url, String key) {

		key = "&" + key + "=";

		int c0 = url.indexOf(key);
		if (c0 != -1)
		{
			String str1 = url.substring(c0 + key.length());
			int c1 = str1.indexOf("&");
			if (c1 != -1)
				url = url.substring(0, c0) + str1.substring(c1);
			else
				url = url.substring(0, c0);
		}

		return url;
	}
}
