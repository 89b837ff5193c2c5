package com.valtavia.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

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

import stubs.conference.ConferenceServer;

/**
 * A later start asks the conference server for the program's version and flags a newer one; the
 * start after that upgrades the database in PrepareAppActivity's upgrade mode, then opens Home.
 */
public class UpgradeTest extends AppTestCase {

	private ConferenceServer server;
	private SharedPreferences prefs;

	@Before
	public void startServerAndApp() throws Exception {
		server = new ConferenceServer().start();
		launch();
		prefs = ConferenceApp.getContext().getSharedPreferences("MainPrefs", Context.MODE_PRIVATE);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void aLaterStartFindsANewerProgramAndTheNextStartUpgradesTheDatabase() throws Exception {
		// The server holds the version the app has: the start opens Home and flags nothing.
		assertEquals(HomeActivity.class.getName(), start().getComponent().getClassName());
		Thread.sleep(500);
		assertFalse(prefs.getBoolean("dbUpgrade", false));

		server.setDbVersion(2);
		assertEquals(HomeActivity.class.getName(), start().getComponent().getClassName());
		waitForUpgradeFlag(true);

		Intent next = start();
		assertTrue(next.getBooleanExtra(PrepareAppActivity.EXTRA_DB_UPGRADE, false));
		PrepareAppActivity prepare = open(next);
		assertEquals("Updating the app", ((TextView) prepare.getSupportActionBar().getCustomView()).getText().toString());
		assertTrue(openNext() instanceof HomeActivity);
		assertFalse(prefs.getBoolean("dbUpgrade", true));
		assertEquals(2, prefs.getInt("databaseVersion", 0));
		assertEquals(2, DBAdapter.getInstance().getDB().getVersion());
		assertEquals(1, queryInt("SELECT COUNT(*) FROM event WHERE _id = 11 AND location = 'Room 102'"));
		assertTrue(new File(ConferenceApp.getExternalStoragePath(), "db_v1_v2.sql").exists());
	}

	@Test
	public void anUpgradeWithoutTheServerKeepsTheFlagForTheNextStart() throws Exception {
		server.setDbVersion(2);
		start();
		waitForUpgradeFlag(true);
		server.stop();

		PrepareAppActivity prepare = open(start());
		assertTrue(openNext() instanceof HomeActivity);
		waitForToast(prepare.getString(R.string.no_internet_db_upgrade));
		assertTrue(prefs.getBoolean("dbUpgrade", false));
		assertEquals(1, DBAdapter.getInstance().getDB().getVersion());
		assertEquals(PrepareAppActivity.class.getName(), start().getComponent().getClassName());
	}

	/** Starts the app from its launcher icon again and returns what the splash screen opens. */
	private static Intent start() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		return nextStarted();
	}

	private void waitForUpgradeFlag(final boolean flag) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return prefs.getBoolean("dbUpgrade", !flag) == flag;
			}
		});
	}
}
