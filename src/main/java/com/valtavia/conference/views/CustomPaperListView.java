/*
 * Shows a list of papers from a cursor inside a tab, and lets the user open a paper or add it to
 * or remove it from the schedule through a context menu. The constructor inflates the list layout,
 * sends item clicks to this view and calls fetchData, which is empty here, so the list has data
 * only once resetCursor stores a cursor in currentData. Clicks and menu actions read the paper's
 * _id from currentData at the chosen position. Schedule changes run in a DBCallbackTask behind a
 * progress dialog, and its listener requeries currentData so the rows show the new state.
 */
package com.valtavia.conference.views;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.valtavia.conference.Alarm;
import com.valtavia.conference.R;
import com.valtavia.conference.activities.PaperDetailActivity;
import com.valtavia.conference.activities.TabsHolderActivity;
import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.db.callback.AddScheduleItemCallback;
import com.valtavia.conference.db.callback.DBCallbackTask;
import com.valtavia.conference.db.callback.RemoveScheduleItemCallback;
import com.valtavia.conference.db.model.Schedule;
import com.valtavia.conference.dialog.CustomProgressDialog;
import com.valtavia.conference.interfaces.IDBQueryListener;
import com.valtavia.conference.interfaces.TabView;

/**
 * Base class for Custom ListViews.
 */
