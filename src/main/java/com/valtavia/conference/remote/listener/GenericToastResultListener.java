/*
 * Shows a short toast for the outcome of a server request. For a reply, it uses the caller's text
 * for that status code, or else the message field of the JSON body, or else a generic error text.
 * For a failed request, it shows a fixed error text.
 */
package com.valtavia.conference.remote.listener;

import android.util.SparseArray;
import android.widget.Toast;

import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.R;
import com.valtavia.conference.interfaces.RemoteExecutorListener;
import com.valtavia.conference.remote.ServerRequestFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericToastResultListener implements RemoteExecutorListener {
	/**
	 * Texts for the four status codes, loaded from resources when the class is initialised.
	 */
	private static SparseArray<String> DEFAULT_MESSAGES=new SparseArray<String>();
	
	static {
		DEFAULT_MESSAGES.put(ServerRequestFactory.STATUS_ERROR, ConferenceApp.getContext().getString(R.string.server_response_ok_generic_error));
		DEFAULT_MESSAGES.put(ServerRequestFactory.STATUS_SUCCESS, ConferenceApp.getContext().getString(R.string.server_response_ok_success));
		DEFAULT_MESSAGES.put(ServerRequestFactory.STATUS_VOTE_EXISTS, ConferenceApp.getContext().getString(R.string.server_response_ok_vote_exists));
		DEFAULT_MESSAGES.put(ServerRequestFactory.STATUS_INVALID_TOKEN, ConferenceApp.getContext().getString(R.string.server_response_ok_invalid_token));
	}
	
	/**
	 * Empty by default, so the no-argument constructor always takes the JSON path.
	 */
	private SparseArray<String> customToastMessages=new SparseArray<String>();
	
	public GenericToastResultListener() {
	}
	
	public GenericToastResultListener(SparseArray<String> theMessages) {
		customToastMessages=theMessages;
	}
	
	@Override
	public void onSuccess(int reqID, int statusCode, String content) {
		String theMessage=customToastMessages.get(statusCode);
		if (theMessage==null) {
			try {
				JSONObject theJSON=new JSONObject(content);
				theMessage=theJSON.getString(ConferenceApp.SERVER_RESPONSE_PARAM_MESSAGE);
			}
			catch (JSONException e) {
				// Covers a body that is not JSON or that lacks the message field.
				theMessage=ConferenceApp.getContext().getString(R.string.server_response_ok_generic_error);
			}
		}
		Toast.makeText(ConferenceApp.getContext(), theMessage, Toast.LENGTH_SHORT).show();		
	}

	@Override
	public void onError(int reqID, int statusCode,
			String content) {
		Toast.makeText(ConferenceApp.getContext(), R.string.server_response_error, Toast.LENGTH_SHORT).show();	
	}
}
