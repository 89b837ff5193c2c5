/*
 * Lists the papers voted for with the current server token as a two-row list grouped by start
 * time. fetchData builds a DBQueryTask from that token and runs it on the shared DBAdapter. When
 * the query finishes, its listener passes the cursor to resetCursor and installs a
 * TwoRowCursorAdapter over currentData. The four getters supply this tab's icon and title
 * resources to the inherited view code.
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

public class MyVotesView extends CustomPaperListView {

    protected static final int tabIconResource = R.drawable.voted_tab;
    protected static final int bigIconResource = R.drawable.voted_icon_big;
    protected static final int tinyIconResource = R.drawable.voted_icon_tiny;
    protected static final int titleResource = R.string.my_votes_title;

    public MyVotesView(TabsHolderActivity parent, DBAdapter adapter) {
        super(parent, adapter);
    }

    @Override
    public void fetchData() {
        // The token is read on each call, so a changed token only takes effect at the next
        // fetchData.
        DBQueryTask task = PaperToken.createGetVotedPapersWithTokenTask(ConferenceApp.getCurrentServerToken());
        task.addListener(new IDBQueryListener<Cursor>() {

            @Override
            public void onQueryFinished(Cursor result) {
                // resetCursor must run before the adapter is built, because the adapter is given
                // currentData rather than result.
                resetCursor(result);
                // The column layout matches the nominee list, except that null is passed where
                // that list passes voted_for and rated.
                targetList.setAdapter(new TwoRowCursorAdapter(parent, currentData, CustomCursorAdapter.DIVIDER.TIME_AND_DAYS, "start_time", "title", "authors_names", true, null, "in_schedule", "in_readlist", null, null, "winner", "nominee", "host"));
            }
        });
        task.execute(adapter);
    }

    @Override
    public int getBigIconResource() {
        return bigIconResource;
    }

    @Override
    public int getTabIconResource() {
        return tabIconResource;
    }

    @Override
    public int getTinyIconResource() {
        return tinyIconResource;
    }

    @Override
    public int getTitleResource() {
        return titleResource;
    }

}
