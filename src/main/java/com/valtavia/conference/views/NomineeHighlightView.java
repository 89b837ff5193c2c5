/*
 * Lists the nominated papers as a two-row list grouped by start time. fetchData runs the nominee
 * query on the shared DBAdapter. Its listener stores the returned cursor through resetCursor and
 * installs a TwoRowCursorAdapter over currentData. The getters supply this tab's icon and title
 * resources.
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

public class NomineeHighlightView extends CustomPaperListView {

    protected static final int tabIconResource = R.drawable.nominees_tab;
    protected static final int bigIconResource = R.drawable.nominees_icon_big;
    protected static final int tinyIconResource = R.drawable.nominees_icon_tiny;
    protected static final int titleResource = R.string.highlights_nominees_title;

    public NomineeHighlightView(TabsHolderActivity parent, DBAdapter adapter) {
        super(parent, adapter);
    }

    @Override
    public void fetchData() {
        // Unlike the voted list, this query takes no server token, so its result does not depend
        // on the current token.
        DBQueryTask task = Paper.createGetNomineesTask();
        task.addListener(new IDBQueryListener<Cursor>() {

            @Override
            public void onQueryFinished(Cursor result) {
                // This must come before the adapter line, which is built on currentData rather
                // than on result.
                resetCursor(result);
                // The full set of flag columns is passed, including voted_for and rated, which the
                // voted-papers list passes as null.
                targetList.setAdapter(new TwoRowCursorAdapter(parent, currentData, CustomCursorAdapter.DIVIDER.TIME_AND_DAYS, "start_time", "title", "authors_names", true, null, "in_schedule", "in_readlist", "voted_for", "rated", "winner", "nominee", "host"));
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
