/*
 * Wraps a string value. setContent() copies the string from another instance after a null check.
 */
package yo.lib.model.weather.model.part;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.util.Utils;

import yo.lib.model.yodata.YoString;

/**
 * Whether there is a thunderstorm, as "yes" or "no".
 */
public final class Thunderstorm extends YoString {

    /**
     * A null value counts as no thunderstorm, the same as "no".
     */
    public final boolean have() {
        String value = getValue();
        // Any non-null text other than "no" counts, so "yes" and any unexpected value both mean a
        // thunderstorm.
        return value != null && !Utils.equalsNullSafe(value, "no");
    }

    public final void setContent(Thunderstorm thunderstorm) {
        Intrinsics.checkParameterIsNotNull(thunderstorm, "p");
        super.setString(thunderstorm);
    }
}
