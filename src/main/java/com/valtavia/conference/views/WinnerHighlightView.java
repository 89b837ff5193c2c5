/*
 * Shows the award-winning papers as a tab of a TabsHolderActivity. fetchData runs the winners
 * query task against the DBAdapter, and its listener hands the result cursor to resetCursor and
 * then gives targetList a two-row adapter over currentData. The four getters give the tab its
 * icons and title from the static resource ids.
 */
package com.valtavia.conference.views;

import android.database.Cursor;

import com.valtavia.conference.R;
import com.valtavia.conference.activities.TabsHolderActivity;
import com.valtavia.conference.adapters.CustomCursorAdapter;
import com.valtavia.conference.adapters.TwoRowCursorAdapter;
import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.db.DBQueryTask;
import com.valtavia.conference.db.model.Paper;
import com.valtavia.conference.interfaces.IDBQueryListener;

/**
 * Tab listing the papers that won an award, in order of start time.
 */
public class WinnerHighlightView extends CustomPaperListView {

    /**
     * Resource ids for the tab's icons and title, returned unchanged by the four getters at the
     * end of the class.
     */
    protected static final int tabIconResource = R.drawable.winners_tab;
    protected static final int bigIconResource = R.drawable.winners_icon_big;
    protected static final int tinyIconResource = R.drawable.winners_icon_tiny;
    protected static final int titleResource = R.string.highlights_winners_title;

    public WinnerHighlightView(TabsHolderActivity parent, DBAdapter adapter) {
        super(parent, adapter);
    }

    @Override
    public void fetchData() {
        DBQueryTask task = Paper.createGetWinnersTask();
        task.addListener(new IDBQueryListener<Cursor>() {

            @Override
            public void onQueryFinished(Cursor result) {
                // Called before the adapter is built, because that adapter reads currentData
                // rather than result.
                resetCursor(result);
                // Rows are divided by time and day on "start_time". Every column named here is
                // expected in the winner query's result.
                targetList.setAdapter(new TwoRowCursorAdapter(parent, currentData, CustomCursorAdapter.DIVIDER.TIME_AND_DAYS, "start_time", "title", "authors_names", true, null, "in_schedule", "in_readlist", "voted_for", "rated", "winner", "nominee", "host"));
            }
        });
        // The listener is added before execute, so it is already attached when the query finishes.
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
