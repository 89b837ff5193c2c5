/*
 * Checks a remote version number, downloads each missing step script to external storage, then has
 * DBAdapter migrate the database. doInBackground reads the number from config_db_location plus
 * config_db_version_filename and compares it with DBAdapter.DATABASE_VERSION. For a higher number
 * it saves db_vX_vY.sql files to ConferenceApp's external storage path. DownloadDBHelper.onUpgrade
 * reads and deletes those files when migrateDatabase reopens the database. The result is true only
 * when that migration was started; an equal or lower remote version, or any download or parse
 * error, yields false. Listeners get the result on the UI thread.
 */
package com.valtavia.conference.db;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.R;
import com.valtavia.conference.interfaces.IBooleanTaskListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Task to download the database upgrade scripts from the location specified in strings.xml and
 * migrate the database.<br>
 * <br>
 * <b>How to use:</b>
 * 
 * <pre>
 * DBUpgradeTask dbUpTask;
 * dbUpTask = new DBUpgradeTask(downloadProgressBar, null).addListener(this);
 * dbUpTask.execute();
 * </pre>
 * 
 * <b>Don't forget to implement {@link IBooleanTaskListener} in your activity!</b>
 */
public class DBUpgradeTask extends AsyncTask<Void, Integer, Boolean> {

    /**
     * Filled from the constructor's varargs and addListener; all entries are called in
     * onPostExecute.
     */
    private List<IBooleanTaskListener> listeners = new ArrayList<IBooleanTaskListener>();
    private ProgressBar downloadBar;
    private int downloadBarMax;
    private ProgressBar migrateBar;
    private int migrateBarMax;
    /**
     * Switches onProgressUpdate from the download bar to the migration bar once migration starts.
     */
    private boolean isMigrating = false;

    public DBUpgradeTask(ProgressBar downloadBar, ProgressBar migrateBar,
            IBooleanTaskListener... listeners) {
        // Either bar may be null; onProgressUpdate checks before use.
        if (downloadBar != null) {
            this.downloadBar = downloadBar;
            this.downloadBarMax = downloadBar.getMax();
        }
        if (migrateBar != null) {
            this.migrateBar = migrateBar;
            this.migrateBarMax = migrateBar.getMax();
        }
        // Without listener arguments, the varargs array is empty and nothing is added.
        this.listeners.addAll(Arrays.asList(listeners));
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Plain concatenation, so config_db_location has to end with a path separator.
        String versionUrlString = ConferenceApp.getContext().getString(R.string.config_db_location)
                + ConferenceApp.getContext().getString(R.string.config_db_version_filename);
        try {
            int oldVersion = DBAdapter.DATABASE_VERSION;
            URL versionUrl = new URL(versionUrlString);
            // The whole response must be digits; parseInt does not trim, so a body like "7\n"
            // throws NumberFormatException and the task returns false.
            int newVersion = Integer.parseInt(IOUtils.toString(versionUrl, "UTF-8"));
            if (ConferenceApp.isDebug()) {
                Log.d(getClass().getSimpleName(), "Current DB version according to server: "
                        + newVersion);
            }

            // do nothing if version numbers are equal
            if (oldVersion < newVersion) {
                String extStorageDir = ConferenceApp.getExternalStoragePath();

                // For old 3 and new 5 this fetches db_v3_v4.sql and db_v4_v5.sql, the same names
                // DownloadDBHelper.onUpgrade looks for in the same folder.
                for (int i = oldVersion; i < newVersion; i++) {
                    String filename = String.format("db_v%d_v%d.sql", i, i + 1);
                    String remoteFile = ConferenceApp.getContext().getString(
                            R.string.config_db_location)
                            + filename;
                    // Newer platforms read the script into a string and write it in one call;
                    // older ones use the stream copy below.
                    if (ConferenceApp.IS_GINGERBREAD_OR_ABOVE) {
                        FileUtils.writeStringToFile(new File(extStorageDir + File.separator
                                + filename), IOUtils.toString(new URL(remoteFile), "UTF-8"));
                    } else {
                        downloadUpgradeScriptsLegacy(remoteFile, extStorageDir + File.separator
                                + filename);
                    }
                    if (ConferenceApp.isDebug()) {
                        Log.d(getClass().getSimpleName(), "Successfully downloaded " + filename);
                    }
                }

                // Set before migrating so any progress update from here goes to migrateBar.
                isMigrating = true;
                // Raises the stored version, closes the database and reopens it through a fresh
                // helper, which triggers onUpgrade.
                DBAdapter.migrateDatabase(newVersion);
                return true;
            }
        } catch (MalformedURLException e) {
            if (ConferenceApp.isDebug()) {
                Log.e(getClass().getSimpleName(), "Malformed URL: " + versionUrlString);
            }
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), Log.getStackTraceString(e.fillInStackTrace()));
        } catch (NumberFormatException nfe) {
            Log.e(getClass().getSimpleName(), "Could not parse version number from "
                    + versionUrlString);
        }
        return false;
    }

    private void downloadUpgradeScriptsLegacy(String source, String targetPath)
            throws MalformedURLException, IOException {
        File f = new File(targetPath);
        // Creates the target folder, which may not exist yet on first download.
        f.getParentFile().mkdirs();
        URL localUrl = new URL(source);
        URLConnection conn = localUrl.openConnection();
        conn.connect();
        InputStream in = new BufferedInputStream(conn.getInputStream());
        OutputStream out = new FileOutputStream(f);
        try {
            byte[] data = new byte[1024];
            int count;
            // Copies in 1024-byte chunks until the stream reports end (-1).
            while ((count = in.read(data)) != -1) {
                out.write(data, 0, count);
            }

            out.flush();
        } finally {
            // The finally block closes both streams even when the copy throws.
            out.close();
            in.close();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Each update drives one bar, chosen by the current phase.
        if (!isMigrating) {
            if (this.downloadBar != null) {
                this.downloadBar.setProgress(values[0]);
            }
        } else {
            if (this.migrateBar != null) {
                this.migrateBar.setProgress(values[0]);
            }
        }
    }

    /**
     * Adds a listener to the execution of this task
     * 
     * @param listener
     *            an object implementing the IBooleanTaskListener interface
     * @return this task for chaining.
     */
    public DBUpgradeTask addListener(IBooleanTaskListener listener) {
        // Returns this, so a call can chain straight after the constructor.
        listeners.add(listener);
        return this;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Runs on the UI thread after doInBackground returns its result.
        for (IBooleanTaskListener l : listeners) {
            l.onTaskFinished(result);
        }
    }

}
