/*
 * Shows two tabs of highlighted papers, winners and nominees, both built with the shared database
 * adapter, and opens the paper detail screen for a given paper id on request. The back key and the
 * home menu item both close the screen.
 */
package com.valtavia.conference.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valtavia.conference.R;
import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.interfaces.TabView;
import com.valtavia.conference.util.Util;
import com.valtavia.conference.views.NomineeHighlightView;
import com.valtavia.conference.views.WinnerHighlightView;

public class HighlightsActivity extends TabsHolderActivity {
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setActionBarTitle(this, getSupportActionBar(), R.string.highlights_title);
        final DBAdapter adapter = DBAdapter.getInstance();
        TabView[] tabViews = new TabView[] {//
                new WinnerHighlightView(this, adapter),//
                new NomineeHighlightView(this, adapter)//
        };

        setViews(tabViews);
        for (int i = 0; i < tViews.length; i++) {
            // Context menus are registered on each tab's inner list view, found by R.id.list, not
            // on the tab view itself.
            registerForContextMenu(((View) tViews[i]).findViewById(R.id.list));
        }
    }

    /**
     * Passes the id under PaperDetailActivity.ID, the extra key that activity defines.
     */
    public void startDetailActivity(String paperId) {
        Intent intent = new Intent(this, PaperDetailActivity.class);
        intent.putExtra(PaperDetailActivity.ID, paperId);
        startActivity(intent);
    }

    public void exit(View v) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity directly. The method returns false for every key, so no key
        // is marked as consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.default_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = false;
        if (item.getItemId() == R.id.menu_home) {
            this.finish();
            rc = true;
        } else {
            // Any other item goes to the superclass, whose result is returned.
            rc = super.onOptionsItemSelected(item);
        }
        return rc;
    }
}
