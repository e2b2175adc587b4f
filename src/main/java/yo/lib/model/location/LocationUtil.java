/*
 * Static helpers for location id strings: they add the "gn:" prefix to bare ids, strip the part
 * before a colon, and parse the remaining number.
 */
package yo.lib.model.location;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class LocationUtil {
	public static final LocationUtil INSTANCE = new LocationUtil();

	private LocationUtil() {
	}

	/**
	 * An empty id throws IllegalStateException. An id that does not start with "#" and has no
	 * colon gets the prefix, so "123" becomes "gn:123", while "gn:123" and "#x" are returned
	 * unchanged.
	 */
	public static final String normalizeIdNotNull(String id) {
        if (!(!Intrinsics.areEqual(id, ""))) {
            throw new IllegalStateException("Check failed.".toString());
        }
        if (StringsKt.indexOf((CharSequence) id, "#", 0, false) != 0 && StringsKt.indexOf((CharSequence) id, ":", 0, false) == -1) {
            id = "gn:" + id;
        }
        return id;
    }

	public static final String normalizeId(String id) {
		if (id == null) {
			return null;
		} else {
			return normalizeIdNotNull(id);
		}
	}

	/**
	 * Drops everything up to and including the first colon, so "gn:123" gives "123"; an id with no
	 * colon is returned as it is.
	 */
	public static final String stripGn(String id) {
        int i = StringsKt.indexOf((CharSequence) id, ":", 0, false);
        if (i != -1) {
            id = id.substring(i + 1);
        }
        return id;
    }

	/**
	 * Strips like stripGn, then parses the rest, so "gn:42" gives 42. A rest that is not a number
	 * throws NumberFormatException.
	 */
	public static final long getLong(String inId) {
        int i = StringsKt.indexOf((CharSequence) inId, ":", 0, false);
		String id;
        if (i != -1) {
            id = inId.substring(i + 1);
        }
		else id = inId;
        return Long.valueOf(id).longValue();
    }
}
