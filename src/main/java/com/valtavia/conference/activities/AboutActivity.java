/*
 * Shows the about screen. It fills in the version line, opens the configured about link in a
 * viewer when that view is tapped, and offers an options menu whose home item closes the screen
 * and whose contact item starts an email chooser. All work happens in the lifecycle and menu
 * callbacks, and nothing is kept between them.
 */
package com.valtavia.conference.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.R;
import com.valtavia.conference.util.Util;

public class AboutActivity extends SherlockFragmentActivity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setActionBarTitle(this, getSupportActionBar(), R.string.about);
		// The layout must be set before the findViewById calls below, or both lookups return null
		// and the listener and text calls fail.
		setContentView(R.layout.about);

		findViewById(R.id.aboutLink).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getResources().getString(R.string.about_link)));
				startActivity(intent);
			}
		});

		final TextView versionTxt = (TextView) findViewById(R.id.aboutVersion);
		// The about_version string serves as a format pattern, and the app version name fills its
		// placeholder.
		versionTxt.setText(getResources().getString(R.string.about_version, ConferenceApp.getAppVersionName()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.credits_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = true;
		if (item.getItemId() == R.id.menu_home) {
			this.finish();
		} else if (item.getItemId() == R.id.contact) {
			openSendToIntent();
		} else {
			// Items other than home and contact are reported as unhandled, and the superclass is
			// not asked.
			rc = false;
		}
		return rc;
	}

	private void openSendToIntent() {
		final Intent sendIntent = new Intent(Intent.ACTION_SENDTO);      
		sendIntent.setData(Uri.parse("mailto:developers@mail.example"));
		startActivity(Intent.createChooser(sendIntent, "Contact Developers"));
	}
}
