/*
 * Shows a browsable, optionally searched list of conference persons and opens a person's detail
 * screen when a row is tapped. Menu choices set currentOrder and call fetchData, which builds an
 * SQL ORDER BY string and the matching divider column. It then runs the all-persons or search
 * query depending on currentState, and the listener installs the resulting cursor and a new
 * adapter. The back key and closing the search box move the view out of SEARCH, and closing the
 * box resets it to PRE and reloads the full list.
 */
package com.valtavia.conference.views;

import android.content.Intent;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valtavia.conference.R;
import com.valtavia.conference.activities.BrowseActivity;
import com.valtavia.conference.activities.PersonDetailActivity;
import com.valtavia.conference.adapters.CustomCursorAdapter;
import com.valtavia.conference.adapters.TwoRowCursorAdapter;
import com.valtavia.conference.db.DBQueryTask;
import com.valtavia.conference.db.model.Person;
import com.valtavia.conference.interfaces.IDBQueryListener;

public class PersonView extends SuperBrowseView implements AdapterView.OnItemClickListener {

	private static final int titleResource = R.string.browse_people_title;

	private static final int bigIconResource = R.drawable.people_icon_big;

	private static final int tinyIconResource = R.drawable.people_icon_tiny;

	private static final int tabIconResource = R.drawable.people_tab;

	private String currentPersonID;

	/**
	 * Defaults to family-name order and is kept across fetches, so the checked menu item and the
	 * query's sort always agree.
	 */
	private Order currentOrder = Order.LASTNAME;
	/**
	 * Set by fetchData before the query runs, so the adapter built in the listener groups letter
	 * dividers by the column currently sorted first.
	 */
	private String orderDividerCol;

	private static enum Order {
		FIRSTNAME, LASTNAME, AFFILIATION
	}

	public PersonView(BrowseActivity parent) {
		super(parent);
		// Starts in PRE with no search term, so the first fetch lists every person.
		resetStateMachine();
		setId(BrowseActivity.PERSON_VIEW_ID);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing first lets onPrepareMenu call this repeatedly without duplicating the inflated
		// items.
		menu.clear();
		MenuInflater inflater = parent.getSupportMenuInflater();
		inflater.inflate(R.menu.person_view_menu, menu);

		switch (this.currentOrder) {
		case FIRSTNAME:
			menu.findItem(R.id.personOrderByFirstname).setChecked(true);
			break;
		case LASTNAME:
			menu.findItem(R.id.personOrderByFamilyname).setChecked(true);
			break;
		case AFFILIATION:
			menu.findItem(R.id.personOrderByAffiliation).setChecked(true);
			break;
		}

		return true;
	}

	@Override
	public boolean onPrepareMenu(Menu menu) {
		return onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		if (item.getItemId() == R.id.menu_home) {
			this.parent.finish();
		} else if (item.getItemId() == R.id.personOrderByFirstname) {
			this.currentOrder = Order.FIRSTNAME;
			// Re-queries with the stored search term, so an active search keeps its filter under
			// the new order.
			fetchData(searchTerm);
		} else if (item.getItemId() == R.id.personOrderByFamilyname) {
			this.currentOrder = Order.LASTNAME;
			fetchData(searchTerm);
		} else if (item.getItemId() == R.id.personOrderByAffiliation) {
			this.currentOrder = Order.AFFILIATION;
			fetchData(searchTerm);
		} else if (item.getItemId() == R.id.actionBarSearch) {
			// Marking SEARCH here makes a later back key close the search box instead of finishing
			// the activity.
			this.currentState = State.SEARCH;
			this.parent.showSearchBox();
		} else {
			handled = false;
		}

		return handled;
	}

