/*
 * Builds a tabbed schedule with one DayView per conference day and hands the views to the
 * TabsHolderActivity base through setViews. It keeps the shared DBAdapter so the day views can
 * reach it through getDBAdapter. Context-menu creation and selection are passed to whichever tab
 * is visible.
 */
package com.valtavia.conference.activities;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.R;
import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.interfaces.TabView;
import com.valtavia.conference.util.date.Day;
import com.valtavia.conference.views.DayView;

public class ScheduleActivity extends TabsHolderActivity {

	private DBAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		validateAdapter();
		
		Day[] days = ConferenceApp.getDays(this);
		
		TabView[] tabViews = new TabView[days.length];
		
		// Tab order follows the order of the days array, with one view per day.
		for(int i=0; i<tabViews.length; i++) {
			tabViews[i] = new DayView( this, days[i] ); 
		}
		
		setViews(tabViews);
		
	}
	
	private void validateAdapter() {
		if( adapter == null )
			adapter = DBAdapter.getInstance();
	}
	
	/**
	 * Set in onCreate before the day views are built, so it returns the singleton from then on.
	 */
	public DBAdapter getDBAdapter() {
		return adapter;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
    	inflater.inflate(R.menu.default_menu, menu);
    	
    	return true;
    }
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean result = true;
		if (item.getItemId() == R.id.menu_home) {
            finish();
		} else {
			// Items other than home are left to the base class.
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // tViews and visibleViewIndex come from the base class, so the menu belongs to the tab
            // currently on screen.
            tViews[visibleViewIndex].onCreateContextMenu(menu, v, menuInfo);
    }

	@Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
           return tViews[visibleViewIndex].onContextItemSelected(item);
	}

}
