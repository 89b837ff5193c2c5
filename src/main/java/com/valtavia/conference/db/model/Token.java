package com.valtavia.conference.db.model;

import com.valtavia.conference.db.DBQueryTask;

/**
 * @see AbstractModel
 */
public class Token extends AbstractModel {
	public static final String TABLE = "token";

	/*
	 * columns
	 */
	public static final String TOKEN = "token";
	public static final String PAPER_ID = "paper_id";
	public static final String PAPER_TYPE = "paper_type";

	/*
	 * token Queries
	 */

	/**
	 * Deletes the consumed token
	 * 
	 * @param token
	 * @param paperId
	 * @return DBQueryTask exec the deleting query
	 */
	public static DBQueryTask createDeleteConsumedTokenTask(String token, int paperId) {
		// Both the token and the paper id must match, so only that one pairing is removed.
		return new DBQueryTask(TABLE, TOKEN + " =  ? "  + " AND " + PAPER_ID + " =  ? ", new String[] {
				token, Integer.toString(paperId) });
	}

	/**
	 * Inserts the consumed token, with the type of the given paper
	 * 
	 * @param token
	 * @param paperId
	 * @return DBQueryTask exec the inserting query
	 */
	public static DBQueryTask createInsertConsumedTokenTask(String token, int paperId) {

		final String getPaperTypeQuery = " SELECT paper." + Paper.TYPE + " FROM paper" + " WHERE paper." + Paper._ID + " =  ? ";
		// OR IGNORE skips a row that breaks a constraint, without raising an error. paper_type is
		// filled from the paper's type, and becomes NULL if no paper has that id.
		final String insertConsumedTokenQuery = " INSERT  OR  IGNORE " + " INTO token(" + TOKEN + ", " + PAPER_ID + ", " + PAPER_TYPE + ") VALUES" + " ( ? ,  ? , (" + getPaperTypeQuery + "))";
		// The values follow the placeholders in order: the token, the paper_id, then the paper id
		// again for the subquery.
		return new DBQueryTask(insertConsumedTokenQuery, new Object[] { token, paperId, paperId });
	}

	/**
	 * Returns the token rows for the given token.
	 * 
	 * @param token
	 * @return DBQueryTask exec the getting query
	 */
	public static DBQueryTask createGetConsumedTokensByTokenTask(String token) {
		return new DBQueryTask(true, TABLE, null, TOKEN + " =  ? ", new String[] { token }, null, null, null, null);
	}

}
