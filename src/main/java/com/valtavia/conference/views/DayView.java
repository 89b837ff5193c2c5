/*
 * Shows the schedule entries that fall within one Day as a list tab, filling it from an
 * asynchronous database query that runs when the tab becomes visible and no open cursor is held.
 * Rows are bound by ScheduleCursorAdapter, which also receives this view as its click listener for
 * per-row alarm toggles. Tapping a row opens paper or session details, and the long-press menu
 * schedules or cancels alarms or removes the entry. The one shared state is currentData:
 * resetCursor closes the previous cursor and hands the new one to the activity to manage, and
 * every later handler reads rows from it or from the adapter's cursor.
 */
package com.valtavia.conference.views;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valtavia.conference.Alarm;
import com.valtavia.conference.R;
import com.valtavia.conference.activities.PaperDetailActivity;
import com.valtavia.conference.activities.ScheduleActivity;
import com.valtavia.conference.activities.SessionDetailActivity;
import com.valtavia.conference.adapters.ScheduleCursorAdapter;
import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.db.DBQueryTask;
import com.valtavia.conference.db.callback.DBCallbackTask;
import com.valtavia.conference.db.callback.RemoveScheduleItemCallback;
import com.valtavia.conference.db.model.joins.ScheduleEvent;
import com.valtavia.conference.dialog.CustomProgressDialog;
import com.valtavia.conference.interfaces.IAlarmChangedListener;
import com.valtavia.conference.interfaces.IDBQueryListener;
import com.valtavia.conference.interfaces.TabView;
import com.valtavia.conference.util.date.Day;

public class DayView extends ListView implements AdapterView.OnItemClickListener, View.OnClickListener, TabView {
	public static final String DIALOG_REMOVE_SCHEDULE = "day_view_dialog_remove_schedule";

	/**
	 * The three icon tables are indexed by day.getDayOfWeek() % 7, so slot 0 is Saturday and slot
	 * 1 Sunday; a day number of 7 maps to index 0 and therefore to the Saturday icons.
	 */
	private static final int BIG_ICON_RESOURCES[] = {
		R.drawable.saturday_icon_big,
		R.drawable.sunday_icon_big,
		R.drawable.monday_icon_big,
		R.drawable.tuesday_icon_big,
		R.drawable.wednesday_icon_big,
		R.drawable.thursday_icon_big,
		R.drawable.friday_icon_big
	};

	private static final int TAB_ICON_RESOURCES[] = {
		R.drawable.saturday_tab,
		R.drawable.sunday_tab,
		R.drawable.monday_tab,
		R.drawable.tuesday_tab,
		R.drawable.wednesday_tab,
		R.drawable.thursday_tab,
		R.drawable.friday_tab
	};

	private static final int TINY_ICON_RESOURCES[] = {
		R.drawable.saturday_icon_tiny,
		R.drawable.sunday_icon_tiny,
		R.drawable.monday_icon_tiny,
		R.drawable.tuesday_icon_tiny,
		R.drawable.wednesday_icon_tiny,
		R.drawable.thursday_icon_tiny,
		R.drawable.friday_icon_tiny};

	/**
	 * Fixed once in the constructor from the day index, so each DayView keeps the icons of its own
	 * weekday.
	 */
	private final int bigIconResource;
	private final int tinyIconResource;
	private final int tabIconResource;
	private final int titleResource = R.string.schedule_title;

	private final ScheduleActivity parent;
	private DBAdapter dbAdapter;
	private final Day day;
	/**
	 * Cursor behind the current adapter, null until the first query finishes; onSwitch uses null
	 * or closed as the signal to query again.
	 */
	private Cursor currentData;

