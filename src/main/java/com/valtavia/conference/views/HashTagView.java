/*
 * Shows the results of a tweet search for one tag in a list, with the tag as its header.
 * populateList can be called from any thread: it wraps the QueryResult in a message whose handler,
 * running on the constructing thread, replaces the tweets and swaps the loading view for the list.
 * Tags given to triggerContextMenu become context menu entries, and picking one queues a search
 * for that tag with the parent activity. The options menu can clear the stored Twitter
 * credentials, and the back key exits the activity.
 */
package com.valtavia.conference.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.R;
import com.valtavia.conference.activities.TwitterActivity;
import com.valtavia.conference.adapters.TweetAdapter;
import com.valtavia.conference.interfaces.TabView;
import com.valtavia.conference.util.twitter.TwitterTaskQueue;

import java.io.Serializable;
import java.util.ArrayList;

import twitter4j.QueryResult;
import twitter4j.Tweet;

public class HashTagView extends LinearLayout implements TabView, Serializable {

	private static final long serialVersionUID = 1L;
	private final static String TAG = "HashTagView";
	private static final String MSG_KEY_ACTION = "msg_action";
	private static final String MSG_VALUE_UPDATE_LIST = "update_list";

	private static final int titleResource = R.string.tweet_title;
	private static final int bigIconResource = R.drawable.hash_icon_big;
	private static final int tinyIconResource = R.drawable.hash_icon_tiny;
	private static final int tabIconResource = R.drawable.hash_tab;

	/**
	 * Hosting activity; it owns the Twitter task queue, the authorization state and the menus.
	 */
	private final TwitterActivity parent;

	private final ListView tweetsList;

	private final View loading;

	/**
	 * Backing list shared with the adapter; only the handler changes it, and the adapter is
	 * notified afterwards.
	 */
	private ArrayList<Tweet> tweets;
	private final TweetAdapter adapter;

	/**
	 * Set by triggerContextMenu just before the menu opens, then read by onCreateContextMenu to
	 * build its entries.
	 */
	private ArrayList<String> currentTags;
	/**
	 * Becomes true once the first results arrive; from then on onSwitch keeps the list shown
	 * instead of the loading view.
	 */
	private boolean searched;

	private final Handler tweetHandler;

	public HashTagView(TwitterActivity ta, String tag) {
		super(ta);
		parent = ta;

		tweets = new ArrayList<Tweet>(0);
		adapter = new TweetAdapter(parent, R.layout.tweet_item, tweets);

		searched = false;

		LayoutInflater.from(getContext()).inflate(R.layout.hash_tweet_view, this, true);

		// setup the layout
		setBackgroundResource(R.drawable.app_background);

		setOrientation(LinearLayout.VERTICAL);

		tweetsList = (ListView) findViewById(R.id.hashTweetViewList);
		tweetsList.setAdapter(adapter);

		loading = findViewById(R.id.hashTweetViewLoading);
		((TextView) loading.findViewById(R.id.hashTweetViewLoadingText)).setText(R.string.dialog_tweets_loading);

		// The Handler binds to the thread that builds the view. populateList can be called from
		// any thread, and the tweet list, its adapter and the loading views are updated here.
		tweetHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				String action = msg.getData().getString(MSG_KEY_ACTION);

				if (action.equals(MSG_VALUE_UPDATE_LIST)) {
					// The old tweets and the adapter's bitmaps are cleared before the new tweets
					// are added, so the list holds only the latest result.
					tweets.clear();
					adapter.clearBitmaps();

					for (Tweet t : ((QueryResult) msg.obj).getTweets()) {
						tweets.add(t);
					}
					adapter.notifyDataSetChanged();
					loading.setVisibility(View.GONE);
					tweetsList.setVisibility(View.VISIBLE);
					searched = true;
				}
			}
		};

		((TextView) findViewById(R.id.hashTweetViewHeader)).setText(tag);
		// Registering lets a long press on this view open the activity's context menu for it.
		parent.registerForContextMenu(this);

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

	/**
	 * Opens the context menu for the given view, listing the given tags
	 */
	public void triggerContextMenu(View v, ArrayList<String> tags) {
		currentTags = tags;
		// currentTags must be set before the menu opens, because onCreateContextMenu reads it
		// while the menu is built.
		parent.openContextMenu(v);
		Log.i(TAG, "tritterContextMenu()");

	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.chi_tweet_view_context_menu_header_title);
		// With null or empty tags, the menu shows only its header.
		if (currentTags != null && !currentTags.isEmpty()) {
			for (String tag : currentTags) {
				menu.add(tag);
			}
		}
		Log.i(TAG, "onCreateContextMenu()");
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	public void onDestroy() {
	}

	public void onStart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onSearchBoxClosed() {
	}

	public void onSwitch(boolean isActive) {
		if (isActive) {
			// Until any results have arrived, the loading view is shown in place of the list.
			if (!searched) {
				tweetsList.setVisibility(View.GONE);
				loading.setVisibility(View.VISIBLE);
			}

			// The auth dialog appears only when the account isn't authorized and the user hasn't
			// yet been asked.
			if (!parent.isTwitterAuthorized() && !parent.twitterAuthAsked) {
				parent.showTwitterAuthDialog();
			}

		}
	}

	public void onStop() {
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = parent.getSupportMenuInflater();
		inflater.inflate(R.menu.twitter_menu, menu);
		return true;
	}

	/**
	 * Clears the menu and then inflates the twitter menu, so repeated prepares don't duplicate
	 * items.
	 */
	public boolean onPrepareMenu(Menu menu) {
		menu.clear();
		MenuInflater inflater = parent.getSupportMenuInflater();
		inflater.inflate(R.menu.twitter_menu, menu);
		return true;
	}

	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item's title is the tag text itself, added in onCreateContextMenu, so it is used
		// directly as the search term.
		String tag = item.getTitle().toString();

		parent.addTwitterTask(TwitterTaskQueue.TWITTER_SEARCH, new String[] { tag });

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		if (item.getItemId() == R.id.twitterResetAccount) {

			SharedPreferences.Editor editor = parent.getSharedPreferences(ConferenceApp.PREFS_MAIN, Context.MODE_PRIVATE).edit();
			// Storing null for a key removes it, and commit writes synchronously, so
			// initTwitterFactory runs after the credentials are gone.
			editor.putString(ConferenceApp.PREFS_KEY_OAUTH_TOKEN, null);
			editor.putString(ConferenceApp.PREFS_KEY_OAUTH_SECRET, null);
			editor.commit();
			parent.initTwitterFactory();

			result = true;
		}
		return result;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back exits the activity and is reported as handled; every other key returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			parent.exit();
			result = true;
		}
		return result;
	}

	public void populateList(QueryResult result) {
		// Message.obtain reuses a pooled message; the result goes in obj, and the action key goes
		// in the data bundle that the handler checks.
		Message msg = Message.obtain();
		msg.obj = result;
		Bundle b = new Bundle();
		b.putString(MSG_KEY_ACTION, MSG_VALUE_UPDATE_LIST);
		msg.setData(b);
		tweetHandler.sendMessage(msg);
	}
}
