/*
 * Shows a two-tab map screen, a map view and a floor plan view, and can start on the floor tab
 * when the launching intent asks for it. The back key and the home menu item both close the
 * screen, and exit lets other code close it the same way.
 */
package com.valtavia.conference.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valtavia.conference.R;
import com.valtavia.conference.interfaces.TabView;
import com.valtavia.conference.util.Util;
import com.valtavia.conference.views.FloorView;
import com.valtavia.conference.views.GoogleMapsView;

public class MapsActivity extends TabsHolderActivity {

	public static final String INTENT_EXTRA_ROOM = "room";
	public static final String INTENT_EXTRA_SHOW_FLOOR_TAB = "floor_tab";

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setActionBarTitle(this, getSupportActionBar(), R.string.map_title);
		// A missing extra counts as false, so the screen then keeps its default starting tab.
		boolean showFloor = getIntent().getBooleanExtra(
				INTENT_EXTRA_SHOW_FLOOR_TAB, false);
		if (showFloor) {
			// Index 1 is the position of FloorView in the array below, and it is set before
			// setViews runs.
			visibleViewIndex = 1;
		}

		TabView[] tabViews = new TabView[] {//
		new GoogleMapsView(this),//
				new FloorView(this),//
		};

		setViews(tabViews);

		for (int i = 0; i < tViews.length; i++) {
			registerForContextMenu((View) tViews[i]);
		}
	}

	public void exit() {
		finish();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back finishes the activity, but false is still returned, so the key is not marked as
		// consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.default_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Starts true for the home item; any other item takes the superclass result instead.
		boolean rc = true;
		if (item.getItemId() == R.id.menu_home) {
			this.finish();
		} else {
			rc = super.onOptionsItemSelected(item);
		}
		return rc;
	}

}
