/*
 * Joins papers to token rows on paper id and builds two selects that, for one token, list the
 * papers stored against it that are rated above zero or voted for. Both selects order the papers
 * by start time, then by end time.
 */
package com.valtavia.conference.db.model.joins;

import com.valtavia.conference.db.DBQueryTask;
import com.valtavia.conference.db.model.AbstractModel;
import com.valtavia.conference.db.model.Paper;
import com.valtavia.conference.db.model.Token;

public class PaperToken extends AbstractModel {
	/**
	 * This is a LEFT JOIN, yet both queries filter on token = ?, which drops papers without a
	 * matching token row. The results therefore behave like an inner join.
	 */
	public static final String TABLE = Paper.TABLE + " LEFT JOIN " + Token.TABLE + " ON " + Paper.TABLE + "." + Paper._ID
			+ " = " + Token.TABLE + "." + Token.PAPER_ID;

	public static DBQueryTask createGetRatedPapersWithTokenTask(String token) {
		// RATED > 0 leaves out the 0 that Paper writes when a rating is cleared, and the IS NOT
		// NULL test also rules out null ratings. Bound arguments are strings, so the 0 is passed
		// as '0'.
		return new DBQueryTask(true, TABLE, new String[] { Paper.TABLE + ".* ", Token.TABLE + "." + Token.TOKEN }, Paper.TABLE
				+ "." + Paper.RATED + " IS  NOT  NULL " + " AND " + Paper.TABLE + "." + Paper.RATED + " >  ? " + " AND "
				+ Token.TABLE + "." + Token.TOKEN + " =  ? ",
				new String[] { Integer.toString(0), token }, null, null, Paper.TABLE
						+ "." + Paper.START_TIME + " ASC " + ", " + Paper.TABLE + "." + Paper.END_TIME + " ASC ", null);
	}

	/**
	 * <p>
	 * Only returns the papers that have:
	 * <ul>
	 * <li>voted</li>
	 * <li>and have tokens</li>
	 * </ul>
	 * 
	 * </p>
	 * 
	 * @param token
	 * @return
	 */
	public static DBQueryTask createGetVotedPapersWithTokenTask(String token) {
		// voted_for is compared with '1', the value that Paper writes when hasVoted is true.
		return new DBQueryTask(true, TABLE, new String[] { Paper.TABLE + ".* ", Token.TABLE + "." + Token.TOKEN }, Paper.TABLE
				+ "." + Paper.VOTED_FOR + " =  ? " + " AND " + Token.TABLE + "." + Token.TOKEN + " =  ? ",
				new String[] { Integer.toString(1), token }, null, null, Paper.TABLE + "."
						+ Paper.START_TIME + " ASC " + ", " + Paper.TABLE + "." + Paper.END_TIME + " ASC ", null);
	}

}
