/*
 * Hosts an array of TabView pages inside one activity and shows one at a time in the tabContent
 * frame, while a TabSlider draws the tab strip over the tabOverlay layout. Subclasses call
 * onCreate first and then setViews, because most other methods index tViews at visibleViewIndex.
 * Menu, context menu, key, start, stop, resume and pause callbacks are forwarded to the visible
 * page only, while destroy and instance-state callbacks go to every page. A search box is inflated
 * once and swapped into the action bar on demand. Keypad callbacks hide or show the tab strip and
 * pass the new height to the visible page.
 */
package com.valtavia.conference.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valtavia.conference.CustomFrameLayout;
import com.valtavia.conference.R;
import com.valtavia.conference.TabSlider;
import com.valtavia.conference.interfaces.TabView;
import com.valtavia.conference.util.Util;

public class TabsHolderActivity extends SherlockFragmentActivity {
	protected TabSlider tabSlider;
	protected TabView[] tViews;
	protected CustomFrameLayout tabContent;
	/**
	 * Index into tViews of the page attached to tabContent; it starts at 0, so the first page in
	 * the array is shown first.
	 */
	protected int visibleViewIndex = 0;
	protected View searchBox;
	protected EditText searchBoxText;
	/**
	 * Set by showSearchBox and cleared by hideSearchBox; onPrepareOptionsMenu reads it to hide the
	 * search menu item while the box is up.
	 */
	protected boolean isSearchVisible;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Leaves the title empty until setViews titles the action bar after the visible page.
		Util.setActionBarTitle(this, getSupportActionBar(), "");
		setContentView(R.layout.tabs_holder);

		tabContent = (CustomFrameLayout) findViewById(R.id.tabContent);
		// Gives the content frame a back-reference to this activity.
		tabContent.setTabsHolder(this);

