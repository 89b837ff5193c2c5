/*
 * Records a confirmed vote locally. On STATUS_SUCCESS, it sets the paper's voted flag and inserts
 * a consumed-token row for the token and paper; any other status, including STATUS_VOTE_EXISTS,
 * and onError leave the database unchanged.
 */
package com.valtavia.conference.remote.listener;

import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.db.DBQueryTask;
import com.valtavia.conference.db.model.Paper;
import com.valtavia.conference.db.model.Token;
import com.valtavia.conference.interfaces.RemoteExecutorListener;
import com.valtavia.conference.remote.ServerRequestFactory;

public class VoteForPaperDBListener implements RemoteExecutorListener {
	private int paperID;
	private String token;
	public VoteForPaperDBListener(int paperID, String token) {
		this.paperID=paperID;
		this.token=token;
	}
	
	@Override
	public void onSuccess(int reqID, int statusCode, String content) {
		if (statusCode==ServerRequestFactory.STATUS_SUCCESS) {
			DBQueryTask updateTask=Paper.createUpdatePaperVotedForTask(true, paperID);
			updateTask.execute(DBAdapter.getInstance());
			// This is the row that UnVoteForPaperDBListener later deletes.
			DBQueryTask insertTokenTask=Token.createInsertConsumedTokenTask(token, paperID);
			insertTokenTask.execute(DBAdapter.getInstance());
		}
	}

	@Override
	public void onError(int reqID, int statusCode, String content) {
	}
}
