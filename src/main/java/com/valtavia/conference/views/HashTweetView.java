/*
 * Shows the results of a hashtag tweet search in a list, with the header hidden. Each time the tab
 * becomes active, or refresh is picked from its menu, the list is hidden behind the loading view.
 * On tab activation a TWITTER_SEARCH_FOR_HASH task is queued with the parent activity only if the
 * account is authorized; refresh queues it with no such check. populateList hands results to a
 * handler on the constructing thread, which replaces the tweets and shows the list again. Tags
 * from triggerContextMenu fill the context menu, and picking one queues a TWITTER_SEARCH for that
 * tag.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.R;
import com.valtavia.conference.activities.TwitterActivity;
import com.valtavia.conference.adapters.TweetAdapter;
import com.valtavia.conference.interfaces.TabView;
import com.valtavia.conference.util.twitter.TwitterTaskQueue;

import java.util.ArrayList;

import twitter4j.QueryResult;
import twitter4j.Tweet;

public class HashTweetView extends LinearLayout implements TabView {

	private static final String TAG = "HashTweetView";

	private static final String MSG_KEY_ACTION = "msg_action";
	private static final String MSG_VALUE_UPDATE_LIST = "update_list";

	private final TwitterActivity parent;

	private final ListView tweetsList;
	private final View loading;

	/**
	 * Backing list given to the adapter; only the handler changes it, and it notifies the adapter
	 * afterwards.
	 */
	private ArrayList<Tweet> tweets;
	private final TweetAdapter adapter;

	/**
	 * Set by triggerContextMenu right before the context menu opens; onCreateContextMenu reads it
	 * to build the entries.
	 */
	private ArrayList<String> currentTags;

	private final Handler tweetHandler;

	private static final int bigIconResource = R.drawable.hash_icon_big;
	private static final int tabIconResource = R.drawable.hash_tab;
	private static final int tinyIconResource = R.drawable.hash_icon_tiny;
	private static final int titleResource = R.string.tweet_hash_tag;

	public HashTweetView(TwitterActivity ta) {
		super(ta);
		parent = ta;

		setBackgroundResource(R.drawable.app_background);
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater.from(getContext()).inflate(R.layout.hash_tweet_view, this, true);

		loading = findViewById(R.id.hashTweetViewLoading);
		((TextView) loading.findViewById(R.id.hashTweetViewLoadingText)).setText(R.string.dialog_tweets_loading);
		tweetsList = (ListView) findViewById(R.id.hashTweetViewList);

		// The shared layout's header is hidden, because this view shows no tag title.
		findViewById(R.id.hashTweetViewHeader).setVisibility(View.GONE);

		tweets = new ArrayList<Tweet>(0);
		adapter = new TweetAdapter(parent, R.layout.tweet_item, tweets);
		tweetsList.setAdapter(adapter);

		// The Handler is bound to the constructing thread so that populateList's results reach the
		// tweet list, its adapter and the views on it. The loading view stays until this message.
		tweetHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				String action = msg.getData().getString(MSG_KEY_ACTION);

				if (action.equals(MSG_VALUE_UPDATE_LIST)) {
					// Both the tweets and the adapter's bitmaps are cleared first, so the list
					// shows only the latest result.
					tweets.clear();
					adapter.clearBitmaps();

					for (Tweet t : ((QueryResult) msg.obj).getTweets()) {
						tweets.add(t);
					}
					adapter.notifyDataSetChanged();

					loading.setVisibility(View.GONE);
					tweetsList.setVisibility(View.VISIBLE);
				}
			}
		};

		// Registering lets the activity open a context menu for this view on a long press.
		parent.registerForContextMenu(this);

	}

	public void onVisible() {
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

	public boolean onContextItemSelected(MenuItem item) {
		// The title is the tag text added in onCreateContextMenu, so it becomes the search term.
		String tag = item.getTitle().toString();
		parent.addTwitterTask(TwitterTaskQueue.TWITTER_SEARCH, new String[] { tag });
		return true;
	}

	public void triggerContextMenu(View v, ArrayList<String> tags) {
		currentTags = tags;
		// currentTags must be set first, because the menu is built from it when it opens.
		parent.openContextMenu(v);
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.chi_tweet_view_context_menu_header_title);
		// With null or empty tags, the menu holds only its header.
		if (currentTags != null && !currentTags.isEmpty()) {
			for (String tag : currentTags) {
				menu.add(tag);
			}
		}
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	public void onDestroy() {
		// Releases the adapter's bitmaps when the view is destroyed.
		adapter.clearBitmaps();
	}

	public void onSearchBoxClosed() {
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			parent.exit();
			result = true;
		}
		return result;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = parent.getSupportMenuInflater();
		inflater.inflate(R.menu.tweet_view_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean result = false;
		if (item.getItemId() == R.id.menu_home) {
			parent.exit();
			result = true;

		} else if (item.getItemId() == R.id.tweetViewRefresh) {
			// show stuff
			tweetsList.setVisibility(View.GONE);
			// The list stays hidden behind the loading view until the handler receives new
			// results.
			loading.setVisibility(View.VISIBLE);
			// ask for new tweets
			parent.addTwitterTask(TwitterTaskQueue.TWITTER_SEARCH_FOR_HASH, null);
			result = true;

		} else if (item.getItemId() == R.id.twitterResetAccount) {

			SharedPreferences.Editor editor = parent.getSharedPreferences(ConferenceApp.PREFS_MAIN, Context.MODE_PRIVATE).edit();
			// Storing null removes each key, and commit writes synchronously before
			// initTwitterFactory runs.
			editor.putString(ConferenceApp.PREFS_KEY_OAUTH_TOKEN, null);
			editor.putString(ConferenceApp.PREFS_KEY_OAUTH_SECRET, null);
			editor.commit();

			parent.initTwitterFactory();
			result = true;
		}
		return result;
	}

	public void onPause() {
	}

	/**
	 * Clears the menu first, so preparing it again doesn't duplicate items.
	 */
	public boolean onPrepareMenu(Menu menu) {
		menu.clear();
		return onCreateOptionsMenu(menu);
	}

	public void onResume() {

	}

	public void onStop() {

	}

	public void onStart() {

	}

	public void onSwitch(boolean isActive) {
		if (isActive) {
			// The loading view is shown on every activation, because a new search follows whenever
			// the account is authorized.
			tweetsList.setVisibility(View.GONE);
			loading.setVisibility(View.VISIBLE);
			// If the account is unauthorized and the user was already asked, no search is queued
			// and the loading view stays shown.
			if (!parent.isTwitterAuthorized() && !parent.twitterAuthAsked) {
				parent.showTwitterAuthDialog();
			} else if (parent.isTwitterAuthorized()) {
				parent.addTwitterTask(TwitterTaskQueue.TWITTER_SEARCH_FOR_HASH, null);
			}
		}
	}

	public void populateList(QueryResult result) {

		// tweets obtained -> update UI
		Message msg = Message.obtain();
		msg.obj = result;
		Bundle b = new Bundle();
		b.putString(MSG_KEY_ACTION, MSG_VALUE_UPDATE_LIST);
		msg.setData(b);
		// The result travels in obj with an action key in the data bundle, and the handler acts
		// only on the update action.
		tweetHandler.sendMessage(msg);
	}

}
