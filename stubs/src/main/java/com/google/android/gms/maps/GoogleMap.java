// Stand-in for GoogleMap of Google Maps Android API v2 (Google Play services), which no registry
// serves: it keeps what the app gives it (markers, marker click listener, the camera update last
// moved to, UiSettings) and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private OnMarkerClickListener onMarkerClickListener;
	private CameraUpdate cameraUpdate;

	GoogleMap() {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options.getPosition(), options.getTitle(), options.getIcon());
		markers.add(marker);
		return marker;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		cameraUpdate = update;
	}

	/** The markers added, in order (read by tests; the real map has no such getter). */
	public List<Marker> getMarkers() {
		return markers;
	}

	/** The camera update last moved to, null before any (read by tests). */
	public CameraUpdate getCameraUpdate() {
		return cameraUpdate;
	}
}
