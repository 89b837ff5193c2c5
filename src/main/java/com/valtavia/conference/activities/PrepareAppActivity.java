/*
 * Prepares the app's database before first use or after an upgrade, showing one progress bar for
 * download and one for database setup. onCreate picks one of three paths: an upgrade run through
 * DBUpgradeTask, a bundled asset database that goes straight to first-run setup, or a download
 * that retries every ten seconds while it fails and then runs setup. First-run setup computes day
 * start times from the events table, writes default preferences and the database version,
 * initializes the application and opens the home screen. Static flags shared across instances let
 * the back-key dialog or onDestroy stop pending work.
 */
package com.valtavia.conference.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.R;
import com.valtavia.conference.db.DBAdapter;
import com.valtavia.conference.db.DBUpgradeTask;
import com.valtavia.conference.db.model.Event;
import com.valtavia.conference.interfaces.IBooleanTaskListener;
import com.valtavia.conference.util.DownloadTask;
import com.valtavia.conference.util.Util;
import com.valtavia.conference.util.date.DateUtils;

public class PrepareAppActivity extends SherlockFragmentActivity {

    /**
     * Boolean intent extra; when true, the screen runs the database upgrade instead of first-run
     * preparation.
     */
    public static final String EXTRA_DB_UPGRADE = "extra_db_upgrade";
    public static final String ALERT_DIALOG_FINISH = "prepare_activity_alert_dialog_finish";

    /**
     * Set once first-run setup begins; after that the back key no longer offers to cancel.
     */
    private boolean isAlreadyInitDB = false;
    private TextView textDownload;
    private ProgressBar progressBarDownload;
    private TextView textDB;
    private ProgressBar progressBarDB;
    private DBUpgradeTask upgradeDatabaseTask;
    // The pending delayed retry of a failed download, removed when this screen is destroyed.
    private Runnable retryDownload;

    /**
     * Static, so a later instance can cancel a download started by an earlier one before starting
     * its own.
     */
    private static DownloadTask downloadDatabaseTask;

    // Prevent executing DB initialization tasks when canceled.
    private static boolean isPreparationCanceled = true;
    // Prevent re-starting of download when already pending
    private static boolean isDataBaseDownloadPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Missing extras are treated as a normal first-run preparation.
        boolean isDBUpgrade = extras == null ? false : extras.getBoolean(EXTRA_DB_UPGRADE, false);
        Util.setActionBarTitle(this, getSupportActionBar(),
                isDBUpgrade ? R.string.upgrading_app : R.string.prepare_app);
        setContentView(R.layout.prepare_app);

        textDownload = (TextView) findViewById(R.id.prepare_download_text);
        progressBarDownload = (ProgressBar) findViewById(R.id.prepare_download_progress);
        textDB = (TextView) findViewById(R.id.prepare_db_text);
        progressBarDB = (ProgressBar) findViewById(R.id.prepare_db_progress);

        // The static flag starts true and is set true again by onDestroy and by the cancel dialog,
        // so each new screen clears it before any task result is acted on.
        isPreparationCanceled = false;

