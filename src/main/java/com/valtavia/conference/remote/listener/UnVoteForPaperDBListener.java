/*
 * Undoes a vote locally once the server confirms it. On STATUS_SUCCESS, it clears the paper's
 * voted flag and deletes the consumed-token row for this token and paper; other statuses and
 * onError do nothing.
 */
package com.valtavia.conference.remote.listener;

import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.db.DBQueryTask;
import com.valtavia.conference.db.model.Paper;
import com.valtavia.conference.db.model.Token;
import com.valtavia.conference.interfaces.RemoteExecutorListener;
import com.valtavia.conference.remote.ServerRequestFactory;

public class UnVoteForPaperDBListener implements RemoteExecutorListener {
	private int paperID;
	private String token;
	
	public UnVoteForPaperDBListener(int paperID, String token) {
		this.paperID=paperID;
		this.token=token;
	}
	
	@Override
	public void onSuccess(int reqID, int statusCode, String content) {
		if (statusCode==ServerRequestFactory.STATUS_SUCCESS) {
			DBQueryTask updateTask=Paper.createUpdatePaperVotedForTask(false, paperID);
			updateTask.execute(DBAdapter.getInstance());
			// Removes the same token and paper pair that VoteForPaperDBListener inserts.
			DBQueryTask removeTokenTask=Token.createDeleteConsumedTokenTask(token, paperID);
			removeTokenTask.execute(DBAdapter.getInstance());	
		}
	}

	@Override
	public void onError(int reqID, int statusCode, String content) {
	}
}
