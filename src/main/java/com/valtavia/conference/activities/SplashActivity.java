package com.valtavia.conference.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.R;
import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.util.Util;

public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		SharedPreferences prefs = getSharedPreferences(ConferenceApp.PREFS_MAIN, MODE_PRIVATE);
		// A missing flag reads as false, so a fresh install goes to PrepareAppActivity. Later
		// starts initialize the app before opening home, or the database upgrade that an earlier
		// start flagged. Only the asset mode flags upgrades; the download mode's initialize()
		// upgrades the database itself.
		if (!prefs.getBoolean(ConferenceApp.PREFS_KEY_FIRSTRUN, false))
		{
			startActivity(new Intent(this, PrepareAppActivity.class));
		}
		else
		{
			((ConferenceApp) getApplication()).initialize();

			if (prefs.getBoolean(ConferenceApp.PREFS_KEY_DB_UPGRADE, false))
				startActivity(new Intent(this, PrepareAppActivity.class).putExtra(PrepareAppActivity.EXTRA_DB_UPGRADE, true));
			else
			{
				if (getString(R.string.config_db_type).equals(DBAdapter.DB_TYPE_ASSET))
					checkDBUpgrade();
				startActivity(new Intent(this, HomeActivity.class));
			}
		}

		// Finishing keeps the splash screen out of the back stack.
		finish();

	}

	/**
	 * Checks in the background whether a database upgrade is available and, if so, flags it in
	 * the preferences so the upgrade can be performed on a later start.
	 */
	private void checkDBUpgrade() {

		new Thread(new Runnable() {

			@Override
			public void run()
			{
				try
				{
					if (Util.isDBUpgradeAvailable())
					{
						SharedPreferences.Editor editPrefs = ConferenceApp.getContext().getSharedPreferences(
								ConferenceApp.PREFS_MAIN, MODE_PRIVATE).edit();
						editPrefs.putBoolean(ConferenceApp.PREFS_KEY_DB_UPGRADE, true);
						// commit writes synchronously, which is acceptable here because this runs
						// on a background thread.
						editPrefs.commit();
					}
				}
				catch (Exception e)
				{
					Log.e(this.getClass().getSimpleName(), "Could not parse db version number!");
				}

			}

		}).start();

	}

}
