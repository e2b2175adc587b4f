/*
 * Immutable latitude/longitude pair with value equality, so two instances holding the same doubles
 * are equal and hash alike.
 */
package map.model;

public final class LatLng2 {

	private final double latitude;
	private final double longitude;

	public LatLng2(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public final double getLatitude() {
		return latitude;
	}

	public final double getLongitude() {
		return longitude;
	}

	public boolean equals(Object other) {
		if (this == other) {
			return true;
		} else {
			if (other instanceof LatLng2) {
				LatLng2 latLng = (LatLng2)other;
				// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This
				// matches hashCode, which works on doubleToLongBits.
				if (Double.compare(this.latitude, latLng.latitude) == 0 && Double.compare(this.longitude, latLng.longitude) == 0) {
					return true;
				}
			}

			return false;
		}
	}

	public int hashCode() {
		long bits = Double.doubleToLongBits(this.latitude);
		// Folds the 64-bit pattern into 32 bits by XORing its high and low halves, the same way
		// Double.hashCode does, then combines the two coordinates with multiplier 31.
		int result = (int)(bits ^ bits >>> 32);
		bits = Double.doubleToLongBits(this.longitude);
		return result * 31 + (int)(bits ^ bits >>> 32);
	}

	public String toString() {
		return "YoLatLng(latitude=" + this.latitude + ", longitude=" + this.longitude + ")";
	}
}
