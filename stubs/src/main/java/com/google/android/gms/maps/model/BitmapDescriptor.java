// Stand-in for BitmapDescriptor of Google Maps Android API v2 (Google Play services), which no
// registry serves: a marker icon, here only the hue of the default marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}

	/** The hue in degrees, 0 to 360 (read by tests; the real descriptor has no such getter). */
	public float getHue() {
		return hue;
	}
}