	public DayView(ScheduleActivity parent, Day day) {
		super(parent);
		this.parent = parent;
		// Lets long presses on rows raise a context menu through the activity.
		this.parent.registerForContextMenu(this);
		this.day = day;

		setBackgroundResource(R.drawable.app_background);
		setDivider(null);
		setSelector(android.R.color.transparent);
		// A transparent cache hint stops the list painting a solid colour over the background
		// while scrolling.
		setCacheColorHint(getResources().getColor(android.R.color.transparent));
		// onSwitch asks the activity again if this is still null when the tab is shown.
		dbAdapter = parent.getDBAdapter();
		setOnItemClickListener(this);

		// For non-negative day numbers the modulo keeps the index inside the seven-entry tables.
		int index = day.getDayOfWeek() % 7;
		bigIconResource = BIG_ICON_RESOURCES[index];
		tinyIconResource = TINY_ICON_RESOURCES[index];
		tabIconResource = TAB_ICON_RESOURCES[index];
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

	private void fetchData() {
		// Limits the query to events between the day's start and end times, both passed as
		// strings.
		DBQueryTask task = ScheduleEvent.createGetEventsByTimeframeTask(day.getStartLongAsString(), day.getEndLongAsString());
		task.addListener(new IDBQueryListener<Cursor>() {
			@Override
			public void onQueryFinished(Cursor result) {
				// The cursor is swapped before the new adapter is set, so the old one is closed
				// and currentData always matches the adapter's rows. The column names are passed
				// by position, and onItemClick, onClick and the context menu later read paper_id,
				// event_id and alarm from the same result.
				resetCursor(result);
				setAdapter(new ScheduleCursorAdapter(parent, result, DayView.this, "paper_id", "title", "location", "authors_names", "time_text", "alarm", null,
						"event_id", "event_title", "event_start_time", "event_end_time", null));
			}
		});
		// The list keeps its previous adapter until the listener above runs.
		task.execute(dbAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// A null or empty paper_id string marks the row as a session, so its event_id is sent to
		// SessionDetailActivity instead of PaperDetailActivity.
		currentData.moveToPosition(position);
		String detailID = currentData.getString(currentData.getColumnIndexOrThrow("paper_id"));

		Intent intent;

		// paper
		if(detailID != null && !detailID.equals("")){
			intent = new Intent(this.parent, PaperDetailActivity.class);
			intent.putExtra(PaperDetailActivity.ID, detailID);
		}
		// session (event)
		else{
			detailID = currentData.getString(currentData.getColumnIndexOrThrow("event_id"));
			intent = new Intent(this.parent, SessionDetailActivity.class);
			intent.putExtra(SessionDetailActivity.ID, detailID);
		}

		this.parent.startActivity(intent);
	}

	@Override
	public void keypadSwitchedOn(int viewHeight) {

	}

	@Override
	public void keypadSwitchedOff(int viewHeight) {

	}

	@Override
	public void onSearchBoxClosed() {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public boolean onPrepareMenu(Menu menu){
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {

	}

	@Override
	public void onRestoreInstanceState(Bundle bundle) {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onSwitch(boolean isNowVisible){
		// Only becoming visible does anything, and an open cursor is reused, so switching between
		// tabs does not query again.
		if(isNowVisible){
			if(dbAdapter == null){
				dbAdapter = parent.getDBAdapter();
			}

			if (currentData == null || currentData.isClosed()) {
				fetchData();
			}
		}
	}

	/**
	 * The activity manages each new cursor, tying it to the activity's lifecycle.
	 */
	private void resetCursor(Cursor cursor) {
		clearCursor();
		currentData = cursor;
		this.parent.startManagingCursor(currentData);
	}

	private void clearCursor() {
		if (currentData != null) {
			// The cursor is released from management before it is closed, so the activity does not
			// keep a handle to a closed cursor. currentData is not cleared here because
			// resetCursor reassigns it at once.
			this.parent.stopManagingCursor(currentData);
			currentData.close();
		}
	}

	/* context menu methods */

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = this.parent.getMenuInflater();
		// Both alarm items are inflated, and one is then hidden so that only the action matching
		// the row's current alarm state is offered.
		inflater.inflate(R.menu.day_view_context_menu, menu);

		ScheduleCursorAdapter sca = (ScheduleCursorAdapter) this.getAdapter();
		Cursor c = (Cursor) sca.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);

		final boolean alarmOn = c.getInt(c.getColumnIndexOrThrow("alarm")) > 0;

		if(alarmOn)
			menu.findItem(R.id.scheduleAlarm).setVisible(false);
		else
			menu.findItem(R.id.cancelAlarm).setVisible(false);
	}

	@Override
	public boolean onContextItemSelected (android.view.MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final ScheduleCursorAdapter sca = ((ScheduleCursorAdapter) this.getAdapter());
		// Stays true for the three known items and becomes false otherwise, so other handlers can
		// take unknown items.
		boolean ret = true;

		final IAlarmChangedListener listener = new IAlarmChangedListener() {
			@Override
			public void onAlarmChanged(boolean isSession, int id) {
				// Requerying refreshes the alarm column so the row and the next context menu show
				// the new state.
				currentData.requery();
			}
		};

		final Cursor c = (Cursor) sca.getItem(info.position);
		// Here a row counts as a paper when paper_id read as an integer is positive; otherwise its
		// event_id identifies a session.
		final boolean isPaper = c.getInt(c.getColumnIndexOrThrow("paper_id")) > 0;
		final int entryId;

		if(isPaper)
			entryId = c.getInt(c.getColumnIndexOrThrow("paper_id"));
		else
			entryId = c.getInt(c.getColumnIndexOrThrow("event_id"));

		if (item.getItemId() == R.id.scheduleAlarm) {
			if(isPaper)
				Alarm.schedulePaperAlarm(parent, dbAdapter, entryId + "", listener);
			else
				Alarm.scheduleSessionAlarm(parent, dbAdapter, entryId + "", listener);
		}
		else if(item.getItemId() == R.id.cancelAlarm){
			if(isPaper)
				Alarm.cancelPaperAlarm(parent, dbAdapter, entryId + "", listener);
			else
				Alarm.cancelSessionAlarm(parent, dbAdapter, entryId + "", listener);
		}
		else if(item.getItemId() == R.id.removeFromSchedule){
			// The progress dialog stays up until the removal task reports back.
			final DialogFragment dialog = new CustomProgressDialog(R.string.progressdialog_add_remove_schedule_title, R.string.progressdialog_remove_from_schedule_msg, true);
			dialog.show(parent.getSupportFragmentManager(), DIALOG_REMOVE_SCHEDULE);

			// The second argument is true for session rows.
			DBCallbackTask removeTask = new DBCallbackTask(new RemoveScheduleItemCallback(entryId, !isPaper));
			removeTask.addListener(new IDBQueryListener<Boolean>() {
				@Override
				public void onQueryFinished(Boolean result) {
					dialog.dismiss();
					Toast.makeText(parent, result ? R.string.toast_remove_from_schedule : R.string.toast_remove_from_schedule_failed, Toast.LENGTH_SHORT).show();
					// The list is reloaded whether the removal succeeded or failed.
					fetchData();
				}
			});
			removeTask.execute(dbAdapter);
			// The entry's alarm is cancelled with no listener, so no requery happens here; the
			// reload in the listener above refreshes the list.
			if(isPaper)
				Alarm.cancelPaperAlarm(parent, dbAdapter, entryId + "", null);
			else
				Alarm.cancelSessionAlarm(parent, dbAdapter, entryId + "", null);
		}
		else {
			ret = false;
		}

		return ret;
	}

	@Override
	public void onClick(View v) {
		final ScheduleCursorAdapter sca = ((ScheduleCursorAdapter) this.getAdapter());
		// Each alarm control's tag must hold its row position as an Integer, or this cast fails.
		final int position = (Integer) v.getTag();

		IAlarmChangedListener listener = new IAlarmChangedListener() {
			@Override
			public void onAlarmChanged(boolean isSession, int id) {
				// Requeries the adapter's own cursor and notifies the adapter so the toggled row
				// redraws.
				sca.getCursor().requery();
				sca.notifyDataSetChanged();
			}
		};

		final Cursor c = (Cursor) sca.getItem(position);
		final boolean isPaper = c.getInt(c.getColumnIndexOrThrow("paper_id")) > 0;
		final int id;

		if(isPaper)
			id = c.getInt(c.getColumnIndexOrThrow("paper_id"));
		else
			id = c.getInt(c.getColumnIndexOrThrow("event_id"));

		// The toggle flips the row's current state: a positive alarm column cancels the alarm, and
		// zero schedules one.
		if(isPaper){
			if(c.getInt(c.getColumnIndexOrThrow("alarm")) > 0)
				Alarm.cancelPaperAlarm(parent, dbAdapter, id + "", listener);
			else
				Alarm.schedulePaperAlarm(parent, dbAdapter, id + "", listener);
		}
		else{
			if(c.getInt(c.getColumnIndexOrThrow("alarm")) > 0)
				Alarm.cancelSessionAlarm(parent, dbAdapter, id + "", listener);
			else
				Alarm.scheduleSessionAlarm(parent, dbAdapter, id + "", listener);
		}
	}
}
