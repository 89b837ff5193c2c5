/*
 * Shows the fixed credits layout and offers the same options menu as the about screen: home closes
 * it and contact opens an email chooser addressed to the developers.
 */
package com.valtavia.conference.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valtavia.conference.R;
import com.valtavia.conference.util.Util;

public class CreditsActivity extends SherlockFragmentActivity {

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setActionBarTitle(this, getSupportActionBar(), R.string.credits);
        setContentView(R.layout.credits);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.credits_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so home and contact count as handled; any other item returns false without
        // asking the superclass.
        boolean rc = true;
        if (item.getItemId() == R.id.menu_home) {
            finish();
        } else if (item.getItemId() == R.id.contact) {
            openSendToIntent();
        } else {
            rc = false;
        }
        return rc;
    }

    private void openSendToIntent() {
        // ACTION_SENDTO with a mailto URI limits the choice to apps that handle email addresses,
        // and createChooser shows the picker even when a default app exists.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        final String to = "developers@mail.example";
        sendIntent.setData(Uri.parse("mailto:" + to));
        startActivity(Intent.createChooser(sendIntent, "Contact Developers"));
    }
}
