/*
 * Shows conference locations, read from a raw XML resource, as colored markers on a Google map.
 * The constructor parses every location tag into the locations list and then tries to set up the
 * map. onResume tries again, because the map can only be set up once it can be obtained from the
 * fragment. Setup adds one marker per location, colored by its hue, and waits for the first layout
 * pass to fit the camera around all of them. The menu methods and resource getters serve the
 * TabView contract, and most other lifecycle callbacks do nothing.
 */
package com.valtavia.conference.views;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valtavia.conference.R;
import com.valtavia.conference.activities.MapsActivity;
import com.valtavia.conference.interfaces.TabView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GoogleMapsView extends FrameLayout implements TabView, GoogleMap.OnMarkerClickListener {

	private static final int titleResource = R.string.gmaps_title;
	private static final int bigIconResource = R.drawable.gmaps_icon_big;
	private static final int tinyIconResource = R.drawable.gmaps_icon_tiny;
	private static final int tabIconResource = R.drawable.gmaps_tab;

	/**
	 * Hosting activity; its fragment manager holds the map fragment, and its menu inflater builds
	 * this view's menu.
	 */
	private MapsActivity parent;
	/**
	 * Stays null until setup succeeds, and each setUpMapIfNeeded call retries while it is null;
	 * once it is set, markers are never added again.
	 */
	private GoogleMap map;
	private View mapView;

	/**
	 * Filled by parseLocationsXml in the constructor before any setup, so both the markers and the
	 * camera bounds see every parsed location.
	 */
	private List<Location> locations;

	public class Location {

		/**
		 * Built from latitude and longitude exactly as read; name stays null when no text follows
		 * the tag.
		 */
		LatLng latLng;
		int color;
		String name;
		double latitude;
		double longitude;
	}

	public GoogleMapsView(MapsActivity parent) {
		super(parent);
		this.parent = parent;

		locations = new ArrayList<GoogleMapsView.Location>();

		LayoutInflater inflater = LayoutInflater.from(parent);
		inflater.inflate(R.layout.google_maps, this, true);

		// Parsing must come first, because setup reads locations only once, when the map is first
		// obtained.
		parseLocationsXml();
		setUpMapIfNeeded();
	}

	@Override
	public void onResume() {
		setUpMapIfNeeded();
	}

	/**
	 * Set up all the preferences of GoogleMap - set up marker colors, adding markers, etc.
	 */
	private void setUpMapIfNeeded() {

		/* if GoogleMap is null, then instantiate it */
		if (map == null) {

			/* Try to obtain the map from the SupportMapFragment. */
			map = ((SupportMapFragment) parent.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

			// getMap can return null when the map isn't ready yet, which leaves map null so that
			// onResume tries again.
			if (map != null) {

				map.getUiSettings().setZoomControlsEnabled(true);

				// add the markers to the map
				float[] hsv = new float[3];
				for (Location location : locations) {
					// Only the hue of the color is kept: for example, a color of #00FF00 gives
					// hsv[0] = 120, a green marker, and saturation and value are dropped.
					Color.colorToHSV(location.color, hsv);
					map.addMarker(new MarkerOptions().position(location.latLng).title(location.name)
							.icon(BitmapDescriptorFactory.defaultMarker(hsv[0])));
				}

				// Returning false from onMarkerClick keeps the map's default handling of a marker
				// click.
				map.setOnMarkerClickListener(this);

				mapView = parent.getSupportFragmentManager().findFragmentById(R.id.map).getView();
				/* find the GoogleMap and register a OnGlobalLayoutListener */
				if (mapView.getViewTreeObserver().isAlive()) {
					// The camera can be fitted to bounds only once the map view has a size, so the
					// fit waits for a layout pass.
					mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

						@SuppressLint("NewApi")
						// We check which build version we are using.
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							// The listener removes itself first, so the fit runs on the first
							// layout only; below API level 16 the older remove method is used,
							// because the newer one doesn't exist there.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							} else {
								mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							}

							// With no locations there are no bounds to build, so the camera is
							// left where it is.
							if (!locations.isEmpty()) {
								LatLngBounds.Builder builder = new LatLngBounds.Builder();
								for (Location location : locations) {
									builder = builder.include(location.latLng);
								}
								try {
									// Fits all markers with 200 pixels of padding on each side; if
									// this throws IllegalStateException, the move is retried with
									// 20 pixels.
									map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200));
								} catch (IllegalStateException e) {
									map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 20));
								}
								// A single location gives bounds that are one point, so after
								// centering on it the zoom is set to a fixed level of 15.
								if (locations.size() == 1) {
									map.moveCamera(CameraUpdateFactory.zoomTo(15));
								}
							}
						}
					});
				}

			}
		}
	}

	/**
	 * Returning false lets the map carry out its default action for the click.
	 */
	public boolean onMarkerClick(Marker marker) {
		// by default
		return false;

	}

	/**
	 * Parse locations.xml and create corresponding Location objects
	 */
	private void parseLocationsXml() {
		InputStream is = null;
		try {

			// resources
			is = getResources().openRawResource(R.raw.locations);

			// parser
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			// A null encoding lets the parser detect the encoding from the stream.
			parser.setInput(is, null);

			// parsing
			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {

				// Only location start tags are read, and the name is matched ignoring case, so
				// Location and LOCATION count too.
				if (eventType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("location")) {
					try {
						// A NumberFormatException from a bad lat or long drops only this location;
						// any other exception ends parsing at the outer catch, and locations
						// already added are kept.
						Location loc = new Location();
						loc.latitude = Double.parseDouble(parser.getAttributeValue(null, "lat"));
						loc.longitude = Double.parseDouble(parser.getAttributeValue(null, "long"));
						loc.latLng = new LatLng(loc.latitude, loc.longitude);
						loc.color = Color.parseColor(parser.getAttributeValue(null, "color"));
						// This next consumes the event after the start tag, and the name is kept
						// only if that event is text; the outer loop's next then moves on from
						// there.
						if (parser.next() == XmlPullParser.TEXT) {
							loc.name = parser.getText();
						}
						locations.add(loc);
					} catch (NumberFormatException e) {
						Log.i("Util", "Error parsing a location from xml: " + e.toString());
					}

				}
				eventType = parser.next();
			}

		} catch (Exception e) {
			Log.e("Util", "Error parsing locations from xml: " + e.toString());
		} finally {
			// Runs on both success and failure; closeQuietly ignores a null stream and any error
			// on close.
			IOUtils.closeQuietly(is);
		}

	}

	/**
	 * Clears the menu and inflates it again, so it is rebuilt rather than added to.
	 */
	public boolean onPrepareMenu(Menu menu) {
		menu.clear();
		return onCreateOptionsMenu(menu);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = parent.getSupportMenuInflater();
		inflater.inflate(R.menu.default_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Only the home item is handled; any other item returns false so the caller can handle it.
		if (item.getItemId() == R.id.menu_home) {
			parent.exit();
			result = true;
		}
		return result;
	}

	public void keypadSwitchedOn(int viewHeight) {
	}

	public void keypadSwitchedOff(int viewHeight) {
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}

	public boolean onContextItemSelected(android.view.MenuItem item) {
		return false;
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {

	}

	public void onDestroy() {

	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void onPause() {
	}

	public void onSearchBoxClosed() {

	}

	public void onSwitch(boolean isActive) {
	}

	public int getTitleResource() {
		return titleResource;
	}

	public int getTinyIconResource() {
		return tinyIconResource;
	}

	public int getBigIconResource() {
		return bigIconResource;
	}

	public int getTabIconResource() {
		return tabIconResource;
	}
}
