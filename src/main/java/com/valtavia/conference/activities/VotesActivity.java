/*
 * Shows the user's rates and votes as two tabs built on the shared DBAdapter instance, with each
 * tab's list registered for context menus that the holder forwards to the visible page. Back and
 * the menu's home item both finish the activity, and startDetailActivity opens PaperDetailActivity
 * for a paper id.
 */
package com.valtavia.conference.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valtavia.conference.R;
import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.interfaces.TabView;
import com.valtavia.conference.util.Util;
import com.valtavia.conference.views.MyRatesView;
import com.valtavia.conference.views.MyVotesView;

public class VotesActivity extends TabsHolderActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setActionBarTitle(this, getSupportActionBar(),
				R.string.votes_rates_title);

		DBAdapter adapter = DBAdapter.getInstance();
		TabView[] tabViews = { new MyRatesView(this, adapter),
				new MyVotesView(this, adapter) };
		setViews(tabViews);
		for (int i = 0; i < tViews.length; i++) {
			// Each page's view with id list is registered, so its context menu events reach the
			// holder and then the visible page.
			registerForContextMenu(((View) tViews[i]).findViewById(R.id.list));
		}
	}

	public void startDetailActivity(String id) {
		Intent intent = new Intent(this, PaperDetailActivity.class);
		intent.putExtra(PaperDetailActivity.ID, id);
		startActivity(intent);
	}

	public void exit(View v) {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity; returning false for every key skips the holder's forwarding
		// to pages.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// One shared default menu is used for both tabs, in place of the holder's per-page menu.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.default_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled;
		if (item.getItemId() == R.id.menu_home) {
			finish();
			handled = true;
		} else {
			// Other items go to the holder, which passes them to the visible page.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