		// Loading search view
		searchBox = LayoutInflater.from(this).inflate(
				R.layout.actionbar_searchview, null);
		// The field is looked up once here; the watcher methods and the show and hide methods all
		// reuse it.
		searchBoxText = (EditText) searchBox.findViewById(R.id.searchBoxText);
		searchBoxText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus opens the soft keyboard and losing it hides the keyboard for the
				// field's window, so requestFocus in showSearchBox brings the keyboard up.
				if (hasFocus) {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
									0);
				} else {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(
									searchBoxText.getWindowToken(), 0);
				}
			}
		});
		searchBox.findViewById(R.id.searchBoxBtn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The close button always passes true, so the visible page receives
						// onSearchBoxClosed.
						hideSearchBox(true);
					}
				});
		tabSlider = (TabSlider) findViewById(R.id.tabSlider);
	}

	/**
	 * Sets tab views.
	 * 
	 * @param tViews
	 *            an array of all tab views
	 */
	protected void setViews(TabView[] tViews) {
		// The array must have more entries than visibleViewIndex, because that page is titled,
		// selected in the strip and attached right away.
		this.tViews = tViews;
		Util.setActionBarTitle(this, getSupportActionBar(),
				tViews[visibleViewIndex].getTitleResource());
		tabSlider.setTabs((RelativeLayout) findViewById(R.id.tabOverlay),
				tViews, this, visibleViewIndex);
		tabContent.removeAllViews();
		tabContent.addView((View) tViews[visibleViewIndex]);
		// Only the shown page receives onSwitch(true); the other pages get no call until
		// changeView reaches them.
		tViews[visibleViewIndex].onSwitch(true);
	}

	/**
	 * Adds a view into the array of tab views.
	 */
	protected void addView(TabView tView) {
		// Grows the array by copying, e.g. two pages become three with the new page at index 2;
		// the visible page stays the same and the strip is rebuilt to include the new tab.
		int viewCount = tViews.length;
		TabView[] newViews = new TabView[viewCount + 1];
		for (int i = 0; i < viewCount; i++) {
			newViews[i] = tViews[i];
		}
		newViews[viewCount] = tView;
		this.tViews = newViews;
		tabSlider.setTabs((RelativeLayout) findViewById(R.id.tabOverlay),
				tViews, this, visibleViewIndex);
	}

	public TabView getView(int index) {
		// Returns null before setViews has run or when index is at or past the end, e.g. index 2
		// with two pages.
		return tViews != null && tViews.length > index ? tViews[index] : null;
	}

	/**
	 * Changes view of the content and title of the activity.
	 * 
	 * @param index
	 *            of the view to show
	 */
	public void changeView(int index) {
		// The new page replaces whatever the frame held. The old page is told it is hidden before
		// visibleViewIndex moves, so calling this with the current index sends onSwitch(false) and
		// then onSwitch(true) to the same page.
		View view = (View) tViews[index];
		tabContent.removeAllViews();
		tabContent.addView(view);
		view.invalidate();

		tViews[visibleViewIndex].onSwitch(false);
		tViews[index].onSwitch(true);

		visibleViewIndex = index;
		Util.setActionBarTitle(this, getSupportActionBar(),
				tViews[index].getTitleResource());
		// Rebuilding the options menu lets onCreateOptionsMenu ask the newly visible page for its
		// items.
		invalidateOptionsMenu();
	}

	public void addSearchBoxWatcher(TextWatcher tw) {
		// Watchers sit on the single shared field and stay there until removeSearchBoxWatcher is
		// called with the same instance.
		searchBoxText.addTextChangedListener(tw);
	}

	public void removeSearchBoxWatcher(TextWatcher tw) {
		searchBoxText.removeTextChangedListener(tw);
	}

	public void showSearchBox() {
		Log.d("TabsHolderActivity", "showSearchBox");
		// The search view takes the action bar's custom view slot. The text is cleared and
		// focusability restored before requestFocus, because hideSearchBox turned focusability
		// off.
		Util.setActionBarCustomView(getSupportActionBar(), searchBox);
		searchBoxText.setText("");
		searchBoxText.setFocusableInTouchMode(true);
		searchBoxText.setFocusable(true);
		searchBoxText.requestFocus();
		isSearchVisible = true;
		// Rebuilding the menu runs onPrepareOptionsMenu, which hides the search item while
		// isSearchVisible is true.
		invalidateOptionsMenu();
	}

	public void hideSearchBox(boolean informView) {
		Log.d("TabsHolderActivity", "hideSearchBox");
		searchBoxText.setFocusable(false);
		searchBoxText.setFocusableInTouchMode(false);
		Util.setActionBarTitle(this, getSupportActionBar(),
				tViews[visibleViewIndex].getTitleResource());
		// Callers pass false when the visible page should not receive onSearchBoxClosed.
		if (informView) {
			getView(visibleViewIndex).onSearchBoxClosed();
		}
		isSearchVisible = false;
		invalidateOptionsMenu();
	}

	public boolean isSearchVisible() {
		return isSearchVisible;
	}

	public void keypadSwitchedOn(final int viewHeight) {
		// Hides the tab strip while the keyboard is up. The layout request is posted, so it runs
		// after this call's visibility changes. Toggling the frame's first child to GONE and back
		// to VISIBLE, with invalidate in between, redraws that child before the page gets the
		// height. A child must be at index 0, which setViews and changeView put there.
		tabSlider.setVisibility(View.GONE);
		tabContent.post(new Runnable() {
			@Override
			public void run() {
				tabContent.requestLayout();
			}
		});
		tabContent.getChildAt(0).setVisibility(View.GONE);
		tabContent.getChildAt(0).invalidate();
		tabContent.getChildAt(0).setVisibility(View.VISIBLE);
		((TabView) tabContent.getChildAt(0)).keypadSwitchedOn(viewHeight);
	}

	public void keypadSwitchedOff(final int viewHeight) {
		// The strip comes back only on a later pass of the message queue, not at once.
		tabContent.post(new Runnable() {
			@Override
			public void run() {
				tabSlider.setVisibility(View.VISIBLE);
			}
		});

		tabContent.getChildAt(0).setVisibility(View.GONE);
		tabContent.getChildAt(0).invalidate();
		tabContent.getChildAt(0).setVisibility(View.VISIBLE);
		((TabView) tabContent.getChildAt(0)).keypadSwitchedOff(viewHeight);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each page supplies its own menu; creation, selection and preparation all go to the page
		// at visibleViewIndex.
		return getView(visibleViewIndex).onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return getView(visibleViewIndex).onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean processed = getView(visibleViewIndex).onPrepareMenu(menu);

		// After the page prepares the menu, its search item, if present, is hidden while the
		// search box is showing.
		MenuItem item = menu.findItem(R.id.actionBarSearch);
		if (item != null && isSearchVisible) {
			item.setVisible(false);
		}

		return processed;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		getView(visibleViewIndex).onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(
			android.view.MenuItem item) {
		return getView(visibleViewIndex).onContextItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean keyHandling = getView(visibleViewIndex).onKeyDown(keyCode,
				event);
		// Keys the page does not consume fall through to the default activity handling.
		return keyHandling ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The visible page starts after the activity and stops before it; resume and pause follow
		// the same order.
		getView(visibleViewIndex).onStart();
	}

	@Override
	public void onStop() {
		getView(visibleViewIndex).onStop();
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		getView(visibleViewIndex).onResume();
	}

	@Override
	public void onPause() {
		getView(visibleViewIndex).onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Every page is destroyed, not only the visible one.
		for (int i = 0; i < tViews.length; i++) {
			getView(i).onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// All pages write into one shared Bundle, and on restore each page reads it back after the
		// activity restores its own state.
		for (int i = 0; i < tViews.length; i++) {
			getView(i).onSaveInstanceState(savedInstanceState);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		for (int i = 0; i < tViews.length; i++) {
			getView(i).onRestoreInstanceState(savedInstanceState);
		}
	}
}
