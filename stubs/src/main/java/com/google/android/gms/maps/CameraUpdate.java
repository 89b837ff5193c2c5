// Stand-in for CameraUpdate of Google Maps Android API v2 (Google Play services), which no registry
// serves: it holds either the bounds to show (with padding in pixels) or a zoom level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private final LatLngBounds bounds;
	private final int padding;
	private final float zoom;

	CameraUpdate(LatLngBounds bounds, int padding, float zoom) {
		this.bounds = bounds;
		this.padding = padding;
		this.zoom = zoom;
	}

	/** The bounds to show, null for a zoom update. */
	public LatLngBounds getBounds() {
		return bounds;
	}
}
