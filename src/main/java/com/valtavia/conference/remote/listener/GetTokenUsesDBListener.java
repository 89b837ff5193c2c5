/*
 * Rebuilds the local vote and rating state from the server's record of one token's uses. On a
 * success reply, it wipes all stored votes and ratings. It then marks each listed paper as voted
 * and stores each listed rating. In both cases it records the token as consumed for that paper.
 */
package com.valtavia.conference.remote.listener;

import android.util.Log;

import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.db.DBQueryTask;
import com.valtavia.conference.db.model.Paper;
import com.valtavia.conference.db.model.Token;
import com.valtavia.conference.interfaces.RemoteExecutorListener;
import com.valtavia.conference.remote.ServerRequestFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTokenUsesDBListener implements RemoteExecutorListener {
	private static final String JSON_PAPERID="paperid";
	private static final String JSON_RATING="rating";
	private static final String JSON_VOTES_ARRAY="votes";
	private static final String JSON_RATINGS_ARRAY="ratings";
	
	private String token;
	
	public GetTokenUsesDBListener(String token) {
		this.token=token;
	}
	
	@Override
	public void onSuccess(int reqID, int statusCode, String content) {
		if (statusCode==ServerRequestFactory.STATUS_SUCCESS) {
			DBAdapter db=DBAdapter.getInstance();
			try {
				int countVotes=0, countRatings=0;
				JSONObject theJSON=new JSONObject(content);
								
				// Runs only after the body has parsed as JSON, so a malformed reply leaves
				// existing data untouched; a valid reply with neither array clears everything.
				db.getDB().execSQL(Paper.getClearAllRatesAndVotesQuery());
				
				// votes
				JSONArray votesJSONArray=theJSON.optJSONArray(JSON_VOTES_ARRAY);
				if (votesJSONArray!=null) {
					int paperID;
					for (int i=0; i<votesJSONArray.length(); i++) {
						// Indices without a value default to "0" and are skipped; for example
						// ["12","0"] updates only paper 12, leaving countVotes at 1.
						paperID=Integer.parseInt(votesJSONArray.optString(i, "0"));
						if (paperID>0) {
							DBQueryTask updateTask=Paper.createUpdatePaperVotedForTask(true, paperID);
							DBQueryTask tokenInsertTask=Token.createInsertConsumedTokenTask(token, paperID);
							
							updateTask.execute(db);
							tokenInsertTask.execute(db);
							
							countVotes++;
						}
					}
				}
				
				// ratings
				JSONArray ratingsJSONArray=theJSON.optJSONArray(JSON_RATINGS_ARRAY);
				if (ratingsJSONArray!=null) {
					int paperID, rating;
					JSONObject aRatingJSON;
					for (int i=0; i<ratingsJSONArray.length(); i++) {
						// Entries that are not JSON objects are skipped.
						aRatingJSON=ratingsJSONArray.optJSONObject(i);
						if (aRatingJSON!=null) {
							paperID=Integer.parseInt(aRatingJSON.optString(JSON_PAPERID,"0"));
							rating=Integer.parseInt(aRatingJSON.optString(JSON_RATING, "0"));
							// Both values must be positive, so a key missing from the entry (which
							// defaults to 0) drops it.
							if (paperID>0 && rating>0) {
								DBQueryTask updateTask=Paper.createUpdatePaperRatedTask(true, paperID, rating);
								DBQueryTask tokenInsertTask=Token.createInsertConsumedTokenTask(token, paperID);
								
								updateTask.execute(db);
								tokenInsertTask.execute(db);
								
								countRatings++;
							}
						}						
					}
				}
				// The counts include only entries that were actually written.
				if (ConferenceApp.isDebug()) {
					Log.i(this.getClass().getSimpleName(),
							"GetTokenUses: updated papers voted x"+countVotes+" , papers rated x"+countRatings);
				}
			}
			catch (JSONException e) {
				if (ConferenceApp.isDebug()) {
					Log.e(this.getClass().getSimpleName(),
							"No valid JSON response in GetTokenUses: "+content);
				}
			}
		}
	}

	/**
	 * A failed request leaves the local data as it is.
	 */
	@Override
	public void onError(int reqID, int statusCode, String content) {
	}
}
