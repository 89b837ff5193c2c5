// Stand-in for Marker of Google Maps Android API v2 (Google Play services), which no registry
// serves: a marker the map holds, with its position, title and icon.
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final String title;
	private final BitmapDescriptor icon;

	public Marker(LatLng position, String title, BitmapDescriptor icon) {
		this.position = position;
		this.title = title;
		this.icon = icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	/** The icon, null for the default one (read by tests; the real marker has no such getter). */
	public BitmapDescriptor getIcon() {
		return icon;
	}
}
