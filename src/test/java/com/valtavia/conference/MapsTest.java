/*
 * Checks the two tabs of the maps screen. In the map tab, the test reads the markers' titles,
 * positions and icon hues and the camera bounds from the map fragment. In the floor tab it checks
 * the floor bitmap and its pin, switching floors through the action bar's navigation list, and
 * pinch-zoom and drag on the floor image. The helpers read the image matrix (matrix), build
 * multi-pointer touch events (touch), compare the shown bitmap with an asset (shows), and draw the
 * drawable to look for a pin (hasPin). Runs of the main looper let posted floor changes apply
 * before the view is read.
 */
package com.valtavia.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.valtavia.conference.activities.HomeActivity;
import com.valtavia.conference.activities.MapsActivity;
import com.valtavia.conference.activities.SessionDetailActivity;

import java.util.List;

import org.junit.Test;

/**
 * Maps: the map tab holds a marker per entry of raw/locations; the floor tab shows the floor plans,
 * switches floor, and pins the room that a detail screen passes.
 */
public class MapsTest extends AppTestCase {

	@Test
	public void mapTabHoldsTheLocationsAndFloorTabSwitchesFloors() throws Exception {
		HomeActivity home = launch();
		home.findViewById(R.id.mapBtn).performClick();
		MapsActivity maps = openNext();

		GoogleMap map = ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		List<Marker> markers = map.getMarkers();
		assertEquals(3, markers.size());
		assertEquals("Host University", markers.get(0).getTitle());
		assertEquals(59.3498, markers.get(0).getPosition().latitude, 1e-9);
		assertEquals(18.0707, markers.get(0).getPosition().longitude, 1e-9);
		// #1565C0 is blue, #C62828 red, #2E7D32 green.
		assertEquals(211.93, markers.get(0).getIcon().getHue(), 0.01);
		// The red marker's hue is 0.
		assertEquals(0, markers.get(1).getIcon().getHue(), 0.01);
		assertEquals(123.04, markers.get(2).getIcon().getHue(), 0.01);
		assertEquals(59.3303, map.getCameraUpdate().getBounds().southwest.latitude, 1e-9);
		assertEquals(18.0707, map.getCameraUpdate().getBounds().northeast.longitude, 1e-9);

		// View 1 is the floor tab.
		maps.changeView(1);
		ImageView floor = (ImageView) maps.findViewById(R.id.mapview);
		// Without a room passed in, the ground floor shows and nothing is pinned.
		assertTrue(shows(floor, "floor0.png"));
		assertFalse(hasPin(floor));
		// Selecting navigation item 1 switches to the first floor; the floor change only applies
		// once the main looper has run its posted tasks.
		maps.getSupportActionBar().setSelectedNavigationItem(1);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shows(floor, "floor1.png"));
	}

	@Test
	public void sessionDetailShowsItsRoomPinnedOnItsFloor() throws Exception {
		launch();
		// Session 3's room is Room 102; the intent is built from the app context because the test
		// needs no home activity here.
		SessionDetailActivity session = open(new Intent(ConferenceApp.getContext(), SessionDetailActivity.class).putExtra("ID", "3"));
		session.findViewById(R.id.detailShowMapBtn).performClick();
		MapsActivity maps = openNext();

		// Room 102 is on the first floor at 70 % across and 40 % down.
		assertEquals(1, maps.getSupportActionBar().getSelectedNavigationIndex());
		ImageView floor = (ImageView) maps.findViewById(R.id.mapview);
		assertTrue(shows(floor, "floor1.png"));
		assertTrue(hasPin(floor));
	}

	@Test
	public void floorPlanZoomsByPinchUpToItsLimitAndPansWithinItsEdges() throws Exception {
		launch();
		MapsActivity maps = open(new Intent(ConferenceApp.getContext(), MapsActivity.class));
		maps.changeView(1);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		ImageView floor = (ImageView) maps.findViewById(R.id.mapview);
		// The scale that fits the floor into the view, before any gesture.
		float fitted = matrix(floor)[Matrix.MSCALE_X];
		// Gestures are centred on the view, so the zoom is symmetric around its middle.
		float x = floor.getWidth() / 2f, y = floor.getHeight() / 2f;

		// Two fingers spread from 20 px to 800 px apart: 40 times, held to the floor view's limit of 4.
		touch(floor, MotionEvent.ACTION_DOWN, x - 10, y);
		// A second pointer (index 1, shifted into the action) goes down, 20 px from the first.
		touch(floor, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 10, y, x + 10, y);
		// Eight moves widen the gap from 100 px to 800 px in steps of 100 px.
		for (int spread = 50; spread <= 400; spread += 50)
			touch(floor, MotionEvent.ACTION_MOVE, x - spread, y, x + spread, y);
		// Pointer 1 lifts first and pointer 0 after it, ending the pinch before the drag below.
		touch(floor, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 400, y, x + 400, y);
		touch(floor, MotionEvent.ACTION_UP, x - 400, y);
		assertEquals(4 * fitted, matrix(floor)[Matrix.MSCALE_X], 1e-4);

		// The left edge's offset after zooming in, to measure the drag against.
		float left = matrix(floor)[Matrix.MTRANS_X];
		touch(floor, MotionEvent.ACTION_DOWN, x, y);
		// Dragging 50 px right moves the image 50 px right while it stays within its edges.
		touch(floor, MotionEvent.ACTION_MOVE, x + 50, y);
		assertEquals(left + 50, matrix(floor)[Matrix.MTRANS_X], 1e-3);
		// A 10000 px drag stops where the image's left edge meets the view's left edge, so the
		// offset ends at 0.
		touch(floor, MotionEvent.ACTION_MOVE, x + 10000, y);
		touch(floor, MotionEvent.ACTION_UP, x + 10000, y);
		assertEquals(0, matrix(floor)[Matrix.MTRANS_X], 1e-3);
	}

	private static float[] matrix(ImageView view) {
		// getValues fills the 3 by 3 matrix row by row into 9 floats.
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values;
	}

	/** Sends a touch event with one pointer per x, y pair. */
	private static void touch(ImageView view, int action, float... xy) {
		// Each x, y pair is one pointer; four values give two pointers.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids match their indexes, so pointer 1 is the one the POINTER_DOWN and
			// POINTER_UP actions name.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = android.os.SystemClock.uptimeMillis();
		// After the pointer arrays come meta state and button state 0, x and y precision 1, then
		// device id, edge flags, source and flags, all 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static boolean shows(ImageView view, String asset) throws Exception {
		// sameAs holds only when size, config and every pixel match the decoded asset.
		Bitmap expected = BitmapFactory.decodeStream(ConferenceApp.getContext().getAssets().open(asset));
		return expected.sameAs(((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	/** Whether the floor image, as drawn, differs from its plain bitmap where Room 102's pin stands. */
	private static boolean hasPin(ImageView view) {
		BitmapDrawable drawable = (BitmapDrawable) view.getDrawable();
		// Drawing the drawable into a fresh bitmap captures anything painted over the plain floor
		// bitmap.
		Bitmap drawn = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, drawn.getWidth(), drawn.getHeight());
		drawable.draw(new Canvas(drawn));
		// A point just off Room 102's position of 70 % across and 40 % down; for a 1000 by 800
		// bitmap that is x 704, y 316.
		int x = (int) (0.7 * drawn.getWidth()) + 4, y = (int) (0.4 * drawn.getHeight()) - 4;
		// A pin drawn there makes the drawn pixel differ from the plain bitmap's pixel.
		return drawn.getPixel(x, y) != drawable.getBitmap().getPixel(x, y);
	}
}
