// Stand-in for BitmapDescriptorFactory of Google Maps Android API v2 (Google Play services), which
// no registry serves.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	/** The default marker in the given hue, 0 to 360 degrees. */
	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}
}
