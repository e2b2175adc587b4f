/*
 * Immutable settings for adding a tile layer through GoogleMapApi.addTileOverlay: a non-null
 * provider that supplies tile bytes, a transparency value and the initial visibility. Value
 * equality lets two option sets with the same provider, transparency and flag compare equal.
 */
package map.model.tile;

import kotlin.jvm.internal.Intrinsics;

public final class TileOverlayOptions2 {

    private final TileProvider2 provider;
    private final float transparency;
    private final boolean visible;

    public TileOverlayOptions2(TileProvider2 provider, float transparency, boolean visible) {
        Intrinsics.checkParameterIsNotNull(provider, "provider");
        this.provider = provider;
        this.transparency = transparency;
        this.visible = visible;
    }

    public final TileProvider2 getProvider() {
        return provider;
    }

    public final float getTransparency() {
        return transparency;
    }

    public final boolean isVisible() {
        return visible;
    }


    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof TileOverlayOptions2) {
                TileOverlayOptions2 options = (TileOverlayOptions2)other;
                // The provider is compared through its own equals. Float.compare treats NaN
                // transparencies as equal, in line with the floatToIntBits used in hashCode.
                if (Intrinsics.areEqual(this.provider, options.provider) && Float.compare(this.transparency, options.transparency) == 0 && this.visible == options.visible) {
                    return true;
                }
            }

            return false;
        }
    }

    public int hashCode() {
        TileProvider2 providerValue = this.provider;
        int providerHash = providerValue != null ? providerValue.hashCode() : 0;
        // For example, a provider hash p, transparency 0.0 (bits 0) and visible true give (p*31 +
        // 0)*31 + 1.
        int result = (providerHash * 31 + Float.floatToIntBits(this.transparency)) * 31;
        int visibleHash = this.visible ? 1 : 0;

        return result + visibleHash;
    }

    public String toString() {
        return "YoTileOverlayOptions(provider=" + this.provider + ", transparency=" + this.transparency + ", visible=" + this.visible + ")";
    }
}
