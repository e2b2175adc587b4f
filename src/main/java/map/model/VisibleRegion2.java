/*
 * Immutable snapshot of the map's visible area: an enclosing LatLngBounds2 plus four named corner
 * coordinates. Only the bounds have a getter, but all five parts take part in equals, hashCode and
 * toString.
 */
package map.model;

import kotlin.jvm.internal.Intrinsics;

public final class VisibleRegion2 {
  private final LatLngBounds2 bounds;
  private final LatLng2 farRight;
  private final LatLng2 nearRight;
  private final LatLng2 nearLeft;
  private final LatLng2 farLeft;

  public VisibleRegion2(
      LatLngBounds2 bounds, LatLng2 farRight, LatLng2 nearRight, LatLng2 nearLeft, LatLng2 farLeft) {
    // The constructor fails fast on any null argument, so every field is non-null for the object's
    // whole lifetime.
    Intrinsics.checkParameterIsNotNull(bounds, "bounds");
    Intrinsics.checkParameterIsNotNull(farRight, "farRight");
    Intrinsics.checkParameterIsNotNull(nearRight, "nearRight");
    Intrinsics.checkParameterIsNotNull(nearLeft, "nearLeft");
    Intrinsics.checkParameterIsNotNull(farLeft, "farLeft");
    this.bounds = bounds;
    this.farRight = farRight;
    this.nearRight = nearRight;
    this.nearLeft = nearLeft;
    this.farLeft = farLeft;
  }

  public final LatLngBounds2 getBounds() {
    return this.bounds;
  }


  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof VisibleRegion2)) return false;
    VisibleRegion2 region = (VisibleRegion2)other;
    // Two regions are equal only when the bounds and all four corners match, checked in
    // declaration order and stopping at the first mismatch.
    if (!Intrinsics.areEqual(this.bounds, region.bounds)) return false;
    if (!Intrinsics.areEqual(this.farRight, region.farRight)) return false;
    if (!Intrinsics.areEqual(this.nearRight, region.nearRight)) return false;
    if (!Intrinsics.areEqual(this.nearLeft, region.nearLeft)) return false;
    if (!Intrinsics.areEqual(this.farLeft, region.farLeft)) return false;
    return true;
  }

  public int hashCode() {
    LatLngBounds2 boundsValue = this.bounds;
    int lastHash = 0;
    // Accumulates the five hashes with multiplier 31, adding the last one without multiplying. For
    // example, hashes b, 1, 2, 3, 4 give (((b*31+1)*31+2)*31+3)*31+4.
    int result = (boundsValue != null ? boundsValue.hashCode() : 0) * 31;
    LatLng2 corner = this.farRight;
    result = (result + (corner != null ? corner.hashCode() : 0)) * 31;
    corner = this.nearRight;
    result = (result + (corner != null ? corner.hashCode() : 0)) * 31;
    corner = this.nearLeft;
    result = (result + (corner != null ? corner.hashCode() : 0)) * 31;
    corner = this.farLeft;
    if (corner != null) {
      lastHash = corner.hashCode();
    }
    return result + lastHash;
  }

  public String toString() {
    // Lists every field in declaration order, and each part is rendered by its own toString.
    return "YoVisibleRegion(bounds="
        + this.bounds
        + ", farRight="
        + this.farRight
        + ", nearRight="
        + this.nearRight
        + ", nearLeft="
        + this.nearLeft
        + ", farLeft="
        + this.farLeft
        + ")";
  }
}
