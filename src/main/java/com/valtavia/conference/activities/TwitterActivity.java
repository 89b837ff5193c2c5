/*
 * Adds Twitter access to the tabbed holder with a timeline page, a hashtag tweet page and one
 * extra result page for each tag search that is opened in a new view. Authorization uses OAuth
 * 1.0a: askForOAuth gets a request token and opens the authorize URL, onNewIntent handles an
 * intent whose data starts with the callback URL, and the access token and secret are stored in
 * shared preferences. With stored credentials an AsyncTwitterFactory is built and started on a
 * TwitterTaskQueue, which pages feed through addTwitterTask. Results arrive in AsyncListener
 * callbacks. Status updates, access denials and new-view searches are passed as Messages to a
 * Handler, while timeline and other search results go straight to their pages.
 */
package com.valtavia.conference.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.Toast;

import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.R;
import com.valtavia.conference.interfaces.TabView;
import com.valtavia.conference.util.Util;
import com.valtavia.conference.util.twitter.TwitterTaskQueue;
import com.valtavia.conference.views.CustomWebView;
import com.valtavia.conference.views.HashTagView;
import com.valtavia.conference.views.HashTweetView;
import com.valtavia.conference.views.TweetView;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import twitter4j.AsyncTwitterFactory;
import twitter4j.QueryResult;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterActivity extends TabsHolderActivity {
	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	private static final String ACCESS_TOKEN_URL = "https://twitter.com/oauth/access_token";
	private static final String AUTHORIZE_URL = "https://twitter.com/oauth/authorize";
	private static final String REQUEST_TOKEN_URL = "https://twitter.com/oauth/request_token";
	private static final String TAG = "TWITTER";
	private static final String DIALOG_TWITTER_AUTHORIZE = "twitter_activity_dialog_twitter_authorize";
	/**
	 * Static, set from a string resource in onCreate; askForOAuth passes it as the OAuth callback,
	 * and onNewIntent compares incoming URIs against it.
	 */
	private static String callbackUrl;

	// Message keys
	private static final String MSG_KEY_ACTION = "msg_action";
	/**
	 * Bundle entries sent to asyncListenerHandler: MSG_KEY_ACTION holds one of the three MSG_VALUE
	 * strings, and MSG_KEY_TWEETS holds a serialized QueryResult for searches.
	 */
	private static final String MSG_KEY_TWEETS = "msg_tweets";
	private static final String MSG_VALUE_STATUS_UPDATED = "status_updated";
	private static final String MSG_VALUE_ACCESS_DENIED = "access_denied";
	private static final String MSG_VALUE_SEARCHED = "searched";

	private SharedPreferences prefs;

	/**
	 * The consumer keeps the request token between askForOAuth and onNewIntent, where the provider
	 * exchanges it for the access token.
	 */
	private CommonsHttpOAuthConsumer oAuthConsumer;
	private OAuthProvider oAuthProvider;

	/**
	 * Null until credentials exist; isTwitterAuthorized checks it.
	 */
	private AsyncTwitterFactory twitterFactory;
	private TwitterTaskQueue queue;

	/**
	 * Set by addTwitterTask for a search and cleared by the next search callback, which uses it to
	 * choose between a new HashTagView and hashTweetView; currentTag names that new view.
	 */
	private boolean openInNewView;
	private String currentTag;

	private CustomWebView customWebView;
	private Handler asyncListenerHandler;
	private HashTweetView hashTweetView;
	private TweetView tweetView;

	public boolean twitterAuthAsked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		openInNewView = false;
		prefs = getSharedPreferences(ConferenceApp.PREFS_MAIN, Context.MODE_PRIVATE);

		oAuthConsumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY,
				CONSUMER_SECRET);
		oAuthProvider = new DefaultOAuthProvider(REQUEST_TOKEN_URL,
				ACCESS_TOKEN_URL, AUTHORIZE_URL);
		// Selects the OAuth 1.0a flow, in which the verifier from the callback must be passed to
		// retrieveAccessToken.
		oAuthProvider.setOAuth10a(true);

		queue = new TwitterTaskQueue(this);

		String token = prefs.getString(ConferenceApp.PREFS_KEY_OAUTH_TOKEN, null);
		String tokenSecret = prefs.getString(ConferenceApp.PREFS_KEY_OAUTH_SECRET, null);
		// The queue starts here only when both token and secret are stored; otherwise no factory
		// exists until the dialog or the callback builds one.
		if (token != null && tokenSecret != null) {
			initTwitterFactory();
		}
		callbackUrl = getResources().getString(R.string.twitter_callback_url);
		final TwitterActivity activity = this;
		// Created in onCreate, so handleMessage runs on the main thread, where toasts, the OAuth
		// browser launch and adding tabs happen.
		asyncListenerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String msg_value = msg.getData().getString(MSG_KEY_ACTION);
				// A status update shows a toast, an access denial starts a new OAuth round, and a
				// search adds a HashTagView for currentTag as an extra tab before loading the
				// results into it.
				if (msg_value.equals(MSG_VALUE_STATUS_UPDATED)) {
					Toast.makeText(activity, R.string.status_updated,
							Toast.LENGTH_SHORT).show();
				} else if (msg_value.equals(MSG_VALUE_ACCESS_DENIED)) {
					askForOAuth();
				} else if (msg_value.equals(MSG_VALUE_SEARCHED)) {
					QueryResult r = (QueryResult) msg.getData()
							.getSerializable(MSG_KEY_TWEETS);
					HashTagView v = new HashTagView(activity, currentTag);
					addView(v);
					v.populateList(r);
				} else {
					Log.e(TAG, "handleMessage(): message not identifiable");
				}
			}
		};
		tweetView = new TweetView(this);
		hashTweetView = new HashTweetView(this);

		// The timeline page comes first, so with visibleViewIndex at 0 it is the page shown at
		// start.
		TabView[] tabViews = { tweetView, hashTweetView };

		setViews(tabViews);
	}

	public void showTwitterAuthDialog() {
		twitterAuthAsked = true;
		TwitterAuthDialog.newInstance(this).show(getSupportFragmentManager(),
				DIALOG_TWITTER_AUTHORIZE);
	}

	/**
	 * Asks the user to authorize. Yes builds the factory from stored credentials, or starts OAuth
	 * when none are stored, but only if internet is available; No just closes the dialog, and Back
	 * or an outside touch cannot cancel it.
	 */
	public static class TwitterAuthDialog extends DialogFragment {
		TwitterActivity activity;

		public static TwitterAuthDialog newInstance(TwitterActivity activity) {
			TwitterAuthDialog frag = new TwitterAuthDialog();
			frag.activity = activity;
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// A dialog that the framework recreates has no activity from newInstance.
			activity = (TwitterActivity) getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCancelable(false);
			setCancelable(false);
			builder.setTitle(R.string.twitter_authorize_dialog_title);
			builder.setMessage(R.string.twitter_authorize_dialog_msg);
			builder.setPositiveButton(R.string.button_yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							if (Util.isInternetAvailable(getActivity())) {
								activity.initTwitterFactory();
							} else {
								Toast.makeText(activity, R.string.no_internet,
										Toast.LENGTH_SHORT).show();
							}
						}
					});
			builder.setNegativeButton(R.string.button_no, null);
			return builder.create();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// The queue is stopped in onStop, so a restart starts it again whenever a factory exists.
		if (twitterFactory != null && queue != null && !queue.isRunning()) {
			queue.start(twitterFactory);
			Log.w(TAG, "Thread was not running");
		}
	}

	@Override
	public void onStop() {
		// The base onStop stops the visible page first, and then the task queue is stopped.
		super.onStop();
		if (queue != null) {
			queue.stop();
		}
	}

	public void exit() {
		if (queue != null) {
			queue.stop();
		}
		// CLEAR_TOP returns to an existing HomeActivity by clearing the activities above it.
		startActivity(new Intent(this, HomeActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}

	public boolean isTwitterAuthorized() {
		// The queue is set in onCreate, so after that this turns on whether a factory was built.
		return twitterFactory != null && queue != null;
	}

	@SuppressLint("NewApi")
	public void askForOAuth() {
		try {
			try {
				// Any error from enableDefaults is swallowed, so the token request still runs.
				StrictMode.enableDefaults();
			} catch (Throwable t) {
			}
			// Network call that stores a request token in the consumer and returns the authorize
			// URL, which is opened with ACTION_VIEW. Failures are only logged, leaving the user
			// unauthorized.
			String authUrl = oAuthProvider.retrieveRequestToken(oAuthConsumer,
					callbackUrl);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)));
		} catch (Exception e) {
			Log.e(TAG, "askForAuth(): " + e.getMessage());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		Log.d("TwitterActivity", "uri: " + uri);

		// Only URIs that begin with the callback URL are handled; the verifier comes from their
		// oauth_verifier query parameter.
		if (uri != null && uri.toString().startsWith(callbackUrl)) {
			try {
				uri.getQueryParameter("oauth_token");
				String verifier = uri.getQueryParameter("oauth_verifier");
				// Exchanges the held request token and the verifier for the access token and
				// secret, which the consumer then holds.
				oAuthProvider.retrieveAccessToken(oAuthConsumer, verifier);

				String userToken = oAuthConsumer.getToken();
				String userSecret = oAuthConsumer.getTokenSecret();

				// Storing Token & Secret into preferences
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(ConferenceApp.PREFS_KEY_OAUTH_TOKEN, userToken);
				editor.putString(ConferenceApp.PREFS_KEY_OAUTH_SECRET, userSecret);
				// commit writes synchronously, so initTwitterFactory finds the values on any later
				// call.
				editor.commit();

				// Same configuration as initTwitterFactory, but built from the fresh token instead
				// of one read from preferences.
				ConfigurationBuilder cb = new ConfigurationBuilder();
				cb.setDebugEnabled(true);
				cb.setOAuthConsumerKey(CONSUMER_KEY);
				cb.setOAuthConsumerSecret(CONSUMER_SECRET);
				cb.setOAuthAccessToken(userToken);
				cb.setOAuthAccessTokenSecret(userSecret);
				twitterFactory = new AsyncTwitterFactory(cb.build(),
						new AsyncListener());
				queue.start(twitterFactory);
				// onSwitch(true) is sent again to the visible page once the queue is running.
				tViews[visibleViewIndex].onSwitch(true);
			} catch (Exception e) {
				Log.e(TAG, "onNewIntent(): " + e.getMessage());
			}
		}
	}

	public void initTwitterFactory() {
		String token = prefs.getString(ConferenceApp.PREFS_KEY_OAUTH_TOKEN, null);
		String tokenSecret = prefs.getString(ConferenceApp.PREFS_KEY_OAUTH_SECRET, null);
		if (token != null && tokenSecret != null) {
			try {
				ConfigurationBuilder cb = new ConfigurationBuilder();
				cb.setDebugEnabled(true);
				cb.setOAuthConsumerKey(CONSUMER_KEY);
				cb.setOAuthConsumerSecret(CONSUMER_SECRET);
				cb.setOAuthAccessToken(token);
				cb.setOAuthAccessTokenSecret(tokenSecret);
				twitterFactory = new AsyncTwitterFactory(cb.build(),
						new AsyncListener());
				queue.start(twitterFactory);
			} catch (Exception e) {
				Log.e(TAG, "initTwitterFactory(): " + e.getMessage());
			}
		} else {
			// Without stored credentials this starts the OAuth flow instead.
			askForOAuth();
		}
	}

	public void addTwitterTask(int method, Object[] params) {
		// a search for a tag opens its result in a new view
		if (method == TwitterTaskQueue.TWITTER_SEARCH) {
			openInNewView = true;
			currentTag = (String) params[0];
		}
		// Other methods go straight to the queue and leave openInNewView as it is.
		queue.addTask(method, params);
	}

	private class AsyncListener extends TwitterAdapter {
		@Override
		public void updatedStatus(Status status) {
			// The toast is requested through the handler rather than shown from this callback.
			Message msg = Message.obtain();
			// Storing some extra data with the message
			Bundle b = new Bundle();
			b.putString(MSG_KEY_ACTION, MSG_VALUE_STATUS_UPDATED);
			msg.setData(b);
			if (!asyncListenerHandler.sendMessage(msg)) {
				Log.e(TAG, "updatedStatus(): message to handler not sent");
			}
		}

		@Override
		public void gotUserTimeline(ResponseList<Status> statuses) {
			// Timeline results go straight to the page from the callback.
			tweetView.populateTimeline(statuses);
		}

		@Override
		public void searched(QueryResult result) {
			// Only the first search result after a search is queued through addTwitterTask opens a
			// new tab; the flag is cleared before sending, so later results fill hashTweetView.
			if (openInNewView) {
				Message msg = Message.obtain();
				// Storing some extra data with the message
				Bundle b = new Bundle();
				b.putString(MSG_KEY_ACTION, MSG_VALUE_SEARCHED);
				// The QueryResult travels in the Bundle as a Serializable.
				b.putSerializable(MSG_KEY_TWEETS, result);
				msg.setData(b);
				openInNewView = false;
				if (!asyncListenerHandler.sendMessage(msg)) {
					Log.e(TAG, "onException(): message to handler not sent");
				}
			} else {
				hashTweetView.populateList(result);
			}
		}

		@Override
		public void onException(TwitterException e, TwitterMethod method) {
			// 401: the stored authorization is no longer accepted
			if (e.getStatusCode() == 401) {
				Message msg = Message.obtain();
				Bundle b = new Bundle();
				b.putString(MSG_KEY_ACTION, MSG_VALUE_ACCESS_DENIED);
				msg.setData(b);
				if (!asyncListenerHandler.sendMessage(msg)) {
					Log.e(TAG, "onException(): message to handler not sent");
				}
			}
			// Logs under a label naming the failed call, for every exception including a 401.
			if (method == TwitterMethod.UPDATE_STATUS) {
				Log.e(TAG, "updateStatus(): " + e.getMessage());
			} else if (method == TwitterMethod.USER_TIMELINE) {
				Log.e(TAG, "getUserTimeline(): " + e.getMessage());
			} else if (method == TwitterMethod.SEARCH) {
				Log.e(TAG, "search(): " + e.getMessage());
			} else {
				Log.e(TAG, "unknownMethod: " + e.getMessage());
			}
		}
	}
}
