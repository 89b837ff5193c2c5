/*
 * Shows conference sessions in a list that moves between three states: a list of days (PRE), the
 * sessions of one chosen day (MAIN) and search results (SEARCH). Item clicks, the back and search
 * keys, the action-bar search item and closing the search box update currentState and
 * previousState, then fetchData picks what to load for the new state. Session queries run as
 * DBQueryTask jobs whose listeners install a TwoRowCursorAdapter only while the state still
 * matches, and close the cursor otherwise. The chosen order, by time or by title, sets both the
 * SQL ORDER BY text and the kind of section divider. A context menu on a session adds it to or
 * removes it from the schedule, with a progress dialog, a toast and an alarm update.
 */
package com.valtavia.conference.views;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valtavia.conference.Alarm;
import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.R;
import com.valtavia.conference.activities.BrowseActivity;
import com.valtavia.conference.activities.SessionDetailActivity;
import com.valtavia.conference.adapters.CustomCursorAdapter;
import com.valtavia.conference.adapters.TwoRowCursorAdapter;
import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.db.DBQueryTask;
import com.valtavia.conference.db.callback.AddScheduleItemCallback;
import com.valtavia.conference.db.callback.DBCallbackTask;
import com.valtavia.conference.db.callback.RemoveScheduleItemCallback;
import com.valtavia.conference.db.model.Event;
import com.valtavia.conference.db.model.Schedule;
import com.valtavia.conference.dialog.CustomProgressDialog;
import com.valtavia.conference.interfaces.IDBQueryListener;
import com.valtavia.conference.util.date.Day;

/**
 * Handles its own item clicks; the constructor fills the list with days at once because the base
 * class starts every view in PRE.
 */
public class SessionView extends SuperBrowseView implements AdapterView.OnItemClickListener {
	
	
	public static final String DIALOG_ADD_REMOVE_SCHEDULE = "session_view_dialog_add_remove_schedule";
	

	private static final String ORDER_BY_START_AND_END_TIME = "start_time ASC , end_time ASC ";
	private static final int bigIconResource = R.drawable.session_icon_big;
	private static final int tabIconResource = R.drawable.session_tab;
	private static final int tinyIconResource = R.drawable.session_icon_tiny;
	private static final int titleResource = R.string.browse_session_title;

	/**
	 * Set when the list slides out on a state change, so that the next adapter installed slides
	 * in; it is cleared as soon as that animation starts.
	 */
	private boolean animateIn;
	private Day selectedDay;
	private Order currentOrder = Order.TIME;
	/**
	 * State to return to when the search box closes; it is recorded each time SEARCH is entered.
	 */
	private State previousState = State.PRE;

