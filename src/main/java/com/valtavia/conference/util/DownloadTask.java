/*
 * Downloads one URL into a file under the app's external storage path on a background thread,
 * moves a progress bar while it copies, and then tells listeners whether it worked. The caller
 * runs it with the source URL and, optionally, a relative target name; without one, the URL's path
 * is used as the name. Progress is scaled to the bar's maximum, read once at construction, and
 * reaches the UI thread through onProgressUpdate. When the copy ends, onPostExecute hands the
 * Boolean result to each listener in the order they were given.
 */
package com.valtavia.conference.util;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.interfaces.IBooleanTaskListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DownloadTask extends AsyncTask<String, Integer, Boolean> {

	private ProgressBar progressBar;
	
	private List<IBooleanTaskListener> listeners = new ArrayList<IBooleanTaskListener>();
	
	/**
	 * Read once in the constructor, so changing the bar's max later does not change the scaling of
	 * published progress.
	 */
	private int max;
	
	/**
	 * progressBar must not be null, since getMax is called on it here; the listener array's
	 * entries are copied into the list.
	 */
	public DownloadTask(ProgressBar progressBar, IBooleanTaskListener... listeners) {
		this.progressBar = progressBar;
		this.max = progressBar.getMax();
		
		this.listeners.addAll(Arrays.asList(listeners));
	}
	
    //--- BACKGROUND WORKER TASK -------------------------------------
    @Override
    protected Boolean doInBackground(String... sUrl) {
    	try {
            URL url = new URL(sUrl[0]);
            String localFileName = url.getPath();
            if (sUrl.length > 1) {
            	localFileName = sUrl[1];
            }
            localFileName = ConferenceApp.getExternalStoragePath() + File.separator + localFileName;
            
            // Create directory structure, if necessary
        	File localFile = new File(localFileName);
        	// Creates any missing parent folders so FileOutputStream can open the file; if that
        	// open still fails, the IOException handler below returns false.
        	localFile.getParentFile().mkdirs();
        	
            if (ConferenceApp.isDebug()) { Log.d(getClass().getSimpleName(), "Trying to download " + sUrl[0] + " to " + localFileName); }

            URLConnection connection = url.openConnection();
            connection.connect();
            // getContentLength returns an int, so it is -1 both for an unknown length and for
            // bodies too large for an int.
            int fileLength = connection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(connection.getInputStream());
            OutputStream output = new FileOutputStream(localFile);
            try {
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // The product is computed in long before dividing. Example: max 100, 512 of 2048
                    // bytes read gives 25. Without a known length (-1) no progress is shown.
                    if (fileLength > 0) {
                        publishProgress((int) (max * total / fileLength));
                    }
                    output.write(data, 0, count);
                }

                output.flush();
            } finally {
                // Both streams are closed whether or not the copy threw; a thrown IOException
                // still reaches the outer handler and yields false.
                output.close();
                input.close();
            }
        } catch (IOException e) {
        	if (ConferenceApp.isDebug()) { Log.e(getClass().getSimpleName(), Log.getStackTraceString(e.fillInStackTrace())); }
        	// Any IOException, including a malformed URL, makes the task report false to the
        	// listeners.
        	return false;
        }
        
    	return true;
    }

    //--- SETUP ------------------------------------------------------
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    //--- UPDATING PROGRESS ------------------------------------------
    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (progressBar != null) {
        	// Only the first value is read; doInBackground always publishes exactly one.
        	progressBar.setProgress(progress[0]);
        }
    }

    //--- TEAR DOWN JOB ----------------------------------------------
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        
        if (ConferenceApp.isDebug()) { Log.d(getClass().getSimpleName(), "Download finished."); }
        
		// Runs on the UI thread after doInBackground returns, so listeners may touch views.
		for (IBooleanTaskListener l : listeners) { l.onTaskFinished(result); }
    }
}
