/*
 * Builds a three-tab browse screen of sessions, people and papers, and registers each tab view for
 * context menus. The database adapter singleton is fetched once in onCreate and handed out through
 * getDBAdapter.
 */
package com.valtavia.conference.activities;

import android.os.Bundle;
import android.view.View;

import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.interfaces.TabView;
import com.valtavia.conference.views.PaperView;
import com.valtavia.conference.views.PersonView;
import com.valtavia.conference.views.SessionView;

public class BrowseActivity extends TabsHolderActivity {

    /**
     * These ids match the positions of the views in the array built in onCreate: session 0, person
     * 1, paper 2.
     */
    public static final int SESSION_VIEW_ID = 0;
    public static final int PAPER_VIEW_ID = 2;
    public static final int PERSON_VIEW_ID = 1;

    private DBAdapter adapter;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the tab views are constructed, so the adapter field is already set when they
        // receive this activity.
        validateAdapter();
        TabView[] tabViews = new TabView[] {//
                new SessionView(this),//
                new PersonView(this),//
                new PaperView(this)//
        };

        setViews(tabViews);

        for (int i = 0; i < tViews.length; i++) {
            registerForContextMenu((View) tViews[i]);
        }
    }

    private void validateAdapter() {
        if (adapter == null) {
            adapter = DBAdapter.getInstance();
        }
    }

    /**
     * Gets DBAdapter used instantiating children views.
     *
     * @return instance of <code>DBAdapter</code>
     */
    public DBAdapter getDBAdapter() {
        return adapter;
    }
}
