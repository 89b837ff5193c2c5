/*
 * Lists the papers rated under the current server token. fetchData runs a database query task;
 * when the query finishes, it resets the view's cursor and shows the rows through a two-row cursor
 * adapter with time-and-day dividers. The icon and title getters serve the tab contract.
 */
package com.valtavia.conference.views;

import android.database.Cursor;

import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.R;
import com.valtavia.conference.activities.TabsHolderActivity;
import com.valtavia.conference.adapters.CustomCursorAdapter;
import com.valtavia.conference.adapters.TwoRowCursorAdapter;
import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.db.DBQueryTask;
import com.valtavia.conference.db.model.joins.PaperToken;
import com.valtavia.conference.interfaces.IDBQueryListener;

public class MyRatesView extends CustomPaperListView {

	protected static final int bigIconResource = R.drawable.rated_icon_big;
	protected static final int tabIconResource = R.drawable.rated_tab;
	protected static final int tinyIconResource = R.drawable.rated_icon_tiny;
	protected static final int titleResource = R.string.my_rates_title;

	public MyRatesView(TabsHolderActivity activity, DBAdapter adapter) {
		super(activity, adapter);
	}

	public void fetchData() {
		// The query is bound to the token current at call time, so calling fetchData again after
		// the token changes lists that token's papers.
		DBQueryTask task = PaperToken.createGetRatedPapersWithTokenTask(ConferenceApp.getCurrentServerToken());
		// The listener is added before the task is executed.
		task.addListener(new IDBQueryListener<Cursor>() {

			public void onQueryFinished(Cursor result) {
				resetCursor(result);
				// A new adapter is built for each result, over the cursor that resetCursor has
				// just set.
				targetList.setAdapter(new TwoRowCursorAdapter(parent, currentData,
						CustomCursorAdapter.DIVIDER.TIME_AND_DAYS, "start_time", "title", "authors_names", true, null,
						"in_schedule", "in_readlist", null, null, "winner", "nominee", "host"));
			}
		});
		task.execute(adapter);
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
}