	public SessionView(BrowseActivity parent) {
		super(parent);
		setDaysAdapter();
		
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
	public void keypadSwitchedOn(int viewHeight) {
		
	}

	@Override
	public void keypadSwitchedOff(int viewHeight) {
		
	}

	public void onHidden() {
		
	}

	

	/**
	 * Rebuilds the menu from scratch on every call, checks the item for the current order and
	 * hides the order group on the day list, where there are no sessions to sort.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		MenuInflater inflater = parent.getSupportMenuInflater();
		inflater.inflate(R.menu.session_view_menu, menu);
		switch(currentOrder) {
			case TITLE:
				menu.findItem(R.id.sessionOrderByTitle).setChecked(true);
				break;
			case TIME:
				menu.findItem(R.id.sessionOrderByTime).setChecked(true);
				break;
		}
		switch(currentState) {
			case PRE:
				menu.findItem(R.id.sessionOrders).setVisible(false);
				break;
			case MAIN:
				menu.findItem(R.id.sessionOrders).setVisible(true);
				break;
			case SEARCH:
				menu.findItem(R.id.sessionOrders).setVisible(true);
				break;
		}
		return true;
	}
	
	/**
	 * Delegates so that each invalidateOptionsMenu call rebuilds the menu from the current order
	 * and state.
	 */
	@Override
	public boolean onPrepareMenu(Menu menu) {
		return onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		if (item.getItemId() == R.id.menu_home) {
			parent.finish();
		} else if (item.getItemId() == R.id.actionBarSearch) {
			// Entering search saves where it came from; if search is already open, false is
			// returned so the item is left for others to handle.
			if (currentState != State.SEARCH) {
				previousState = currentState;
				currentState = State.SEARCH;
				parent.showSearchBox();
			} else {
				ret = false;
			}
		} else if (item.getItemId() == R.id.sessionOrderByTime) {
			// Re-queries only when the order really changes; in SEARCH the stored term is reused,
			// otherwise null sends fetchData back to the chosen day or the day list.
			if(currentOrder != Order.TIME) {
				currentOrder = Order.TIME;
				switch (currentState) {
					case SEARCH:
						fetchData(searchTerm);
						break;
					default:
						fetchData(null);
						break;
				}
			}
		} else if(item.getItemId() == R.id.sessionOrderByTitle) {
			if(currentOrder != Order.TITLE) {
				currentOrder = Order.TITLE;
				switch (currentState) {
					case SEARCH:
						fetchData(searchTerm);
						break;
					default:
						fetchData(null);
						break;
				}
			}
		} else {
			ret = false;
		}
		return ret;
	}

	@Override
	protected void fetchData(Object searchTerms) {
		// A stored search term switches the view into SEARCH even when it was in another state,
		// saving that state as previousState first.
		if(searchTerm != null && currentState != State.SEARCH) {
			previousState = currentState;
			currentState = State.SEARCH;
		}
		switch(currentState) {
			case PRE:
				Log.d("SessionView","fetchData state pre");
				setDaysAdapter();
				break;
			case MAIN:
				Log.d("SessionView","fetchData state main: "+selectedDay);
				// MAIN without a chosen day has nothing to show, so the view falls back to the day
				// list.
				if(selectedDay != null) {
					fetchSessions(selectedDay);
				} else {
					currentState = State.PRE;
					setDaysAdapter();
				}
				break;
			case SEARCH:
				Log.d("SessionView","fetchData state search: "+searchTerms);
				fetchSessions((String)searchTerms);
				break;
		}
		
		// Rebuilds the menu so the visibility of the order items follows the state just set.
		parent.invalidateOptionsMenu();
	}

	/**
	 * Closes any session cursor first, because the day list is a plain ArrayAdapter over
	 * ConferenceApp.getDays and needs no cursor.
	 */
	private void setDaysAdapter() {
		clearCursor();
		setAdapter(new ArrayAdapter<Day>(parent,R.layout.one_row_list_item,R.id.listItemTitle,ConferenceApp.getDays(getContext())));
		if(animateIn) {
			animateIn = false;
			animateLeftIn();
		}
	}

	/**
	 * In PRE the row is a Day: the list slides out now and animateIn makes the query listener
	 * slide the sessions in once they load. In MAIN and SEARCH the cursor is moved to the clicked
	 * row and its _id opens the detail screen.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		switch(currentState) {
			case PRE:
				animateLeftOut();
				animateIn = true;
				Object item = getItemAtPosition(position);
				if(item instanceof Day) {
					selectedDay = (Day)getItemAtPosition(position);
					previousState = currentState;
					currentState = State.MAIN;
					fetchData(null);
				}
				break;
			case MAIN:
			case SEARCH:
				// currentData stays null until the first session query returns, so clicks before
				// then do nothing.
				if(currentData != null) {
					currentData.moveToPosition(position);
					SessionView.this.startDetailActivity(currentData.getString(currentData.getColumnIndexOrThrow("_id")));
				}
				break;
		}
	}
	/**
	 * Restores the state saved on entering search and forgets the term, then reloads either the
	 * days or the chosen day's sessions.
	 */
	@Override
	public void onSearchBoxClosed() {
		currentState = previousState;
		searchTerm = null;
		Log.d("SessionView","searchclosed prev state: "+currentState);
		switch(currentState) {
			case PRE:
				setDaysAdapter();
				Log.d("SessionView","searchclosed daysadapter set");
				break;
			case MAIN:
				fetchData(null);
				Log.d("SessionView","searchclosed dayslist set");
				break;
		}
	}
	
	/**
	 * Back walks one level up: the day list finishes the activity, a session list returns to the
	 * days with a slide-right animation, and search closes the box. Any key or state not handled
	 * returns false so the activity can act on it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switch (currentState) {
				case PRE:
					parent.finish();
					break;
				case MAIN:
					animateRightOut();
					animateIn = true;
					currentState = State.PRE;
					setDaysAdapter();
					break;
				case SEARCH:
					parent.hideSearchBox(true);
					break;
				default:
					handled = false;
					break;
			}
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			if (currentState != State.SEARCH) {
				previousState = currentState;
				currentState = State.SEARCH;
				parent.showSearchBox();
			} else {
				handled = false;
			}
		} else {
			handled = false;
		}
		return handled;
	}
	
	/**
	 * TITLE sorts case-insensitively, so "apple" comes before "Banana"; TIME sorts by start and
	 * then by end, so of two sessions starting at 10:00 the one ending first is listed first.
	 */
	private String getOrderString() {
		String orderString = "";
		switch(currentOrder) {
			case TITLE:
				orderString = "title COLLATE  NOCASE  ASC ";
				break;
			case TIME:
				orderString = ORDER_BY_START_AND_END_TIME;
				break;
		}
		return orderString;
	}
	
	/**
	 * Search results can span several days, so time dividers there also show the day, while one
	 * day's list needs times only.
	 */
	private CustomCursorAdapter.DIVIDER getDIVIDER() {
		CustomCursorAdapter.DIVIDER divider = null;
		switch(currentOrder) {
			case TITLE:
				divider = CustomCursorAdapter.DIVIDER.LETTER;
				break;
			case TIME:
				divider = (currentState == State.SEARCH)?CustomCursorAdapter.DIVIDER.TIME_AND_DAYS:CustomCursorAdapter.DIVIDER.TIME;
				break;
		}
		return divider;
	}
	
	/**
	 * Names the column the divider reads, matching the column the order sorts on.
	 */
	private String getDividerColName() {
		String colName = null;
		switch(currentOrder) {
			case TITLE:
				colName = "title";
				break;
			case TIME:
				colName = "start_time";
				break;
		}
		return colName;
	}
	
	/**
	 * Loads the events inside the day's start and end bounds, passed as strings, in the current
	 * order.
	 */
	private void fetchSessions(Day day) {
		DBQueryTask task = Event.createGetEventsByTimeframe(day.getStartLongAsString(), day.getEndLongAsString(), getOrderString());
		task.addListener(new IDBQueryListener<Cursor>() {
			
			@Override
			public void onQueryFinished(Cursor result) {
				// A result arriving after back returned to the day list is dropped.
				if(currentState == State.PRE) {
					result.close();
					return;
				}
				// resetCursor closes the previous cursor and hands the new one to the activity
				// before the adapter starts reading it.
				resetCursor(result);
				setAdapter(new TwoRowCursorAdapter(parent, result, 
						getDIVIDER(), getDividerColName(),
						"title", "type",false,
						"location", 
						"in_schedule",
						null,null,null,null,null,"host"));
				if(animateIn) {
					animateIn = false;
					animateRightIn();
				}
			}
		});
		// The query runs against the DBAdapter taken from the activity.
		task.execute(adapter);
	}
	
	/**
	 * Same flow as the day query, but filtered by the search text and with no slide-in animation.
	 */
	private void fetchSessions(String searchTerms) {
		DBQueryTask task = Event.createGetEventsBySearchTask(searchTerms, getOrderString());
		task.addListener(new IDBQueryListener<Cursor>() {
			
			@Override
			public void onQueryFinished(Cursor result) {
				// results arriving after the search was closed are closed and ignored
				if(currentState == State.SEARCH) {
					resetCursor(result);
					setAdapter(new TwoRowCursorAdapter(parent, result, 
							getDIVIDER(),getDividerColName(),
							"title", "type",false,
							"location", 
							"in_schedule",
							null,null,null,null,null,"host"));
				} else {
					result.close();
				}
			}
		});
		task.execute(adapter);
	}
	

	@Override
	protected void startDetailActivity(String ID) {
		// Only the session's _id is passed; SessionDetailActivity loads the rest from it.
		Intent i = new Intent(parent, SessionDetailActivity.class);
		i.putExtra(SessionDetailActivity.ID, ID);
		parent.startActivity(i);
	}
	
	/**
	 * Inflates the add/remove menu only when a session list is shown, then checks schedule
	 * membership for the pressed row with a direct query so the menu can be trimmed before it
	 * appears.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if((currentState == State.MAIN || currentState == State.SEARCH) && currentData != null) {
			android.view.MenuInflater inflater = parent.getMenuInflater();
		    inflater.inflate(R.menu.browse_item_context_menu, menu);
			
			
			currentData.moveToPosition(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
			int sessionID = currentData.getInt(currentData.getColumnIndexOrThrow("_id"));
			DBAdapter tmpAdapter = DBAdapter.getInstance();
			SQLiteDatabase db = tmpAdapter.getDB();
			Cursor result = db.rawQuery(Schedule.buildEventInScheduleQuery(), new String[] { Integer.toString(sessionID) });
			// show only the action that matches whether the session is already in the schedule
			if (result.getCount() > 0 && result.moveToFirst()) {
				// An event_id above 0 means the session is already scheduled, so only Remove
				// stays; a zero value or no row at all leaves only Add.
				if (result.getInt(result.getColumnIndexOrThrow("event_id")) > 0) {
					menu.findItem(R.id.browseAddToSchedule).setVisible(false);
				} else {
					menu.findItem(R.id.browseRemoveFromSchedule).setVisible(false);
				}
			} else {
				menu.findItem(R.id.browseRemoveFromSchedule).setVisible(false);
			}
			// This cursor is local and unmanaged, so it is closed here.
			result.close();
		}
	}
	

	/**
	 * The progress dialog message is chosen by whether the item is Add. Each branch reads the
	 * pressed row's _id, runs a DBCallbackTask, then dismisses the dialog, toasts the outcome and
	 * requeries currentData so the in_schedule column shows the change.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final DialogFragment dialog = new CustomProgressDialog(R.string.progressdialog_add_remove_schedule_title, (item.getItemId() == R.id.browseAddToSchedule)?R.string.progressdialog_add_to_schedule_msg:R.string.progressdialog_remove_from_schedule_msg, true);
		dialog.show(parent.getSupportFragmentManager(), DIALOG_ADD_REMOVE_SCHEDULE);
		if (item.getItemId() == R.id.browseAddToSchedule) {
			currentData.moveToPosition(info.position);
			final int sessionID = currentData.getInt(currentData.getColumnIndexOrThrow("_id"));
			final DBCallbackTask addTask = new DBCallbackTask(new AddScheduleItemCallback(sessionID, true));
			addTask.addListener(new IDBQueryListener<Boolean>() {
				@Override
				public void onQueryFinished(Boolean result) {
					dialog.dismiss();
					Toast.makeText(parent, (result)?R.string.toast_add_to_schedule:R.string.toast_add_to_schedule_failed, Toast.LENGTH_SHORT).show();
					SessionView.this.currentData.requery();
					// The alarm is set once the insert has succeeded.
					if(result)
						Alarm.scheduleSessionAlarm(SessionView.this.parent, adapter, sessionID+"", null);
				}
			});
			addTask.execute(adapter);
		} else if (item.getItemId() == R.id.browseRemoveFromSchedule) {
			currentData.moveToPosition(info.position);
			final int sessionID = currentData.getInt(currentData.getColumnIndexOrThrow("_id"));
			final DBCallbackTask removeTask = new DBCallbackTask(new RemoveScheduleItemCallback(sessionID, true));
			removeTask.addListener(new IDBQueryListener<Boolean>() {
				@Override
				public void onQueryFinished(Boolean result) {
					dialog.dismiss();
					Toast.makeText(parent, (result)?R.string.toast_remove_from_schedule:R.string.toast_remove_from_schedule_failed, Toast.LENGTH_SHORT).show();
					SessionView.this.currentData.requery();
				}
			});
			removeTask.execute(adapter);
			// The alarm is cancelled right after the removal task is started, without waiting for
			// its result.
			Alarm.cancelSessionAlarm(SessionView.this.parent, adapter, sessionID+"", null);
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * Sort choice for session lists; it drives getOrderString, getDIVIDER and getDividerColName
	 * together.
	 */
	private enum Order {
		TITLE, TIME;
	}
	
}
