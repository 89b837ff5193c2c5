/*
 * Covers the app's start. A first Splash leads to the prepare screen, which builds the programme's
 * days and opens Home, while a later Splash opens Home directly. In download mode with no server,
 * cancelling during the retry wait must stop the download for good. A programme moved over a clock
 * change must give days from midnight to midnight that meet end to start. The first test also
 * prints Home's title and button labels.
 */
package com.valtavia.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.valtavia.conference.activities.HomeActivity;
import com.valtavia.conference.activities.PrepareAppActivity;
import com.valtavia.conference.activities.SplashActivity;
import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.util.date.Day;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.conference.ConferenceServer;

/**
 * The start: a first start prepares the database and opens Home; a later start goes straight to Home.
 * In download mode, a failed download is retried after a wait, unless the start is cancelled.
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
		// After preparation this flag is stored as true.
		assertTrue(prefs.getBoolean("firstRun", false));
		// One start time is stored per day of the programme, joined by commas.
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

	@Test
	@Config(shadows = UpgradeTest.DownloadModeResources.class)
	public void aDownloadCancelledWhileItsRetryWaitsIsNotRetried() throws Exception {
		// The shadowed resources switch preparation to download mode, and no server runs yet, so
		// the download fails and the no-internet toast appears.
		ActivityController<PrepareAppActivity> prepare = Robolectric.buildActivity(PrepareAppActivity.class).setup();
		waitForToast(prepare.get().getString(R.string.no_internet));
		prepare.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		// Back opens a confirmation dialog, and its positive button cancels the start.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		prepare.pause().stop().destroy();

		ConferenceServer server = new ConferenceServer().start();
		try {
			// The server now answers, and ten seconds pass on the main looper, enough for a
			// pending retry to run; no db.sql file shows that none did.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			settle();
			assertFalse(new File(ConferenceApp.getExternalStoragePath(), "db.sql").exists());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aProgrammeOverAClockChangeGetsEachOfItsDaysFromMidnightToMidnight() throws Exception {
		// The sample programme (2-4 December 2013) moved over Stockholm's spring change (31 March), then its autumn one (27 October).
		assertEquals(Arrays.asList(30, 31, 1), daysOfProgrammeMovedBy(-247));
		// The shifts are -247 and 210 days; for example, -247 days is -247 × 86400000 =
		// -21340800000 ms added to every start and end.
		assertEquals(Arrays.asList(26, 27, 28), daysOfProgrammeMovedBy(247 - 37));
	}

	/** Moves every session by whole days, prepares the app anew and returns the days' dates; each day ends where the next starts. */
	private static List<Integer> daysOfProgrammeMovedBy(int days) throws Exception {
		// The one bound parameter ?1 is used for both columns, so starts and ends move by the same
		// amount.
		DBAdapter.getInstance().getDB().execSQL("UPDATE event SET start_time = start_time + ?1, end_time = end_time + ?1", new Object[] { days * 86400000L });
		Robolectric.buildActivity(PrepareAppActivity.class).setup();
		Day[] prepared = ConferenceApp.getDays(openNext());
		List<Integer> dates = new ArrayList<Integer>();
		for (int i = 0; i < prepared.length; i++) {
			dates.add(prepared[i].getDayOfMonth());
			if (i > 0)
				assertEquals(prepared[i].getStartLongAsString(), prepared[i - 1].getEndLongAsString());
		}
		return dates;
	}
}
