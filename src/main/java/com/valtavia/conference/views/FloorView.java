/*
 * Shows the floor plan for the room named in the launching intent as a tab, with a zoomable map
 * image. FloorPlan supplies the floor names and drawables. With more than one floor, the action
 * bar's list navigation switches floors by index, and onSwitch turns that mode on and off as the
 * tab is shown or hidden. With a single floor, only the floor name is set as the title. Each time
 * a floor is swapped in, the bitmap of the outgoing drawable is recycled.
 */
package com.valtavia.conference.views;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.FloorPlan;
import com.valtavia.conference.R;
import com.valtavia.conference.activities.MapsActivity;
import com.valtavia.conference.interfaces.TabView;
import com.valtavia.conference.util.Util;

public class FloorView extends FrameLayout implements TabView{
	private static final int bigIconResource = R.drawable.floor_icon_big;
	private static final int tabIconResource = R.drawable.floor_tab;
	private static final int tinyIconResource = R.drawable.floor_icon_tiny;
	private static final int titleResource = R.string.floor_title;

	private MapsActivity parent;
	private ImageView mapImage;
	private FloorPlan floorPlan;

	public FloorView(MapsActivity parent){
		super(parent);
		this.parent = parent;
		LayoutInflater inflater = LayoutInflater.from(parent);
		inflater.inflate(R.layout.floor, this, true);

		mapImage = (ImageView) findViewById(R.id.mapview);

		// The cast assumes that on these versions the mapview view is a TouchImageViewFroyo; zoom
		// is capped at 4×.
		if(ConferenceApp.IS_FROYO_OR_ABOVE)
			((TouchImageViewFroyo) mapImage).setMaxZoom(4f);

		String roomName = parent.getIntent().getStringExtra(MapsActivity.INTENT_EXTRA_ROOM);
		// The first floor shown is FloorPlan's visible floor, which is derived from this room
		// name.
		floorPlan = new FloorPlan(getContext(), roomName);

		if(floorPlan.getFloorCount() > 1){
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.sherlock_spinner_item, floorPlan.getFloorNames());
			adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

			// The selected position is used directly as a floor index, so the order of the name
			// list must match the index order FloorPlan uses.
			parent.getSupportActionBar().setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
				@Override
				public boolean onNavigationItemSelected(int itemPosition, long itemId) {
					setNewMapImage(itemPosition);
					return true;
				}
			});
		}
		else{
			Util.setActionBarTitle(parent, parent.getSupportActionBar(), floorPlan.getVisibleFloorName());
		}

		setNewMapImage(floorPlan.getVisibleFloorName());
	}

	private void setNewMapImage(int floorIndex){
		Drawable drawable = mapImage.getDrawable();
		// Frees the old bitmap's memory; a recycled bitmap cannot be drawn again, so the drawable
		// is replaced on the next line.
		if(drawable instanceof BitmapDrawable)
			((BitmapDrawable) drawable).getBitmap().recycle();

		mapImage.setImageDrawable(floorPlan.getFloorDrawableByIndex(getContext(), floorIndex));
		mapImage.invalidate();
	}

	private void setNewMapImage(String floorName){
		setNewMapImage(floorPlan.getFloorIndexByName(floorName));
	}

	@Override
	public boolean onPrepareMenu(Menu menu){
		// Clearing first means the menu always holds only this tab's items.
		menu.clear();
		return onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = parent.getSupportMenuInflater();
		inflater.inflate(R.menu.default_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;

		if (item.getItemId() == R.id.menu_home) {
			parent.exit();
			ret = true;
		}
		else{
			ret = false;
		}

		return ret;
	}

	@Override
	public void onSwitch(boolean isNowVisible) {
		// List navigation is used only with several floors; hiding the tab returns the bar to
		// standard mode.
		if(floorPlan.getFloorCount() > 1){
			ActionBar ab = parent.getSupportActionBar();

			if(isNowVisible){
				// Removes any custom view, and the visible floor is reselected so the spinner
				// matches the image on screen.
				ab.setCustomView(null);
				ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				ab.setSelectedNavigationItem(floorPlan.getVisibleFloorIndex());
			}
			else{
				ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			}
		}
		else if(isNowVisible){
			// A single-floor tab only sets the title, and only when shown.
			Util.setActionBarTitle(parent, parent.getSupportActionBar(), floorPlan.getVisibleFloorName());
		}
	}

	@Override
	public int getBigIconResource(){
		return bigIconResource;
	}

	@Override
	public int getTabIconResource(){
		return tabIconResource;
	}

	@Override
	public int getTinyIconResource(){
		return tinyIconResource;
	}

	@Override
	public int getTitleResource(){
		return titleResource;
	}

	@Override
	public void keypadSwitchedOn(int height) {

	}

	@Override
	public void keypadSwitchedOff(int height) {

	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Returning false leaves the item unhandled.
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onRestoreInstanceState(Bundle bundle) {

	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {

	}

	@Override
	public void onSearchBoxClosed() {

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {
	}
}
