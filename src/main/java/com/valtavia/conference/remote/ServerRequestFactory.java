/*
 * Builds RemoteExecutor requests to the configured server for checking a token, fetching a token's
 * uses, voting, unvoting and rating a paper. Each method fills a parameter map with a command code
 * and a token, then copies the caller's listeners. Except for the token check, it appends a
 * listener that writes a successful result to the local database. If asked, it also appends a
 * toast listener with a command-specific success text, and finally passes everything to a new
 * RemoteExecutor with the given request id.
 */
package com.valtavia.conference.remote;

import android.util.SparseArray;

import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.R;
import com.valtavia.conference.interfaces.RemoteExecutorListener;
import com.valtavia.conference.remote.listener.GenericToastResultListener;
import com.valtavia.conference.remote.listener.GetTokenUsesDBListener;
import com.valtavia.conference.remote.listener.RatePaperDBListener;
import com.valtavia.conference.remote.listener.UnVoteForPaperDBListener;
import com.valtavia.conference.remote.listener.VoteForPaperDBListener;
import com.valtavia.conference.util.RemoteExecutor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class ServerRequestFactory {
	private static final String PARAM_TOKEN="token";
	private static final String PARAM_COMMAND="command";
	private static final String PARAM_VOTE_ITEM_ID="voteitemid";
	private static final String PARAM_RATE_ITEM_ID="rateitemid";
	private static final String PARAM_RATING="rating";
	
	/**
	 * Checking a token and fetching its uses both send command code 0; they differ only in the
	 * listeners attached on the client.
	 */
	public static final int COMMAND_GET_TOKEN_USES=0;
	public static final int COMMAND_CHECK_TOKEN=0;
	public static final int COMMAND_VOTE_FOR=1;
	public static final int COMMAND_RATE=2;
	public static final int COMMAND_UNVOTE=4;
	
	/**
	 * Values compared against the statusCode passed to listeners; the database listeners act only
	 * on STATUS_SUCCESS.
	 */
	public static final int STATUS_ERROR=0;
	public static final int STATUS_SUCCESS=1;
	public static final int STATUS_VOTE_EXISTS=2;
	public static final int STATUS_INVALID_TOKEN=3;
	
	/**
	 * Read once when the class is initialised, so ConferenceApp's context must already be
	 * available when this class is first used.
	 */
	public static final String SERVER_URL=ConferenceApp.getContext().getString(R.string.config_server_url);
	
	public static RemoteExecutor createCheckTokenExecutor(boolean withToast, int reqID, String token, RemoteExecutorListener ...listeners) {
		// Capacity 2 with load factor 1.0 matches the two entries, so the map never resizes.
		Map<String,Object> params=new HashMap<String,Object>(2, 1.0f);
		params.put(PARAM_COMMAND, COMMAND_CHECK_TOKEN);
		params.put(PARAM_TOKEN, token);
		// Copied into a modifiable list because Arrays.asList is fixed-size and more listeners are
		// appended; the caller's listeners keep their order and come first.
		List<RemoteExecutorListener> theListeners=new LinkedList<RemoteExecutorListener>(Arrays.asList(listeners));
		if (withToast) {
			// Only STATUS_SUCCESS gets a custom text; for other statuses
			// GenericToastResultListener falls back to the message field of the JSON reply.
			SparseArray<String> theMessages=new SparseArray<String>(1);
			theMessages.put(STATUS_SUCCESS, 
					ConferenceApp.getContext().getString(R.string.server_response_ok_success_check_token));
			
			theListeners.add(new GenericToastResultListener(theMessages));
		}
		// The zero-length array lets toArray allocate one of the right size.
		return new RemoteExecutor(reqID, SERVER_URL, params, 
				theListeners.toArray(new RemoteExecutorListener[0]));
	}
	
	public static RemoteExecutor createVoteForPaperExecutor(boolean withToast, int reqID, int paperID, RemoteExecutorListener ...listeners) {
		// The token is read once and shared by the request and the database listener, so the
		// stored consumed-token row matches the token actually sent.
		String token = ConferenceApp.getCurrentServerToken();
		Map<String,Object> params=new HashMap<String,Object>(3, 1.0f);
		params.put(PARAM_COMMAND, COMMAND_VOTE_FOR);
		params.put(PARAM_VOTE_ITEM_ID, paperID);
		params.put(PARAM_TOKEN, token);
		
		List<RemoteExecutorListener> theListeners=new LinkedList<RemoteExecutorListener>(Arrays.asList(listeners));
		// Added before the optional toast listener, so it comes earlier in the array given to
		// RemoteExecutor.
		theListeners.add(new VoteForPaperDBListener(paperID, token));
		if (withToast) {
			SparseArray<String> theMessages=new SparseArray<String>(1);
			theMessages.put(STATUS_SUCCESS, 
					ConferenceApp.getContext().getString(R.string.server_response_ok_success_vote));
			
			theListeners.add(new GenericToastResultListener(theMessages));
		}
		return new RemoteExecutor(reqID, SERVER_URL, params, 
				theListeners.toArray(new RemoteExecutorListener[0]));
	}
	
	public static RemoteExecutor createUnvoteForPaperExecutor(boolean withToast, int reqID, int paperID, RemoteExecutorListener ...listeners) {
		String token = ConferenceApp.getCurrentServerToken();
		Map<String,Object> params=new HashMap<String,Object>(3, 1.0f);
		// Same parameters as a vote; only command code 4 and the listener that reverses the local
		// vote differ.
		params.put(PARAM_COMMAND, COMMAND_UNVOTE);
		params.put(PARAM_VOTE_ITEM_ID, paperID);
		params.put(PARAM_TOKEN, token);
		
		List<RemoteExecutorListener> theListeners=new LinkedList<RemoteExecutorListener>(Arrays.asList(listeners));
		theListeners.add(new UnVoteForPaperDBListener(paperID, token));
		if (withToast) {
			SparseArray<String> theMessages=new SparseArray<String>(1);
			theMessages.put(STATUS_SUCCESS, 
					ConferenceApp.getContext().getString(R.string.server_response_ok_success_unvote));
			
			theListeners.add(new GenericToastResultListener(theMessages));
		}
		return new RemoteExecutor(reqID, SERVER_URL, params, 
				theListeners.toArray(new RemoteExecutorListener[0]));
	}
	
	public static RemoteExecutor createRatePaperExecutor(boolean withToast, int reqID, int paperID, int rating, RemoteExecutorListener ...listeners) {
		String token = ConferenceApp.getCurrentServerToken();
		// Sized for the four entries: command, item id, rating and token.
		Map<String,Object> params=new HashMap<String,Object>(4, 1.0f);
		params.put(PARAM_COMMAND, COMMAND_RATE);
		// Rating uses its own item-id key, not the vote key.
		params.put(PARAM_RATE_ITEM_ID, paperID);
		params.put(PARAM_RATING, rating);
		params.put(PARAM_TOKEN, token);
		
		List<RemoteExecutorListener> theListeners=new LinkedList<RemoteExecutorListener>(Arrays.asList(listeners));
		theListeners.add(new RatePaperDBListener(paperID,rating,token));
		if (withToast) {
			SparseArray<String> theMessages=new SparseArray<String>(1);
			theMessages.put(STATUS_SUCCESS, 
					ConferenceApp.getContext().getString(R.string.server_response_ok_success_rate));
			
			theListeners.add(new GenericToastResultListener(theMessages));
		}
		return new RemoteExecutor(reqID, SERVER_URL, params, 
				theListeners.toArray(new RemoteExecutorListener[0]));
	}
	
	public static RemoteExecutor createGetTokenUsesExecutor(boolean withToast, int reqID, String token, RemoteExecutorListener ...listeners) {
		Map<String,Object> params=new HashMap<String,Object>(2, 1.0f);
		// Same request as createCheckTokenExecutor; the added listener replaces local votes and
		// ratings with the server's list for this token.
		params.put(PARAM_COMMAND, COMMAND_GET_TOKEN_USES);
		params.put(PARAM_TOKEN, token);
		List<RemoteExecutorListener> theListeners=new LinkedList<RemoteExecutorListener>(Arrays.asList(listeners));
		theListeners.add(new GetTokenUsesDBListener(token));
		if (withToast) {
			SparseArray<String> theMessages=new SparseArray<String>(1);
			// Reuses the token-check success text.
			theMessages.put(STATUS_SUCCESS, 
					ConferenceApp.getContext().getString(R.string.server_response_ok_success_check_token));
			
			theListeners.add(new GenericToastResultListener(theMessages));
		}
		return new RemoteExecutor(reqID, SERVER_URL, params, 
				theListeners.toArray(new RemoteExecutorListener[0]));
	}
	
}
