/*
 * Sends form-encoded POST requests to a fixed base URL and returns the response body as one
 * string. open() creates a URLConnection set for output, isOpen() checks that it exists with
 * output enabled, and close() drops it. post() builds the body, opens a connection if needed,
 * writes, reads the reply, then closes, so each call uses a fresh connection. post() returns null
 * when an IOException occurs. getDB() returns null because there is no local database.
 */
package com.valtavia.conference.db.remote;

import android.database.sqlite.SQLiteDatabase;

import com.valtavia.conference.db.SuperDBAdapter;
import com.valtavia.conference.interfaces.IDBAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

public class RemoteDBAdapter extends SuperDBAdapter implements IDBAdapter {

	public static final String BASE_URL = "http://www.conference-server.example/chi2011/";

	public enum Method {
		INSERT_USER, 
	}

	private URLConnection currentConnection;

	public void close() {
		this.currentConnection = null;
	}

	public SQLiteDatabase getDB() {
		return null;
	}

	public boolean isOpen() {
		// Only a connection created by open() has output enabled, so this is true from open()
		// until close().
		return (this.currentConnection != null) && this.currentConnection.getDoOutput();
	}

	public void open() {
		try {
			URL url = new URL(BASE_URL);
			currentConnection = url.openConnection();
			currentConnection.setDoOutput(true);
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}

	}

	public String post(Method method, HashMap<String, String> postParams) {
		String result = null;

		// The body is "method=NAME" followed by "&key=value" for each entry, in HashMap iteration
		// order. For example, INSERT_USER with {"name":"a b"} gives "method=INSERT_USER&name=a+b".
		StringBuffer postData = new StringBuffer();
		postData.append(URLEncoder.encode("method"));
		postData.append("=");
		postData.append(URLEncoder.encode(method.toString()));

		if (postParams != null) {
			for (String key : postParams.keySet()) {
				postData.append("&");
				postData.append(URLEncoder.encode(key));
				postData.append("=");
				postData.append(URLEncoder.encode(postParams.get(key)));
			}
		}

		if (!this.isOpen()) {
			this.open();
		}

		try {
			OutputStreamWriter out = new OutputStreamWriter(currentConnection.getOutputStream());
			out.write(postData.toString());
			out.flush();

			BufferedReader in = new BufferedReader(new InputStreamReader(currentConnection.getInputStream()));
			String tempString;
			StringBuffer sb = new StringBuffer();
			// readLine() strips line terminators, so the lines of a multi-line reply are joined
			// with no separator.
			while ((tempString = in.readLine()) != null) {
				sb.append(tempString);
			}
			out.close();
			in.close();
			result = sb.toString();
		} catch(IOException e) {
		}
		// A connection carries one request, so the next post opens a new one.
		close();

		return result;
	}

}
