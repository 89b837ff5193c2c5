/*
 * Tests the program upgrade against a local ConferenceServer whose /db/version answer each test
 * can change. A start that finds a newer version flags "dbUpgrade" while Home still opens. The
 * next splash start goes to PrepareAppActivity in upgrade mode, which upgrades the database or
 * keeps the flag when the download fails. Other tests upgrade from the settings screen, or use a
 * Resources shadow that switches the app to download mode, where a start upgrades at once.
 * waitForUpgradeFlag polls the preference because the flag appears only some time after a start.
 */
package com.valtavia.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.valtavia.conference.activities.ConferencePreferenceActivity;
import com.valtavia.conference.activities.HomeActivity;
import com.valtavia.conference.activities.PrepareAppActivity;
import com.valtavia.conference.activities.SplashActivity;
import com.valtavia.conference.db.DBAdapter;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.ForType;

import stubs.conference.ConferenceServer;

/**
 * A later start asks the conference server for the program's version and flags a newer one; the
 * start after that upgrades the database in PrepareAppActivity's upgrade mode, then opens Home.
 * The server stand-in offers version 2, that of its update script db_v1_v2.sql.
 */
public class UpgradeTest extends AppTestCase {

	/**
	 * Created per test; stop nulls its HttpServer, so a test that already stopped it can still be
	 * torn down.
	 */
	private ConferenceServer server;
	/**
	 * Holds the dbUpgrade flag and databaseVersion that the tests check.
	 */
	private SharedPreferences prefs;

	@Before
	public void startServer() throws Exception {
		server = new ConferenceServer().start();
		prefs = ConferenceApp.getContext().getSharedPreferences("MainPrefs", Context.MODE_PRIVATE);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void aLaterStartFindsANewerProgramAndTheNextStartUpgradesTheDatabase() throws Exception {
		// Matches the app's version, so the first starts find nothing newer.
		server.setDbVersion(1);
		launch();
		// The server holds the version the app has: the start opens Home and flags nothing.
		assertEquals(HomeActivity.class.getName(), start().getComponent().getClassName());
		// The absence of the flag cannot be polled for, so a fixed pause gives the version check
		// time to run.
		Thread.sleep(500);
		assertFalse(prefs.getBoolean("dbUpgrade", false));

		server.setDbVersion(2);
		assertEquals(HomeActivity.class.getName(), start().getComponent().getClassName());
		waitForUpgradeFlag(true);

		// The third start finds the flag and routes to PrepareAppActivity with EXTRA_DB_UPGRADE
		// set.
		Intent next = start();
		assertTrue(next.getBooleanExtra(PrepareAppActivity.EXTRA_DB_UPGRADE, false));
		PrepareAppActivity prepare = open(next);
		assertEquals("Updating the app", ((TextView) prepare.getSupportActionBar().getCustomView()).getText().toString());
		assertTrue(openNext() instanceof HomeActivity);
		assertFalse(prefs.getBoolean("dbUpgrade", true));
		assertEquals(2, prefs.getInt("databaseVersion", 0));
		assertEquals(2, DBAdapter.getInstance().getDB().getVersion());
		// The update script moves event 11 to Room 102, so exactly one row proves it ran.
		assertEquals(1, queryInt("SELECT COUNT(*) FROM event WHERE _id = 11 AND location = 'Room 102'"));
		// The downloaded script is also kept in external storage.
		assertTrue(new File(ConferenceApp.getExternalStoragePath(), "db_v1_v2.sql").exists());
	}

	@Test
	public void anUpgradeWithoutTheServerKeepsTheFlagForTheNextStart() throws Exception {
		// Without setDbVersion, the server reports its newest script's version, 2, so this start
		// flags an upgrade.
		launch();
		start();
		waitForUpgradeFlag(true);
		// Stopped before the upgrade start, so the script download fails.
		server.stop();

		PrepareAppActivity prepare = open(start());
		assertTrue(openNext() instanceof HomeActivity);
		waitForToast(prepare.getString(R.string.no_internet_db_upgrade));
		assertTrue(prefs.getBoolean("dbUpgrade", false));
		assertEquals(1, DBAdapter.getInstance().getDB().getVersion());
		// The kept flag sends the next start to PrepareAppActivity again.
		assertEquals(PrepareAppActivity.class.getName(), start().getComponent().getClassName());
	}

	@Test
	public void anUpgradeFromTheSettingsEndsTheFlaggedOne() throws Exception {
		HomeActivity home = launch();
		start();
		waitForUpgradeFlag(true);

		home.onOptionsItemSelected(new ActionMenuItem(home, 0, R.id.preferences, 0, 0, null));
		ConferencePreferenceActivity settings = openNext();
		// Clicks the entry at position 1 of the settings list; the success toast checked next
		// confirms that it updated the database.
		settings.getPreferenceScreen().onItemClick(settings.getListView(), null, 1, 0);
		waitForToast(settings.getString(R.string.db_update_successful));
		assertFalse(prefs.getBoolean("dbUpgrade", true));
		assertEquals(HomeActivity.class.getName(), start().getComponent().getClassName());
	}

	@Test
	@Config(shadows = DownloadModeResources.class)
	public void inDownloadModeALaterStartUpgradesItselfAndFlagsNothing() throws Exception {
		server.setDbVersion(1);
		launch();
		server.setDbVersion(2);
		assertEquals(HomeActivity.class.getName(), start().getComponent().getClassName());
		settle();
		// The version reached 2 although no start ever returned anything but Home.
		assertEquals(2, DBAdapter.getInstance().getDB().getVersion());
		assertEquals(HomeActivity.class.getName(), start().getComponent().getClassName());
	}

	/** The app as built with config_db_type "download": the resources answer that for the setting. */
	@Implements(Resources.class)
	public static class DownloadModeResources extends ShadowResources {
		@RealObject
		private Resources real;

		@Implementation
		protected String getString(int id) {
			// Only config_db_type is overridden. Every other id goes through the Direct reflector
			// to the real method, not back into this shadow.
			return id == R.string.config_db_type ? DBAdapter.DB_TYPE_DOWNLOAD : reflector(Direct.class, real).getString(id);
		}

		@ForType(Resources.class)
		interface Direct {
			@org.robolectric.util.reflector.Direct
			String getString(int id);
		}
	}

	/** Starts the app from its launcher icon again and returns what the splash screen opens. */
	private static Intent start() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		return nextStarted();
	}

	private void waitForUpgradeFlag(final boolean flag) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The default !flag means a missing key never counts as a match. For example,
				// while waiting for true, an absent key reads false.
				return prefs.getBoolean("dbUpgrade", !flag) == flag;
			}
		});
	}
}
