package com.valtavia.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.valtavia.conference.activities.HomeActivity;
import com.valtavia.conference.activities.PrepareAppActivity;
import com.valtavia.conference.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: a first start prepares the database and opens Home; a later start goes straight to Home.
 * Run alone, it prints what Home shows (the README's start command).
 */
public class StartTest extends AppTestCase {

	@Test
	public void firstStartPreparesTheAppAndLaterStartsOpenHome() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(PrepareAppActivity.class.getName(), nextStarted().getComponent().getClassName());
		Robolectric.buildActivity(PrepareAppActivity.class).setup();
		HomeActivity home = openNext();

		SharedPreferences prefs = home.getSharedPreferences("MainPrefs", Context.MODE_PRIVATE);
		assertTrue(prefs.getBoolean("firstRun", false));
		assertEquals(3, prefs.getString("dayStartingTimes", "").split(",").length);
		assertEquals(3, ConferenceApp.getDays(home).length);

		System.out.println("Home shows: " + home.getSupportActionBar().getTitle());
		int[] buttons = {R.id.browseBtn, R.id.scheduleBtn, R.id.highlightsBtn, R.id.votesRatesBtn, R.id.quickSessionsBtn,
				R.id.readingListBtn, R.id.mapBtn, R.id.webBtn, R.id.twitterBtn, R.id.aboutBtn};
		for (int id : buttons)
			System.out.println("  [" + ((TextView) home.findViewById(id)).getText() + "]");

		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}
