/*
 * Records a confirmed rating locally. On STATUS_SUCCESS, it stores the rating on the paper and
 * marks the token as consumed for that paper; any other status, and onError, change nothing.
 */
package com.valtavia.conference.remote.listener;

import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.db.DBQueryTask;
import com.valtavia.conference.db.model.Paper;
import com.valtavia.conference.db.model.Token;
import com.valtavia.conference.interfaces.RemoteExecutorListener;
import com.valtavia.conference.remote.ServerRequestFactory;

public class RatePaperDBListener implements RemoteExecutorListener {
	/**
	 * Captured when the request is built, so they match the values sent to the server.
	 */
	private int paperID, rating;
	private String token;
	
	public RatePaperDBListener(int paperID, int rating, String token) {
		this.paperID=paperID;
		this.rating=rating;
		this.token=token;
	}
	
	@Override
	public void onSuccess(int reqID, int statusCode, String content) {
		if (statusCode==ServerRequestFactory.STATUS_SUCCESS) {
			DBQueryTask updateTask=Paper.createUpdatePaperRatedTask(true, paperID, rating);
			updateTask.execute(DBAdapter.getInstance());
			DBQueryTask insertTokenTask=Token.createInsertConsumedTokenTask(token, paperID);
			insertTokenTask.execute(DBAdapter.getInstance());
		}

	}

	@Override
	public void onError(int reqID, int statusCode, String content) {
	}
}