public class CustomPaperListView extends RelativeLayout implements TabView,
		AdapterView.OnItemClickListener {

	/**
	 * These are static, so a subclass that declares fields with the same names hides them without
	 * changing what the getters below return; here all four stay 0.
	 */
	protected static final int tabIconResource = 0;
	protected static final int bigIconResource = 0;
	protected static final int tinyIconResource = 0;
	protected static final int titleResource = 0;

	protected TabsHolderActivity parent;
	protected ListView targetList;

	protected static final String DIALOG_ADD_REMOVE_SCHEDULE = "paper_dialog_add_remove_schedule";

	protected DBAdapter adapter;
	/**
	 * Cursor backing the list; it must have an _id column, which is read as a string on click and
	 * as an int in the menu handlers. clearCursor closes it but keeps the reference, which is why
	 * onSwitch checks isClosed.
	 */
	protected Cursor currentData;

	public CustomPaperListView(final TabsHolderActivity activity,
			DBAdapter adapter) {
		super(activity);
		this.parent = activity;
		LayoutInflater.from(parent).inflate(R.layout.default_list_view, this,
				true);

		this.adapter = adapter;

		targetList = (ListView) findViewById(R.id.list);
		targetList.setEmptyView(findViewById(R.id.empty));

		targetList.setOnItemClickListener(this);

		// This runs during construction, so an override executes before the subclass's own field
		// initializers have run.
		fetchData();
	}

	/**
	 * Does nothing here; the constructor and onSwitch call it, and an override that loads data has
	 * to pass its cursor to resetCursor for clicks and menus to find it.
	 */
	public void fetchData() {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// The list position maps straight to the cursor row: tapping the third row moves to row 2
		// and opens the paper with that row's _id.
		currentData.moveToPosition(position);
		String paper_id = currentData.getString(currentData
				.getColumnIndexOrThrow("_id"));

		startDetailActivity(paper_id);
	}

	/**
	 * Starts paper detail activity with params.
	 */
	public void startDetailActivity(String id) {
		Intent intent = new Intent(parent, PaperDetailActivity.class);
		intent.putExtra(PaperDetailActivity.ID, id);
		parent.startActivity(intent);
	}


	@Override
	public int getBigIconResource() {
		return bigIconResource;
	}

	@Override
	public int getTabIconResource() {
		return tabIconResource;
	}

	@Override
	public int getTinyIconResource() {
		return tinyIconResource;
	}

	@Override
	public int getTitleResource() {
		return titleResource;
	}

	@Override
	public void keypadSwitchedOff(int viewHeight) {
	}

	@Override
	public void keypadSwitchedOn(int viewHeight) {
	}

	@Override
	public void onSearchBoxClosed() {
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = parent.getMenuInflater();
		inflater.inflate(R.menu.browse_item_context_menu, menu);

		// Retrieve the position of the item in the list
		currentData.moveToPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		int paperID = currentData.getInt(currentData
				.getColumnIndexOrThrow("_id"));
		DBAdapter tmpAdapter = DBAdapter.getInstance();
		SQLiteDatabase db = tmpAdapter.getDB();

		// check if the item is in the schedule or not
		Cursor result = db.rawQuery(Schedule.buildPaperInScheduleQuery(),
				new String[] { Integer.toString(paperID) });
		if(result.getCount() == 1 && result.moveToFirst()) { 
			if (result.getInt(result
					.getColumnIndexOrThrow("paper_id")) > 0) {
				// item exists on the schedule -> remove that one
				menu.findItem(R.id.browseAddToSchedule).setVisible(false);
			} else {
				// item doesn't exist on the schedule -> add that one
				menu.findItem(R.id.browseRemoveFromSchedule).setVisible(false);
			}
		} else {
			// item doesn't exists on the schedule -> add that one
			menu.findItem(R.id.browseRemoveFromSchedule).setVisible(false);
		}
		// The lookup cursor is not managed by the activity, so it is closed here once the menu is
		// set up.
		result.close();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		boolean consumed = false;

		// The dialog is shown before the item is checked; it uses the add message only for
		// browseAddToSchedule and the remove message for any other item.
		final DialogFragment dialog = new CustomProgressDialog(
				R.string.progressdialog_add_remove_schedule_title,
				(item.getItemId() == R.id.browseAddToSchedule) ? R.string.progressdialog_add_to_schedule_msg
						: R.string.progressdialog_remove_from_schedule_msg,
				true);
		dialog.show(parent.getSupportFragmentManager(),
				DIALOG_ADD_REMOVE_SCHEDULE);

		if (item.getItemId() == R.id.browseAddToSchedule) {
			consumed = true;
			currentData.moveToPosition(info.position);
			// The id is read now because the listener runs later, when currentData may be at
			// another row or requeried.
			int paperID = currentData.getInt(currentData
					.getColumnIndexOrThrow("_id"));
			// The task runs asynchronously. The listener closes the progress dialog, requeries
			// currentData so the list reflects the new schedule state, and sets the alarm.
			DBCallbackTask task = new DBCallbackTask(
					new AddScheduleItemCallback(paperID, false));
			task.addListener(new IDBQueryListener<Boolean>() {
				@Override
				public void onQueryFinished(Boolean result) {
					dialog.dismiss();
					Toast.makeText(
							parent,
							(result) ? R.string.toast_add_to_schedule
									: R.string.toast_add_to_schedule_failed,
							Toast.LENGTH_SHORT).show();
					currentData.requery();
					// Add Alarms, for a paper that was added
					if (result)
						Alarm.schedulePaperAlarm(parent, adapter, paperID
								+ "", null);
				}
			});
			task.execute(adapter);
		} else if (item.getItemId() == R.id.browseRemoveFromSchedule) {
			consumed = true;
			currentData.moveToPosition(info.position);
			int paperID = currentData.getInt(currentData
					.getColumnIndexOrThrow("_id"));
			DBCallbackTask task = new DBCallbackTask(
					new RemoveScheduleItemCallback(paperID, false));
			task.addListener(new IDBQueryListener<Boolean>() {
				@Override
				public void onQueryFinished(Boolean result) {
					dialog.dismiss();
					Toast.makeText(
							parent,
							(result) ? R.string.toast_remove_from_schedule
									: R.string.toast_remove_from_schedule_failed,
							Toast.LENGTH_SHORT).show();
					currentData.requery();
				}
			});
			task.execute(adapter);

			// Cancel Alarms
			Alarm.cancelPaperAlarm(parent, adapter, paperID
					+ "", null);
		}

		// True only for the two schedule items, so any other context item is left for other
		// handlers.
		return consumed;
	}

	/**
	 * Sets cursor to be displayed by the list
	 * 
	 * @param newCursor
	 *            The cursor to set which contains the data
	 */
	protected void resetCursor(Cursor newCursor) {
		clearCursor();
		currentData = newCursor;
		// Handing the cursor to the activity ties its deactivation and requery to the activity
		// lifecycle; clearCursor undoes this before closing it.
		parent.startManagingCursor(currentData);
	}

	/**
	 * Cleans up and closes the current cursor if possible
	 */
	protected void clearCursor() {
		if (currentData != null) {
			parent.stopManagingCursor(currentData);
			currentData.close();
		}
	}

	@Override
	public void onSwitch(boolean visible) {
		if (visible) {
			// reuse the cursor if it is still open, otherwise fetch the data again
			if (currentData != null && !currentData.isClosed()) {
				parent.startManagingCursor(currentData);
			} else {
				fetchData();
			}
		} else {
			// When the tab is hidden the activity stops managing the cursor, but the cursor stays
			// open, so showing the tab again can reuse it.
			parent.stopManagingCursor(currentData);
		}
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		return false;
	}
}
