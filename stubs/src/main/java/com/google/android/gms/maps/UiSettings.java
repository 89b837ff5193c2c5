// Stand-in for UiSettings of Google Maps Android API v2 (Google Play services), which no registry
// serves: it keeps the setting the app makes.
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean zoomControlsEnabled = false;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
