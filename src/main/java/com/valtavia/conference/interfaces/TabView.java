/*
 * Contract for a view shown as a tab. It supplies resource ids for its title and for icons at
 * several sizes. It also receives the activity's lifecycle, saved-state, menu and key events.
 * Further hooks fire when the keypad opens or closes, the search box closes, or the tab is
 * switched on or off.
 */
package com.valtavia.conference.interfaces;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.actionbarsherlock.view.Menu;

public interface TabView {

	public int getTitleResource();

	public int getTabIconResource();

	public int getBigIconResource();
	
	public int getTinyIconResource();

	public void keypadSwitchedOn(int viewHeight);

	public void keypadSwitchedOff(int viewHeight);

	public void onStart();

	public void onStop();
	
	public void onResume();

	public void onPause();
	
	public void onDestroy();

	public void onSaveInstanceState(Bundle bundle);

	public void onRestoreInstanceState(Bundle bundle);

	public boolean onContextItemSelected(MenuItem item);

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info);

	public boolean onCreateOptionsMenu(Menu menu);
	
	/**
	 * Options items use the ActionBarSherlock MenuItem, while context items use the Android
	 * MenuItem.
	 */
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item);
	
	public boolean onPrepareMenu(Menu menu);

	public void onSearchBoxClosed();

	public void onSwitch(boolean active);

	public boolean onKeyDown(int keyCode, KeyEvent event);
	
}
