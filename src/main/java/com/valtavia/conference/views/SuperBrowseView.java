/*
 * Base for list-based browse tabs: a ListView that holds the tab's cursor, database adapter,
 * navigation state and search term, and leaves data loading, menus and keys to subclasses. One
 * TextWatcher, attached to the activity's search box only while the tab is visible, calls
 * fetchData whenever the text really changes. onSwitch reuses or reloads data when the tab appears
 * and, when it is hidden, detaches the watcher, hides the search box and closes the cursor,
 * resetting to PRE. resetCursor and clearCursor keep the activity's cursor management in step with
 * currentData.
 */
package com.valtavia.conference.views;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.valtavia.conference.R;
import com.valtavia.conference.activities.BrowseActivity;
import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.interfaces.TabView;

/**
 * Registers itself as its own item click listener in the constructor, so subclasses receive clicks
 * by overriding onItemClick.
 */
public abstract class SuperBrowseView extends ListView implements TabView, AdapterView.OnItemClickListener {

	public static enum State {PRE,MAIN,DETAIL,SEARCH};
	
	protected final BrowseActivity parent;
	/**
	 * Cursor behind the current list; it is replaced through resetCursor so the old one is closed
	 * and unmanaged first.
	 */
	protected Cursor currentData;
	protected DBAdapter adapter;
	protected State currentState;
	protected int scrollPosY;
	/**
	 * Last text from the search box, or null when no search is active.
	 */
	protected String searchTerm;
	protected TextWatcher watcher;
	
	
	public SuperBrowseView(BrowseActivity parent) {
		super(parent);
		this.parent = parent;
		currentState = State.PRE;
		this.setBackgroundResource(R.drawable.app_background);
		this.setSelector(android.R.color.transparent);
		// A transparent cache colour hint lets the background drawable show through while the list
		// scrolls.
		this.setCacheColorHint(this.getResources().getColor(android.R.color.transparent));
		adapter = parent.getDBAdapter();
		this.setOnItemClickListener(this);
		this.watcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				// Skips events whose text equals the stored term, so repeated callbacks do not
				// start duplicate queries; the null check covers the first edit.
				if(searchTerm == null || !searchTerm.equals(s.toString())) {
					Log.d("SuperBrowseView","text changed in "+SuperBrowseView.this.getResources().getString(SuperBrowseView.this.getTitleResource()));
					searchTerm = s.toString();
					SuperBrowseView.this.fetchData(searchTerm);
				}
			}
		};
		this.setFastScrollEnabled(true);

		
	}

	@Override
	public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
		
	}

	@Override
	public abstract void keypadSwitchedOn(int visibleHeight);

	@Override
	public abstract void keypadSwitchedOff(int fullHeight);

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
	public void onSwitch(boolean visible) {
		if (visible) {
			if (this.adapter == null) {
				this.adapter = parent.getDBAdapter();
			}
			// An open cursor is only handed back to the activity's management; a missing or closed
			// one leads to a reload with the current search term.
			if (this.currentData != null && !this.currentData.isClosed()) {
				parent.startManagingCursor(this.currentData);
			} else {
				fetchData(searchTerm);
			}
			this.parent.addSearchBoxWatcher(watcher);
		} else {
			this.parent.removeSearchBoxWatcher(watcher);
			// The term is cleared so the tab does not reopen straight into a search.
			if(parent.isSearchVisible()) {
				parent.hideSearchBox(false);
				searchTerm = null;
			} 
			parent.stopManagingCursor(this.currentData);
			// In PRE the list shows days without a cursor, so the cursor is closed only in the
			// other states and the tab then returns to PRE.
			if (currentState != State.PRE) {
				Log.d("SuperBrowseView",
						"close cursor in "
								+ SuperBrowseView.this.getResources().getString(
										this.getTitleResource()) + " during switch");
				currentData.close();  
				this.currentState = State.PRE;
			}
		}
		
	}
	

	protected abstract void startDetailActivity(String ID);
	
	/**
	 * Clears the old cursor before storing the new one; in the other order the new cursor would be
	 * the one closed.
	 */
	protected void resetCursor(Cursor data) {
		clearCursor();
		currentData = data;
		parent.startManagingCursor(currentData);
	}
	
	/**
	 * The field keeps pointing at the closed cursor; onSwitch checks isClosed before reusing it.
	 */
	protected void clearCursor() {
		if(currentData != null) {
			parent.stopManagingCursor(currentData);
			currentData.close();
		}
	}
	
	protected abstract void fetchData(Object param);
	
	@Override
	public abstract int getBigIconResource();

	@Override
	public abstract int getTabIconResource();

	@Override
	public abstract int getTinyIconResource();

	@Override
	public abstract int getTitleResource();

	@Override
	public abstract boolean onContextItemSelected(MenuItem item);

	@Override
	public abstract boolean onCreateOptionsMenu(Menu menu);

	@Override
	public abstract boolean onKeyDown(int keyCode, KeyEvent event);

	@Override
	public abstract boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item);

	@Override
	public abstract boolean onPrepareMenu(Menu menu);
	
	protected void animateIn() {
		setAnimation(AnimationUtils.loadAnimation(parent, R.anim.slide_right_in));
		startAnimation(getAnimation());
	}

	
	protected void animateOut() {
		setAnimation(AnimationUtils.loadAnimation(parent, R.anim.slide_left_out));
	}
	
	protected void animateRightIn() {
		setAnimation(AnimationUtils.loadAnimation(parent, R.anim.slide_right_in));
		startAnimation(getAnimation());
	}

	protected void animateLeftIn() {
		setAnimation(AnimationUtils.loadAnimation(parent, R.anim.slide_left_in));
		startAnimation(getAnimation());
	}
	
	
	protected void animateLeftOut() {
		setAnimation(AnimationUtils.loadAnimation(parent, R.anim.slide_left_out));
	}
	
	protected void animateRightOut() {
		setAnimation(AnimationUtils.loadAnimation(parent, R.anim.slide_right_out));
	}
	
	/**
	 * Default context menu, shown for any state except PRE.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if(currentState != State.PRE) {
			MenuInflater inflater = parent.getMenuInflater();
		    inflater.inflate(R.menu.browse_item_context_menu, menu);
		}		
	}
	
}
