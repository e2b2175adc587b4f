/*
 * Immutable description of a map marker: an icon resource id, a non-null position and an alpha.
 * Value equality lets option sets with identical fields compare equal and hash alike.
 */
package map.model;

import kotlin.jvm.internal.Intrinsics;

public final class MarkerOptions2 {
    private final int iconResId;
    private final LatLng2 position;
    private final float alpha;

    public MarkerOptions2(int iconResId, LatLng2 position, float alpha) {
        Intrinsics.checkParameterIsNotNull(position, "position");
        this.iconResId = iconResId;
        this.position = position;
        this.alpha = alpha;
    }

    public final int getIconResId() {
        return iconResId;
    }

    public final LatLng2 getPosition() {
        return position;
    }


    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MarkerOptions2)) return false;
        MarkerOptions2 options = (MarkerOptions2)other;
        if (this.iconResId != options.iconResId) return false;
        if (!Intrinsics.areEqual(this.position, options.position)) return false;
        // Float.compare treats two NaN alphas as equal, which keeps equals consistent with
        // floatToIntBits in hashCode.
        if (Float.compare(this.alpha, options.alpha) != 0) return false;
        return true;
    }

    public int hashCode() {
        int iconHash = this.iconResId;
        LatLng2 positionValue;
        // Combines the fields in declaration order with multiplier 31. For example, iconResId 1
        // and a position hash of 0 give (1*31 + 0)*31 = 961, and the alpha bits are then added.
        int result = (iconHash * 31 + ((positionValue = this.position) != null ? positionValue.hashCode() : 0)) * 31;
        return result + Float.floatToIntBits(this.alpha);
    }

    public String toString() {
        return "YoMarkerOptions(iconResId=" + this.iconResId + ", position=" + this.position + ", alpha=" + this.alpha + ")";
    }
}
