/*
 * Shows the settings screen and checks any new server token with the server before keeping it. A
 * change listener, registered in onCreate and removed in onDestroy, reacts to edits of the token
 * key. It shows a progress dialog and starts a remote request for the new value. On a success
 * status it records the value as the accepted token; otherwise it writes the previous token back
 * into both the stored preferences and the edit field. The accepted token and an in-progress flag
 * are static, so all instances of this screen share them, and a preference click also starts a
 * program update check with its own progress dialog.
 */
package com.valtavia.conference.activities;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.R;
import com.valtavia.conference.db.DBUpgradeTask;
import com.valtavia.conference.interfaces.IBooleanTaskListener;
import com.valtavia.conference.interfaces.RemoteExecutorListener;
import com.valtavia.conference.remote.ServerRequestFactory;
import com.valtavia.conference.remote.listener.DialogHandlingListener;
import com.valtavia.conference.util.RemoteExecutor;
import com.valtavia.conference.util.Util;

public class ConferencePreferenceActivity extends SherlockPreferenceActivity {
    /**
     * The preferences store does not keep a strong reference to its listeners, so this field keeps
     * the listener alive and lets onDestroy unregister the same object.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener defaultPrefsChangeListener;
    /**
     * The last token known to be accepted; each new value is compared against it, and it is
     * written back when a check fails.
     */
    private static String serverTokenBeforeChange;
    /**
     * True while a token check is running; token edits made meanwhile start no second check.
     */
    private static boolean isCheckingNewToken;

    private static final String DIALOG_CHECK_FOR_UPDATES = "preferences_dialog_check_for_updates";

    static {
        isCheckingNewToken = false;
    }

    public ConferencePreferenceActivity() {
        defaultPrefsChangeListener = new DefaultPreferencesChangeListener();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setActionBarTitle(this, getSupportActionBar(), R.string.settings_title);
        // setBackground exists only from API level 16, so older devices keep the default
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ((View) getListView().getParent()).setBackground(getResources().getDrawable(R.drawable.app_background));
        }
        // Must come before findPreference below, which returns null for keys not yet loaded from
        // the XML.
        addPreferencesFromResource(R.xml.preferences);
        SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        defPrefs.registerOnSharedPreferenceChangeListener(defaultPrefsChangeListener);
        // Taken on each creation, so the next edit is compared against the token that was current
        // when the screen opened.
        serverTokenBeforeChange = ConferenceApp.getCurrentServerToken();

        findPreference(getString(R.string.settings_key_check_program_update))//
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        checkForProgramUpdates();
                        return true;
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(defaultPrefsChangeListener);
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
            finish();
            rc = true;
        }
        return rc;
    }

    /**
     * Restores the last accepted token in storage and in the visible edit field. The commit fires
     * the change listener again, but the stored value then equals serverTokenBeforeChange, so no
     * new check starts.
     */
    private void resetTokenChange(SharedPreferences sharedPreferences, String key) {
        SharedPreferences.Editor editPrefs = sharedPreferences.edit();
        editPrefs.putString(key, serverTokenBeforeChange);
        editPrefs.commit();
        EditTextPreference myPrefText = (EditTextPreference) findPreference(key);
        myPrefText.setText(serverTokenBeforeChange);
    }

    private void checkForProgramUpdates() {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(getString(R.string.progressdialog_check_program_updates_title));
        dialog.setMessage(getString(R.string.progressdialog_check_program_updates_msg));
        dialog.setCancelable(true);
        dialog.show();

        // The dialog is dismissed before the toast, and a false result shows the no-update-needed
        // message rather than an error.
        DBUpgradeTask upgradeTask = new DBUpgradeTask(null, null)//
                .addListener(new IBooleanTaskListener() {
                    @Override
                    public void onTaskFinished(boolean wasSuccess) {
                        dialog.dismiss();
                        int resMsg = wasSuccess ? R.string.db_update_successful : R.string.db_update_unneeded;
                        Toast.makeText(ConferencePreferenceActivity.this, resMsg, Toast.LENGTH_SHORT).show();
                    }
                });
        upgradeTask.execute();
    }

    class DefaultPreferencesChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
            // Only the server token preference is validated. Every other key is ignored.
            if (key.equals(ConferenceApp.PREFS_KEY_SERVER_TOKEN)) {
                final String value = sharedPreferences.getString(key, "");
                // There are three guards: the key must still be stored, the value must differ from
                // the accepted token, and no check may be running. For example, re-entering the
                // current token, or saving while a check is pending, does nothing.
                if (sharedPreferences.contains(key)//
                        && !serverTokenBeforeChange.equals(value)
                        && !isCheckingNewToken) {
                    isCheckingNewToken = true;
                    final ProgressDialog dialog = new ProgressDialog(ConferencePreferenceActivity.this);
                    dialog.setTitle(getString(R.string.progressdialog_check_token_title));
                    dialog.setMessage(getString(R.string.progressdialog_check_token_msg));
                    dialog.setCancelable(true);
                    try {
                        dialog.show();
                    } catch (WindowManager.BadTokenException ignored) {
                        // the activity's window may no longer be valid
                    }

                    // The typed value is sent as the token, and the dialog goes to
                    // DialogHandlingListener alongside the result listener.
                    final RemoteExecutor getTokenUsesExecutor = ServerRequestFactory.createGetTokenUsesExecutor(
                            true, 0, value,
                            new DialogHandlingListener(dialog),
                            new RemoteExecutorListener() {
                                @Override
                                public void onSuccess(int taskId, int statusCode, String responseText) {
                                    // Only STATUS_SUCCESS accepts the new token. Any other status
                                    // restores the previous one.
                                    if (statusCode == ServerRequestFactory.STATUS_SUCCESS) {
                                        serverTokenBeforeChange = value;
                                    } else {
                                        resetTokenChange(sharedPreferences, key);
                                    }
                                    // Cleared only after the outcome is applied, so the change
                                    // event fired by resetTokenChange also meets a check still
                                    // marked as running.
                                    isCheckingNewToken = false;
                                }

                                @Override
                                public void onError(int taskId, int statusCode, String errorMsg) {
                                    // Any error, whatever its status code, restores the previous
                                    // token.
                                    resetTokenChange(sharedPreferences, key);
                                    isCheckingNewToken = false;
                                }
                            });
                    getTokenUsesExecutor.start(true, false);
                }
            }
        }
    }
}