        if (isDBUpgrade) {
            textDB.setText(R.string.progressdialog_upgradedb_title);
            startDBUpgrade();
        } else if (getString(R.string.config_db_type).equals(DBAdapter.DB_TYPE_ASSET)) {
            // Hide the unused download views and run the first-run setup.
            textDownload.setVisibility(View.GONE);
            progressBarDownload.setVisibility(View.GONE);
            // With a bundled asset database there is nothing to fetch, so setup starts at once.
            startFirstRunInitializations();
        } else {
            // Start database download
            startDatabaseDownload();
        }
    }

    private void startDatabaseDownload() {
        // Cancels any earlier download, for example one left by a previous instance, so only the
        // new task is held in the static field.
        if (downloadDatabaseTask != null)
            downloadDatabaseTask.cancel(true);

        downloadDatabaseTask = new DownloadTask(progressBarDownload, new IBooleanTaskListener() {
            @Override
            public void onTaskFinished(boolean isDownloadDone) {
                // Execute next task only if neither the download nor the preparation was canceled
                if (! downloadDatabaseTask.isCancelled() && ! isPreparationCanceled && PrepareAppActivity.this != null) {
                    if (isDownloadDone) {
                        startFirstRunInitializations();
                    } else {
                        // The pending flag allows only one scheduled retry at a time. It is
                        // cleared when the retry runs or when the screen is destroyed.
                        if (! isDataBaseDownloadPending) {
                            isDataBaseDownloadPending = true;
                            // Toast msg and retry
                            Toast.makeText(PrepareAppActivity.this, R.string.no_internet, Toast.LENGTH_SHORT).show();
                            // Reset progressbar
                            progressBarDownload.setProgress(0);
                            // The Runnable is kept in retryDownload so onDestroy can remove it; it
                            // runs on the progress bar's handler after 10000 ms, that is ten
                            // seconds.
                            progressBarDownload.postDelayed(retryDownload = new Runnable() {
                                @Override
                                public void run() {
                                    isDataBaseDownloadPending = false;
                                    startDatabaseDownload();
                                }
                            }, 10000);
                        }
                    }
                }
            }
        });
        // Downloads from the configured location joined with the file name, and passes the bare
        // file name as the second argument.
        downloadDatabaseTask.execute(getString(R.string.config_db_location) + getString(R.string.config_db_filename),
                getString(R.string.config_db_filename));
    }

    // Show alert dialog
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the back key, and only before setup has begun, opens the confirmation; other keys
        // and later back presses show no dialog.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && !isAlreadyInitDB) { // If initializing is not done.

            DialogFragment dialog = new DialogFragment() {
                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {
                    return new AlertDialog.Builder(PrepareAppActivity.this)
                       .setTitle(R.string.prepare_app_alert_dialog_title)
                       .setMessage(R.string.prepare_app_alert_dialog_msg)
                       .setNegativeButton(android.R.string.no, null)
                       .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Prevent execution of next tasks by setting the boolean
                                    isPreparationCanceled = true;
                                    // Checked again because setup may have started while the
                                    // dialog was open; in that case the screen stays open.
                                    if (! isAlreadyInitDB) { // Again, sanity check
                                        // Cancel downloadDatabaseTask, if running.
                                        if (downloadDatabaseTask != null)
                                            downloadDatabaseTask.cancel(true);
                                        // Exit from the Activity
                                        finish();
                                    }
                                }
                        })
                        .create();
                }
            };
            // The tag names the dialog within the fragment manager.
            dialog.show(getSupportFragmentManager(), ALERT_DIALOG_FINISH);
        } // keycode
        
        return false;

    } // end onKeyDown

    public void startFirstRunInitializations() {
        // Set before the background work starts, so a back press during setup no longer asks to
        // cancel.
        isAlreadyInitDB = true;
        // Progress values are fractions of the bar's maximum. With a maximum of 100 the steps are
        // 1, then 50, then 50 again, then 100 when finished.
        final int max = progressBarDB.getMax();

        (new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Give small progress.
                publishProgress(max / 100);

                DBAdapter adapter = DBAdapter.getInstance();
                SharedPreferences.Editor editPrefs = getSharedPreferences(
                            ConferenceApp.PREFS_MAIN, Context.MODE_PRIVATE).edit();

                publishProgress(max / 2);
                
                // Time info is for querying conference sessions
                Cursor cursor = adapter.getDB().rawQuery(
                        Event.buildMinStartTimeMaxEndTimeQuery(), null);

                // numDays is the row count plus two and serves only as the divisor of the progress
                // step below; with count still 0, that step adds nothing to max / 2.
                int numDays = cursor.getCount() + 2;
                int count = 0; // Multiple query counter

                if (cursor.moveToFirst()) {
                    // Minimum start and maximum end over all events; DateUtils turns this range
                    // into the start-of-day time of each conference day.
                    long minStartTimeOfAllEvents = cursor.getLong(cursor.getColumnIndex("start_time"));
                    long maxEndTimeOfAllEvents = cursor.getLong(cursor.getColumnIndex("end_time"));
                    // Get starting time for all the conference sessions days.
                    Long[] startTimesArray = DateUtils.getStartOfDaysMillis(minStartTimeOfAllEvents,
                            maxEndTimeOfAllEvents);
                    // The day start times are stored as one string, joined with the app's
                    // separator, under the day-start-times key.
                    String startingTimes = TextUtils.join(ConferenceApp.TEXT_SEPARATOR, startTimesArray);
                    editPrefs.putString(ConferenceApp.PREFS_KEY_DAY_START_TIMES,
                            startingTimes);

                    // Report progress.
                    publishProgress(max / 2 + ((max / 2 * count++ ) / numDays));
                }

                // Closed whether or not a row was found; without a row, no day start times are
                // written.
                cursor.close();

                // Set default preference values
                editPrefs.putBoolean(ConferenceApp.PREFS_KEY_ALARM_DEFAULT, true);
                // Default alarm offset of -10. Alongside it, alarms and alarm sound default to on
                // and the first-run flag is set.
                editPrefs.putInt(ConferenceApp.PREFS_KEY_ALARM_DELTA, -10);
                editPrefs.putBoolean(ConferenceApp.PREFS_KEY_SESSION_ALARM_SOUND, true);
                editPrefs.putBoolean(ConferenceApp.PREFS_KEY_FIRSTRUN, true);
                // Set database version
                editPrefs.putInt(ConferenceApp.PREFS_KEY_DB_VERSION,
                        getResources().getInteger(R.integer.config_db_version));
                // commit writes synchronously on this background thread, so the values are stored
                // before onPostExecute initializes the application.
                editPrefs.commit();

                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Runs on the UI thread, so the bar is updated here rather than in doInBackground.
                progressBarDB.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Void nothing) {
                // Initialize the application
                ((ConferenceApp) getApplication()).initialize();

                // Fills the bar once the application has been initialized.
                progressBarDB.setProgress(max);

                // Start home page
                startActivity(new Intent(PrepareAppActivity.this, HomeActivity.class));
                // Finishing here means back from the home screen does not return to this screen.
                finish();
            }
        }).execute((Void[])null);
    }

    public void startDBUpgrade() {
        // DBUpgradeTask gets both progress bars; the boolean passed to the listener tells whether
        // download and upgrade succeeded.
        upgradeDatabaseTask = new DBUpgradeTask(progressBarDownload, progressBarDB, new IBooleanTaskListener() {
            @Override
            public void onTaskFinished(boolean isDBDownloadAndUpgrade) {
                if (isDBDownloadAndUpgrade) {
                    SharedPreferences.Editor editPrefs = ConferenceApp.getContext()
                                .getSharedPreferences(ConferenceApp.PREFS_MAIN,
                                        Context.MODE_PRIVATE).edit();
                    // On success the upgrade preference is set to false; on failure it is left as
                    // it was. Either way the home screen opens next.
                    editPrefs.putBoolean(ConferenceApp.PREFS_KEY_DB_UPGRADE, false);
                    editPrefs.commit();
                } else {
                    // Internet is not present
                    Toast.makeText(PrepareAppActivity.this, R.string.no_internet_db_upgrade,
                            Toast.LENGTH_SHORT).show();
                }
                // Start home page
                startActivity(new Intent(PrepareAppActivity.this, HomeActivity.class));
                finish();
            }
        });
        upgradeDatabaseTask.execute((Void[])null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ensure none of the tasks are executing.
        isPreparationCanceled = true;
        // Cancel downloadDatabaseTask, if running.
        if (downloadDatabaseTask != null)
            downloadDatabaseTask.cancel(true);
        // A retry still pending would start a download for this destroyed screen.
        progressBarDownload.removeCallbacks(retryDownload);
        // Reset so a later instance can schedule a retry again, since static flags outlive this
        // screen.
        isDataBaseDownloadPending = false;
    }
}