	@Override
	protected void fetchData(Object searchTerms) {
		// A non-null stored search term forces SEARCH, so a reorder during a search stays
		// filtered.
		if (searchTerm != null && this.currentState != State.SEARCH) {
			this.currentState = State.SEARCH;
		}

		String orderString;

		// Each order sorts case-insensitively by its own column, then by the other two as
		// tie-breakers; for example, AFFILIATION sorts by affiliation, then last name, then first
		// name.
		switch (this.currentOrder) {
		case FIRSTNAME:
			orderString = "firstname COLLATE  NOCASE  ASC , lastname COLLATE  NOCASE  ASC , affiliation COLLATE  NOCASE  ASC ";
			this.orderDividerCol = "firstname";
			break;

		case AFFILIATION:
			this.orderDividerCol = "affiliation";
			orderString = "affiliation COLLATE  NOCASE  ASC , lastname COLLATE  NOCASE  ASC , firstname COLLATE  NOCASE  ASC ";
			break;

		case LASTNAME:
		default:
			orderString = "lastname COLLATE  NOCASE  ASC , firstname COLLATE  NOCASE  ASC , affiliation COLLATE  NOCASE  ASC ";
			this.orderDividerCol = "lastname";
			break;
		}

		// PRE and MAIN share the unfiltered query, while SEARCH casts searchTerms to String for
		// the filtered one.
		switch (currentState) {
		case PRE:
		case MAIN:
			DBQueryTask task = Person.createGetAllPersonsTask(orderString);

			task.addListener(new IDBQueryListener<Cursor>() {

				@Override
				public void onQueryFinished(Cursor result) {
					// The new cursor becomes the data that onItemClick later reads by position.
					resetCursor(result);

					setAdapter(new TwoRowCursorAdapter(parent, result,
							CustomCursorAdapter.DIVIDER.LETTER, orderDividerCol, "name",
							"affiliation", false, null, null, null,
							null, null, null, null, null));

				}
			});

			task.execute(adapter);
			break;
		case SEARCH:

			task = Person.createGetPersonsBySearchTask((String) searchTerms,
					orderString);

			task.addListener(new IDBQueryListener<Cursor>() {

				@Override
				public void onQueryFinished(Cursor result) {

					resetCursor(result);

					setAdapter(new TwoRowCursorAdapter(parent, result,
							CustomCursorAdapter.DIVIDER.LETTER, orderDividerCol, "name",
							"affiliation", false, null, null, null,
							null, null, null, null, null));
				}
			});

			task.execute(adapter);

			break;
		}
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
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	public void onSearchBoxClosed() {
		// Returns to PRE with no search term, so fetchData(null) takes the unfiltered branch.
		resetStateMachine();

		fetchData(null);
	}

	@Override
	public boolean onKeyDown(int code, KeyEvent e) {
		boolean handled = true;

		if (code == KeyEvent.KEYCODE_BACK) {
			// In SEARCH, back only hides the search box; in any other state it leaves the
			// activity.
			switch (currentState) {
			case SEARCH:
				this.parent.hideSearchBox(true);
				break;
			default:
				this.parent.finish();
				break;
			}
		} else if (code == KeyEvent.KEYCODE_SEARCH) {
			currentState = State.SEARCH;
			this.parent.showSearchBox();
		} else {
			handled = false;
		}

		return handled;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Moves the shared cursor to the tapped position; getColumnIndexOrThrow throws if the
		// result has no _id column.
		currentData.moveToPosition(position);
		this.currentPersonID = this.currentData.getString(this.currentData
				.getColumnIndexOrThrow("_id"));
		switch (this.currentState) {
		case PRE:
		case MAIN:
			startDetailActivity(this.currentPersonID);
			break;

		case SEARCH:
			startDetailActivity(this.currentPersonID);
			break;
		}
	}

	private void resetStateMachine() {
		currentState = State.PRE;
		searchTerm = null;
	}

	@Override
	protected void startDetailActivity(String id) {
		Intent intent = new Intent(parent, PersonDetailActivity.class);
		// Sends the id stored by onItemClick, which equals the id argument for calls made from
		// there.
		intent.putExtra(PersonDetailActivity.ID, this.currentPersonID);
		parent.startActivity(intent);
	}

}
