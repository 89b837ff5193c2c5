/*
 * Runs one HTTP request on a new thread and reports the outcome to listeners on the Handler's
 * thread. start spawns the thread; execute sends the request with an optional form or JSON body
 * and reads the whole response into mResponse. onFinished is then posted to the handler and calls
 * onSuccess with the status code and body, or onError with the stored error text. A request fails
 * when the connection throws, when the final host differs from the requested one, or when the body
 * is JSON whose status field is 0.
 */
package com.valtavia.conference.util;

import android.os.Handler;
import android.util.Log;

import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.interfaces.RemoteExecutorListener;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteExecutor {

	private static final String TAG = "RemoteExecutor";
	
	/**
	 * A set, so a listener added twice is notified once.
	 */
	private Set<RemoteExecutorListener> mListeners = new HashSet<RemoteExecutorListener>();
	
	private int mTaskId;
	private Handler mHandler;
	private String mUrl;
	private Object mOutput;
	private Thread mThread;
	private String mResponse;
	/**
	 * Stays 0 when the body is not JSON or lacks the status field.
	 */
	private int mStatusCode = 0;
	private String mError;
	
	/**
	 * Without a handler, one is created on the calling thread, which must have a Looper or the
	 * Handler constructor throws; listener callbacks then run on that thread.
	 */
	public RemoteExecutor(RemoteExecutorListener l, int taskId, Handler handler, String url, Object output) {
		if (l != null) { mListeners.add(l); }
		mTaskId = taskId;
		mHandler = handler;
		if (mHandler == null) {
			mHandler = new Handler();
		}
		mUrl = url;
		mOutput = output;
	}
	
	public RemoteExecutor(RemoteExecutorListener l, int taskId, String url) {
		this(l, taskId, null, url, null);
	}
	
	public RemoteExecutor(RemoteExecutorListener l, int taskId, Handler handler, String url) {
		this(l, taskId, handler, url, null);
	}
	
	public RemoteExecutor(RemoteExecutorListener l, int taskId, String url, Object output) {
		this(l, taskId, null, url, output);
	}

	/**
	 * The listeners array itself must not be null, since Arrays.asList is called on it.
	 */
	public RemoteExecutor(int taskId, String url, Object output, RemoteExecutorListener... listeners) {
		this(null, taskId, url, output);
		mListeners.addAll(Arrays.asList(listeners));
	}
	
	/**
	 * Each call starts a new thread and replaces mThread, so cancel reaches only the latest one.
	 */
	public void start(final boolean post, final boolean json) {
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean succeeded = execute(post, json);
				
				mHandler.post(new Runnable() {
					@Override
					public void run() { onFinished(succeeded); }
				});
			}
		});
		
		mThread.start();
	}
	
	/**
	 * execute never checks the interrupt flag, so listeners are still notified once the thread
	 * returns.
	 */
	public void cancel() {
		if (mThread != null) {
			mThread.interrupt();
		}
	}
	
	/**
	 * @param post whether the request should be HTTP POST or GET
	 * @param json whether the output is sent as JSON instead of form data
	 * @return true in case of success
	 */
	private boolean execute(boolean post, boolean json) {
      HttpURLConnection urlConnection = null;
		try {
			if (ConferenceApp.isDebug()) { Log.d(TAG, "Requesting URL: " + mUrl); }
			URL url = new URL(mUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			if (post) {
				urlConnection.setRequestMethod("POST");
			} else {
				urlConnection.setRequestMethod("GET");
			}
			
			// Without output no body is written, so a POST is sent with an empty body.
			if (mOutput != null) {
				String outputString;
				if (json) {
					urlConnection.setRequestProperty("Content-Type", "application/json");
					
					if (mOutput instanceof JSONObject) {
						outputString = mOutput.toString();
					} else {
						Gson gson = new Gson();
						outputString = gson.toJson(mOutput); 
					}
				} else {
					urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					// A non-empty Map becomes key=value pairs; any other object is sent as its
					// toString.
					outputString = convertDataToPostString(mOutput);
				}

				if (ConferenceApp.isDebug()) { Log.d(TAG, "HTTP output: " + outputString); }
				
				byte[] postJsonBytes = outputString.getBytes(); // assuming it's UTF-8
				urlConnection.setDoOutput(true);
				// Fixed-length mode needs the exact byte count up front and streams the body
				// without buffering it all.
				urlConnection.setFixedLengthStreamingMode(postJsonBytes.length);
				OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
				out.write(postJsonBytes);
				out.flush();
			}
			
			// After getOutputStream the connection is already open, and connect then does nothing.
			urlConnection.connect();
			mResponse = "";
			// Reset first, so a failing read leaves an empty string rather than a body from an
			// earlier run.
			mResponse = readInputStream(urlConnection.getInputStream());
			
			if (ConferenceApp.isDebug()) { Log.d(TAG, "HTTP response: " + mResponse); }
			
			// Fail if the request was redirected to another host
			if (!url.getHost().equals(urlConnection.getURL().getHost())) {
				return false;
			}
			
			try {
				JSONObject state = new JSONObject(mResponse);
				mStatusCode = state.getInt(ConferenceApp.SERVER_RESPONSE_PARAM_STATUSCODE);

				if (mStatusCode == 0) {
					if (ConferenceApp.isDebug()) { Log.d(TAG, "StatusCode Error: " + mStatusCode); }
					return false;
				}
			} catch (final JSONException e) {
				// response not in json format
				if (ConferenceApp.isDebug()) { Log.d(TAG, "Error: no statuscode"); }
			}
		} catch (final ConnectTimeoutException e) {
			mError = e.toString();
			Log.e(TAG, mError);
			return false;
		} catch (final SocketTimeoutException e) {
			mError = e.toString();
			Log.e(TAG, mError);
			return false;
		} catch (final HttpResponseException e) {
			mError = e.toString();
			Log.e(TAG, mError);
			return false;
		} catch (final ClientProtocolException e) {
			mError = e.toString();
			Log.e(TAG, mError);
			return false;
		} catch (final IOException e) {
			mError = e.toString();
			Log.e(TAG, mError);
			return false;
		} catch (final Exception e) {
			mError = e.toString();
			Log.e(TAG, mError);
			return false;
		} finally {
		    if (urlConnection != null) {
				// Runs on every path, including the early returns above.
				urlConnection.disconnect();
			}
		}
		
		return true;
	}
	
	/**
	 * Example: a map {a=1, b=2} gives "&a=1&b=2" in the map's iteration order, with keys and
	 * values unencoded; an empty map falls through to toString.
	 */
	private static String convertDataToPostString(Object o) {
		if (o instanceof Map<?, ?> && ((Map<?, ?>) o).size() > 0) {
	    	Map<?, ?> parts = (Map<?, ?>)o;
	    	// Construct REST query string
	    	StringBuffer data = new StringBuffer();
	    	
	    	for (Object key : parts.keySet()) { 
	    		data.append("&").append(key.toString()).append("=")
	    		.append(parts.get(key).toString()); 
	    	}
	    	
	    	return data.toString();
	    } else if (o != null) {
	    	return o.toString();
	    } else {
	    	return "";
	    }
	}

	/**
	 * readLine drops line breaks, so a body "a\nb" comes back as "ab"; the reader uses the
	 * platform default charset.
	 */
	private static String readInputStream(final InputStream inputStream) throws IOException {
	    final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
	    final StringBuilder responseBuilder = new StringBuilder();
	    String responseLine;
	    
	    while ((responseLine = bufferedReader.readLine()) != null) {
	        responseBuilder.append(responseLine);
	    }
	    
	    return responseBuilder.toString();
	}
	
	private void onFinished(boolean succeeded) {
		if (ConferenceApp.isDebug()) { Log.d(TAG, "onFinished succeeded: " + succeeded); }
		
		if (mListeners != null) {
			if (succeeded) {
				for (RemoteExecutorListener l : mListeners) {
					// onSuccess can carry status 0 when the body was not JSON or had no status
					// field.
					l.onSuccess(mTaskId, mStatusCode, mResponse);
				}
			} else {
				for (RemoteExecutorListener l : mListeners) {
					l.onError(mTaskId, mStatusCode, mError);
				}
			}
		}
	}
}
