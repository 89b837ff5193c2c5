/*
 * Lists the papers in the user's reading list and lets the user sort them by title or author and
 * search within them. Two fields steer every fetch. currentState picks between the full
 * reading-list query and a text search limited to reading-list rows. currentOrder picks the sort
 * clause and the column the letter dividers are drawn from. Results arrive asynchronously, replace
 * the managed cursor through resetCursor and are shown by a new ThreeRowCursorAdapter, while a
 * search box placed in the action bar, the menu, the back key and the search key move between the
 * two states.
 */
package com.valtavia.conference.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valtavia.conference.R;
import com.valtavia.conference.adapters.CustomCursorAdapter;
import com.valtavia.conference.adapters.ThreeRowCursorAdapter;
import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.db.DBQueryTask;
import com.valtavia.conference.db.model.AuthorPaper;
import com.valtavia.conference.db.model.Paper;
import com.valtavia.conference.interfaces.IDBQueryListener;
import com.valtavia.conference.util.Util;
import com.valtavia.conference.views.SuperBrowseView;

public class ReadingListActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * The cursor currently shown; onItemClick reads row ids from it, so it must be the one the
	 * list adapter was built on.
	 */
	private Cursor currentData;
	/**
	 * Written by fetchData and read by the query listener when the result arrives, to tell the
	 * adapter which column drives the dividers.
	 */
	private String orderDividerCol;
	private SuperBrowseView.State currentState = SuperBrowseView.State.MAIN;
	private Order currentOrder = Order.TITLE;
	/**
	 * The last text typed in the search box; it is reused when the order changes during a search.
	 */
	private String searchTerm = "";
	
	private ListView list;
	private EditText searchBoxText;
	/**
	 * Read by onPrepareOptionsMenu to hide the search action while the box is showing.
	 */
	private boolean isSearchVisible;
	private View searchBox;
	
	private DBAdapter adapter;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	Util.setActionBarTitle(this, getSupportActionBar(), R.string.reading_list_title);
    	
    	setContentView(R.layout.default_list_view);
    	
    	adapter = DBAdapter.getInstance();
    	
    	initSearchBox();
    	
        list = (ListView)findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty));
        list.setOnItemClickListener( this );
        list.setFastScrollEnabled(true);
        
    	// The fields start at MAIN and TITLE, so the first load is the whole reading list sorted
    	// by title.
    	fetchData(null);
    }
    
    private void initSearchBox() {
		searchBox = LayoutInflater.from(this).inflate(R.layout.actionbar_searchview, null);
		searchBoxText = (EditText) searchBox.findViewById(R.id.searchBoxText);
		// Opens the keyboard on focus and hides it on blur, because the box is shown and hidden
		// from code.
		searchBoxText.setOnFocusChangeListener( new View.OnFocusChangeListener() {

	    	@Override
	    	public void onFocusChange(View v, boolean hasFocus) {
	    		if(hasFocus)
	    			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	    		else
	    			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchBoxText.getWindowToken(), 0);
	    	}
	    	
    	});
    	
    	
    	searchBoxText.addTextChangedListener( new TextWatcher() {

			@Override
			public void onTextChanged( CharSequence s, int start,
					int before, int count) { }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }

			@Override
			public void afterTextChanged(Editable s) {
		    	// Every edit stores the text and runs a new query; a non-empty term also switches
		    	// the state to SEARCH.
		    	searchTerm = s.toString();
		    	fetchData( searchTerm );
			}

    	});

        searchBox.findViewById(R.id.searchBoxBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The close button leaves search and returns to the full, unfiltered list.
				currentState = SuperBrowseView.State.MAIN;
				hideSearchBox();
				fetchData(null);
			}
        	
        });
        
    }
    
    /**
     * searchTerms is the search term, or null for the full list. The state only changes here, to
     * SEARCH when a non-empty term is given; otherwise the current state decides which query runs.
     */
    protected void fetchData( Object searchTerms ) {

    	// The test reads the searchTerm field, not the argument. The state moves to SEARCH only
    	// when an argument is given and the stored term is non-empty. When showSearchBox clears
    	// the text, fetchData receives "" with the state already SEARCH, so the search query runs
    	// with an empty term.
    	if( searchTerms != null && !"".equals(searchTerm))
    		currentState = SuperBrowseView.State.SEARCH;

    	DBQueryTask task;
    	String order_string;
        
    	switch (currentState) {
		case MAIN:

			switch(currentOrder) {
			case AUTHOR:
				// In MAIN, author order both sorts and divides by the combined authors_names
				// column.
				order_string = "authors_names COLLATE  NOCASE  ASC ";
				orderDividerCol = "authors_names";
				break;
			case TITLE:
				order_string = "paper.title COLLATE  NOCASE  ASC ";
				orderDividerCol = "title";
				break;
			default:
				return;
			}

			task = Paper.createGetPapersInReadlistTask(order_string);
			task.addListener(new IDBQueryListener<Cursor>() {

				@Override
				public void onQueryFinished(Cursor result) {
					// The previous cursor is closed before the new adapter is set.
					resetCursor(result);
					list.setAdapter(new ThreeRowCursorAdapter(
							ReadingListActivity.this, result, CustomCursorAdapter.DIVIDER.LETTER, 
							orderDividerCol, "title", "event_title", "location",
							"authors_names", "in_schedule", null, "voted_for",
							"rated", "winner", "nominee", "host"));
				}
			});
			task.execute(adapter);
			break;
		case SEARCH:

			switch(currentOrder) {
			case AUTHOR:
				// In a search, author order sorts by the matching person's last name, so the
				// dividers follow lastname instead of authors_names.
				order_string = "person.lastname COLLATE  NOCASE  ASC ";
				orderDividerCol = "lastname";
				break;
			case TITLE:
				order_string = "title COLLATE  NOCASE  ASC ";
				orderDividerCol = "title";
				break;
			default:
				return;
			}

			//only search papers in the reading list
        	String default_condition = "in_readlist = '1'";

			// The extra condition keeps the text search inside the reading list.
			task = AuthorPaper.createGetPapersBySearchTask((String)searchTerms, order_string, default_condition);
			task.addListener(new IDBQueryListener<Cursor>() {

				@Override
				public void onQueryFinished(Cursor result) {
					resetCursor(result);
					list.setAdapter(new ThreeRowCursorAdapter(
										ReadingListActivity.this, result, CustomCursorAdapter.DIVIDER.LETTER, 
										orderDividerCol, "title", "event_title", "location",
										"authors_names", "in_schedule", null, "voted_for",
										"rated", "winner", "nominee", "host"));
				}
			});
				
			task.execute(adapter);
			break;
		default:
			break;
		}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
    	inflater.inflate(R.menu.paper_view_menu, menu);
    	
    	return true;
    }
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	// The menu is rebuilt on every preparation, so the checked order and the search item
    	// reflect the current fields. The invalidateOptionsMenu calls in showSearchBox and
    	// hideSearchBox trigger this rebuild.
    	menu.clear();
    	onCreateOptionsMenu(menu);
    	
    	//check active order
		switch(currentOrder) {
		case AUTHOR:
			menu.findItem( R.id.paperOrderByAuthor ).setChecked(true);	
			break;
		case TITLE:
			menu.findItem( R.id.paperOrderByTitle ).setChecked(true);
			break;
		}
		
		switch(currentState) {
		case MAIN:
			menu.findItem( R.id.paperOrders ).setEnabled(true);
			break;
		case SEARCH:
			menu.findItem( R.id.paperOrders ).setEnabled(true);
			break;
		default:
			break;
		}
		
		//hide search when search box is visible
        MenuItem searchItem = menu.findItem(R.id.actionBarSearch);
        if(searchItem != null) {
        	if(isSearchVisible)
        		searchItem.setVisible(false);
        }
        
    	return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		
		boolean result = true;
		if (item.getItemId() == R.id.menu_home) {
				finish();
        } else if(item.getItemId() == R.id.actionBarSearch) {
			currentState = SuperBrowseView.State.SEARCH;
			showSearchBox();
		} else if(item.getItemId() == R.id.paperOrderByTitle) {
			// Picking the order already in use does nothing; otherwise the list is refetched,
			// keeping the current search term while searching.
			if(currentOrder != Order.TITLE) {
				currentOrder = Order.TITLE;
				
				switch(currentState) {
				case SEARCH:
					fetchData( searchTerm );
					break;
				default:
					fetchData( null );	
				}			
			}
		} else if(item.getItemId() == R.id.paperOrderByAuthor) {
			if(currentOrder != Order.AUTHOR) {
				currentOrder = Order.AUTHOR;
				
				switch(currentState) {
				case SEARCH:
					fetchData( searchTerm );
					break;
				default:
					fetchData( null );	
				}			
			}
		}  else {
			result = false;
		}
			
		return result;
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		switch(currentState) {
		case MAIN:
		case SEARCH:
			// In both states the list shows currentData rows in cursor order, so the click
			// position maps straight to a cursor row.
			currentData.moveToPosition(position);
			String paper_id = currentData.getString(currentData.getColumnIndexOrThrow("_id"));
			startDetailActivity(paper_id);
			break;
		default:
			break;
		} 
	}

	public void startDetailActivity( String id ) {
        Intent myIntent = new Intent(ReadingListActivity.this, PaperDetailActivity.class);
		myIntent.putExtra(PaperDetailActivity.ID, id );
		startActivity(myIntent);
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		boolean result = true;
		// Back first leaves a search and restores the full list, and only back from MAIN closes
		// the screen. Keys other than back and search return false, so default handling applies to
		// them.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			switch(currentState) {
			case SEARCH:
				currentState = SuperBrowseView.State.MAIN;
				hideSearchBox();
				fetchData(null);
				break;	
			default:
				finish();
			}
		} else if(keyCode == KeyEvent.KEYCODE_SEARCH) {
			currentState = SuperBrowseView.State.SEARCH;
			showSearchBox();
		} else {
			result = false;
		}
		
		return result;
	}

	/**
	 * Stops managing the previous cursor and closes it before taking over the new one, so each
	 * result is closed when the next one replaces it.
	 */
	protected void resetCursor( Cursor newCursor) {
		clearCursor();
		currentData = newCursor;
		startManagingCursor(currentData);
	}
	
	private void clearCursor() {
		// Null on the first load, when there is no previous cursor.
		if(currentData != null) {
			stopManagingCursor( currentData );
			currentData.close();
		}
	}
	
	public void showSearchBox() {
		Util.setActionBarCustomView( getSupportActionBar(), searchBox);
		
		// Clearing the text fires afterTextChanged, which runs a fetch in SEARCH state with an
		// empty term.
		searchBoxText.setText("");
		searchBoxText.setFocusableInTouchMode(true);
		searchBoxText.setFocusable(true);
		searchBoxText.requestFocus();
		isSearchVisible = true;
		
		invalidateOptionsMenu();
	}
	
	public void hideSearchBox() {
		searchBoxText.setFocusable(false);
		searchBoxText.setFocusableInTouchMode(false);
		
		// Sets the reading-list title on the action bar again.
		Util.setActionBarTitle(this, getSupportActionBar(), R.string.reading_list_title);
		
		isSearchVisible = false;
		invalidateOptionsMenu();
	}
	
	/**
	 * The two sort choices offered by the options menu.
	 */
	private enum Order {
		AUTHOR,
		TITLE
	}
}
