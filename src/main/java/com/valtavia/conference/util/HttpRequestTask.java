/*
 * Sends one form-encoded HTTP POST to a fixed URL on a background thread and hands the raw
 * response to registered listeners. The name/value pairs passed to execute become the request
 * body. Listeners added through addListener before execution are notified on the UI thread in the
 * order they were added. Each caught exception becomes a null response, which turns every listener
 * callback into onTaskFailed.
 */
package com.valtavia.conference.util;

import android.os.AsyncTask;

import com.valtavia.conference.interfaces.ITaskListener;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpRequestTask extends AsyncTask<NameValuePair, Integer, HttpResponse> {

    //--- LISTENERS --------------------------------------------
    private ArrayList<ITaskListener<HttpResponse>> listeners = new ArrayList<ITaskListener<HttpResponse>>();
    
    //--- PRIVATE FIELDS ---------------------------------------
    private URL targetUrl;

    //--- PUBLIC FUNCTIONS -------------------------------------
    public HttpRequestTask(URL targetUrl) {
        this.targetUrl = targetUrl;
    }

    //--- BACKGROUND WORKER TASK -------------------------------------
    @Override
    protected HttpResponse doInBackground(NameValuePair... pairs) {
        // Stays null whenever one of the exceptions below is caught.
        HttpResponse response = null;
        
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(targetUrl.toExternalForm());
            
            List<NameValuePair> nvps = new ArrayList <NameValuePair>(pairs.length);
            for (NameValuePair pair : pairs) {
                nvps.add(pair);
            }            
            // Pairs are encoded in the given order as a body such as a=1&b=2.
            httppost.setEntity(new UrlEncodedFormEntity(nvps));

            // execute HTTP post request
            response = httpclient.execute(httppost);
        } catch (ClientProtocolException e) {
            // failure is reported to the listeners as a null result
        } catch (IOException | IllegalArgumentException e) {
            // failure is reported to the listeners as a null result
        }
        
        return response;
    }

    //--- TEAR DOWN JOB ----------------------------------------------
    @Override
    protected void onPostExecute(HttpResponse result) {
        // With no listeners the response is simply discarded; onTaskFinished never receives null.
        for (ITaskListener<HttpResponse> l : listeners) {
            if (result != null) {
                l.onTaskFinished(result);
            }
            else {
                l.onTaskFailed(null);
            }
        }
    }
    
    //--- PUBLIC FUNCTIONS -------------------------------------------
    public void addListener(ITaskListener<HttpResponse> l) {
        // Null listeners are skipped, so onPostExecute can call each entry without a null check.
        if (l != null) 
            listeners.add(l);
    }
}
