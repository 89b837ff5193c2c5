package com.valtavia.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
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
		assertEquals(0, markers.get(1).getIcon().getHue(), 0.01);
		assertEquals(123.04, markers.get(2).getIcon().getHue(), 0.01);
		assertEquals(59.3303, map.getCameraUpdate().getBounds().southwest.latitude, 1e-9);
		assertEquals(18.0707, map.getCameraUpdate().getBounds().northeast.longitude, 1e-9);

		maps.changeView(1);
		ImageView floor = (ImageView) maps.findViewById(R.id.mapview);
		assertTrue(shows(floor, "floor0.png"));
		assertFalse(hasPin(floor));
		maps.getSupportActionBar().setSelectedNavigationItem(1);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shows(floor, "floor1.png"));
	}

	@Test
	public void sessionDetailShowsItsRoomPinnedOnItsFloor() throws Exception {
		launch();
		SessionDetailActivity session = open(new Intent(ConferenceApp.getContext(), SessionDetailActivity.class).putExtra("ID", "3"));
		session.findViewById(R.id.detailShowMapBtn).performClick();
		MapsActivity maps = openNext();

		// Room 102 is on the first floor at 70 % across and 40 % down.
		assertEquals(1, maps.getSupportActionBar().getSelectedNavigationIndex());
		ImageView floor = (ImageView) maps.findViewById(R.id.mapview);
		assertTrue(shows(floor, "floor1.png"));
		assertTrue(hasPin(floor));
	}

	private static boolean shows(ImageView view, String asset) throws Exception {
		Bitmap expected = BitmapFactory.decodeStream(ConferenceApp.getContext().getAssets().open(asset));
		return expected.sameAs(((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	/** Whether the floor image, as drawn, differs from its plain bitmap where Room 102's pin stands. */
	private static boolean hasPin(ImageView view) {
		BitmapDrawable drawable = (BitmapDrawable) view.getDrawable();
		Bitmap drawn = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, drawn.getWidth(), drawn.getHeight());
		drawable.draw(new Canvas(drawn));
		int x = (int) (0.7 * drawn.getWidth()) + 4, y = (int) (0.4 * drawn.getHeight()) - 4;
		return drawn.getPixel(x, y) != drawable.getBitmap().getPixel(x, y);
	}
}
