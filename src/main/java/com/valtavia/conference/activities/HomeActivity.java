/*
 * Serves as the main menu. A grid of buttons each starts one feature screen, and the options menu
 * leads to about, credits, settings and, for downloaded databases, a manual database update check.
 * The activity handles clicks itself by comparing the clicked view against button references saved
 * in onCreate. When push messages are enabled in configuration, onCreate also starts the
 * background service with its register action.
 */
package com.valtavia.conference.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valtavia.conference.BasicIntentService;
import com.valtavia.conference.R;
import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.db.DBUpgradeTask;
import com.valtavia.conference.dialog.CustomProgressDialog;
import com.valtavia.conference.interfaces.IBooleanTaskListener;
import com.valtavia.conference.util.Util;

public class HomeActivity extends SherlockFragmentActivity implements
		View.OnClickListener {
	/**
	 * Fragment tag under which the update progress dialog is shown.
	 */
	private static final String DIALOG_CHECK_FOR_UPDATES = "home_dialog_check_for_updates";

	/**
	 * Kept as fields so onClick can identify the clicked button by reference.
	 */
	private View browseBtn;
	private View scheduleBtn;
	private View highlightsBtn;
	private View votesRatesBtn;
	private View quickSessionsBtn;
	private View readingListBtn;
	private View mapBtn;
	private View webBtn;
	private View twitterBtn;
	private View aboutBtn;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setActionBarTitle(this, getSupportActionBar(), R.string.app_name);
		// setContentView must run before the findViewById calls below, or each lookup returns
		// null.
		setContentView(R.layout.home);

		this.browseBtn = findViewById(R.id.browseBtn);
		browseBtn.setOnClickListener(this);

		this.scheduleBtn = findViewById(R.id.scheduleBtn);
		this.scheduleBtn.setOnClickListener(this);

		this.highlightsBtn = findViewById(R.id.highlightsBtn);
		this.highlightsBtn.setOnClickListener(this);

		this.votesRatesBtn = findViewById(R.id.votesRatesBtn);
		this.votesRatesBtn.setOnClickListener(this);

		this.quickSessionsBtn = findViewById(R.id.quickSessionsBtn);
		this.quickSessionsBtn.setOnClickListener(this);

		this.readingListBtn = findViewById(R.id.readingListBtn);
		this.readingListBtn.setOnClickListener(this);

		this.mapBtn = findViewById(R.id.mapBtn);
		this.mapBtn.setOnClickListener(this);

		this.webBtn = findViewById(R.id.webBtn);
		this.webBtn.setOnClickListener(this);

		this.twitterBtn = findViewById(R.id.twitterBtn);
		this.twitterBtn.setOnClickListener(this);

		this.aboutBtn = findViewById(R.id.aboutBtn);
		this.aboutBtn.setOnClickListener(this);

		// Push registration is requested on every creation of this screen while the config flag is
		// set. With the flag off, the service is not started at all.
		if (getResources().getBoolean(R.bool.config_push_messages)) {
			Intent intent = new Intent(this, BasicIntentService.class);
			intent.setAction(BasicIntentService.ACTION_GCM_REGISTER);
			startService(intent);
		}
	}

	@Override
	public void onClick(final View v) {
		// Views are compared by identity, and a click from any view not stored in these fields is
		// ignored.
		if (v == this.browseBtn) {
			startActivity(new Intent(this, BrowseActivity.class));
		} else if (v == this.scheduleBtn) {
			startActivity(new Intent(this, ScheduleActivity.class));
		} else if (v == this.highlightsBtn) {
			startActivity(new Intent(this, HighlightsActivity.class));
		} else if (v == this.votesRatesBtn) {
			startActivity(new Intent(this, VotesActivity.class));
		} else if (v == this.quickSessionsBtn) {
			startActivity(new Intent(this, QuickSessionActivity.class));
		} else if (v == this.readingListBtn) {
			startActivity(new Intent(this, ReadingListActivity.class));
		} else if (v == this.mapBtn) {
			startActivity(new Intent(this, MapsActivity.class));
		} else if (v == this.webBtn) {
			startActivity(new Intent(this, WebActivity.class));
		} else if (v == this.twitterBtn) {
			startActivity(new Intent(this, TwitterActivity.class));
		} else if (v == this.aboutBtn) {
			startActivity(new Intent(this, AboutActivity.class));
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back finishes the activity directly. False is returned for every key, so none is
		// reported as consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.home_menu, menu);
		// The update item is shown only when config_db_type equals DB_TYPE_DOWNLOAD; otherwise it
		// keeps the visibility set in the menu resource.
		if (getString(R.string.config_db_type).equals(DBAdapter.DB_TYPE_DOWNLOAD)) {
			menu.findItem(R.id.checkforupdates_item).setVisible(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Starts true for the four handled items; anything else takes the superclass result.
		boolean rc = true;
		if (item.getItemId() == R.id.checkforupdates_item) {
			checkForDbUpdates();
		} else if (item.getItemId() == R.id.about_item) {
			startActivity(new Intent(this, AboutActivity.class));
		} else if (item.getItemId() == R.id.credits_item) {
			startActivity(new Intent(this, CreditsActivity.class));
		} else if (item.getItemId() == R.id.preferences) {
			startActivity(new Intent(this, ConferencePreferenceActivity.class));

		} else {
			rc = super.onOptionsItemSelected(item);
		}
		return rc;
	}

	private void checkForDbUpdates() {
		final DialogFragment dialog = new CustomProgressDialog(
				R.string.progressdialog_check_program_updates_title,
				R.string.progressdialog_check_program_updates_msg, true);
		// Shown through the support fragment manager under the tag above, then dismissed from the
		// task listener when the upgrade finishes.
		dialog.show(getSupportFragmentManager(), DIALOG_CHECK_FOR_UPDATES);

		DBUpgradeTask upgradeTask = new DBUpgradeTask(null, null)//
				.addListener(new IBooleanTaskListener() {
					@Override
					public void onTaskFinished(boolean wasSuccess) {
						dialog.dismiss();
						// False shows the not-needed message rather than an error message.
						int resMsg = wasSuccess ? R.string.db_update_successful
								: R.string.db_update_unneeded;
						Toast.makeText(HomeActivity.this, resMsg,
								Toast.LENGTH_SHORT).show();
					}
				});
		upgradeTask.execute();
	}
}
