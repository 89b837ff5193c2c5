/*
 * Builds the tab from its layout around a status list that the list view's adapter shows. Every
 * Twitter action is handed to the parent TwitterActivity's task queue as a task code plus
 * arguments, and timelines come back through populateTimeline, which passes them to statusHandler
 * so the list changes on the view's own thread. On becoming active the tab either asks for
 * authorization or queues a timeline refresh. Most TabView callbacks are left empty.
 */
package com.valtavia.conference.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.R;
import com.valtavia.conference.activities.TwitterActivity;
import com.valtavia.conference.adapters.StatusAdapter;
import com.valtavia.conference.interfaces.TabView;
import com.valtavia.conference.util.twitter.TwitterTaskQueue;

import java.util.ArrayList;
import java.util.List;

import twitter4j.ResponseList;
import twitter4j.Status;

/**
 * Tab with the signed-in user's own timeline and a box to send a new status.
 */
public class TweetView extends LinearLayout implements TabView {

	/**
	 * The one message statusHandler acts on; its obj carries the timeline to show.
	 */
	private static final int MSG_UPDATE_LIST = 0;

	private static final int bigIconResource = R.drawable.tweet_icon_big;
	private static final int tabIconResource = R.drawable.twitter_tab;
	private static final int tinyIconResource = R.drawable.twitter_icon_tiny;
	private static final int titleResource = R.string.twitter_title;

	private final TwitterActivity parent;

	private final EditText statusText;
	/**
	 * The adapter's backing list: it is cleared and refilled in place and never replaced, so the
	 * adapter keeps seeing it.
	 */
	private final ArrayList<Status> statuses;
	private final StatusAdapter adapter;

	private final Handler statusHandler;

	public TweetView(TwitterActivity ta) {
		super(ta);
		parent = ta;

		setBackgroundResource(R.drawable.app_background);
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater.from(getContext()).inflate(R.layout.tweet_view, this, true);

		statusText = (EditText) findViewById(R.id.tweetViewText);

		statuses = new ArrayList<Status>(0);
		adapter = new StatusAdapter(parent, R.layout.status_item, statuses);
		((ListView) findViewById(R.id.tweetViewList)).setAdapter(adapter);

		// populateTimeline runs on twitter4j's thread, so the list is swapped on the thread that
		// built the view.
		statusHandler = new Handler() {

			// msg.obj is an Object; populateTimeline posts only a ResponseList<Status> with this
			// what.
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_UPDATE_LIST) {
					// Clear, refill and notify run together on the handler's thread, the only
					// place the list changes.
					statuses.clear();
					statuses.addAll((List<Status>) msg.obj);
					adapter.notifyDataSetChanged();
				}
			}
		};

		findViewById(R.id.tweetViewSend).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Text that trims to nothing queues no task and stays in the box.
				String text = statusText.getText().toString().trim();
				if (text.length() > 0) {
					// The queue runs its tasks in order, so the refreshed timeline holds the new
					// status.
					parent.addTwitterTask(TwitterTaskQueue.TWITTER_UPDATE_STATUS, new String[] { text });
					parent.addTwitterTask(TwitterTaskQueue.TWITTER_GET_USER_TIMELINE, null);
					// The box is cleared once the tasks are queued, before the queue has run them.
					statusText.setText("");
				}
			}
		});
	}

	public int getBigIconResource() {
		return bigIconResource;
	}

	public int getTabIconResource() {
		return tabIconResource;
	}

	public int getTinyIconResource() {
		return tinyIconResource;
	}

	public int getTitleResource() {
		return titleResource;
	}

	public void keypadSwitchedOn(int viewHeight) {
	}

	public void keypadSwitchedOff(int viewHeight) {
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	public boolean onContextItemSelected(MenuItem item) {
		return false;
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}

	/**
	 * Also called by onPrepareMenu right after it clears the menu, so the items are never added
	 * twice.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = parent.getSupportMenuInflater();
		inflater.inflate(R.menu.tweet_view_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// Stays false for any other item, leaving it to the caller's own handling.
		boolean result = false;
		if (item.getItemId() == R.id.menu_home) {
			parent.exit();
			result = true;

		} else if (item.getItemId() == R.id.tweetViewRefresh) {
			parent.addTwitterTask(TwitterTaskQueue.TWITTER_GET_USER_TIMELINE, null);
			result = true;

		} else if (item.getItemId() == R.id.twitterResetAccount) {

			// Both OAuth values are nulled in one commit before the parent's initTwitterFactory is
			// called.
			SharedPreferences.Editor editor = parent.getSharedPreferences(ConferenceApp.PREFS_MAIN, Context.MODE_PRIVATE).edit();
			editor.putString(ConferenceApp.PREFS_KEY_OAUTH_TOKEN, null);
			editor.putString(ConferenceApp.PREFS_KEY_OAUTH_SECRET, null);
			editor.commit();

			parent.initTwitterFactory();
			result = true;
		}
		return result;
	}

	/**
	 * Rebuilds the menu from nothing each time it is prepared.
	 */
	public boolean onPrepareMenu(Menu menu) {
		menu.clear();
		return onCreateOptionsMenu(menu);
	}

	public void onSearchBoxClosed() {
	}

	public void onSwitch(boolean isActive) {
		if (isActive) {
			// Unauthorized and twitterAuthAsked false: show the dialog; unauthorized with it true:
			// do nothing; authorized: refresh the timeline on every switch to this tab.
			if (!parent.isTwitterAuthorized() && !parent.twitterAuthAsked) {
				parent.showTwitterAuthDialog();
			} else if (parent.isTwitterAuthorized()) {
				parent.addTwitterTask(TwitterTaskQueue.TWITTER_GET_USER_TIMELINE, null);
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back leaves the whole activity; any other key returns false so default handling goes on.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			parent.exit();
			result = true;
		}
		return result;
	}

	/**
	 * Called on twitter4j's thread with the user's statuses, newest first.
	 */
	public void populateTimeline(ResponseList<Status> timeline) {
		// The timeline goes as msg.obj unchanged; the copy into statuses happens in handleMessage.
		statusHandler.obtainMessage(MSG_UPDATE_LIST, timeline).sendToTarget();
	}

}
