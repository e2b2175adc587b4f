/*
 * Immutable camera state made of a non-null target coordinate and a float zoom. It is what
 * getCameraPosition returns and what camera-change listeners receive.
 */
package map.model;

import kotlin.jvm.internal.Intrinsics;

public final class CameraPosition2 {

	private final LatLng2 target;
	private final float zoom;

	public CameraPosition2(LatLng2 target, float zoom) {
		Intrinsics.checkParameterIsNotNull(target, "target");
		this.target = target;
		this.zoom = zoom;
	}

	public final LatLng2 getTarget() {
		return this.target;
	}

	public final float getZoom() {
		return zoom;
	}
}
