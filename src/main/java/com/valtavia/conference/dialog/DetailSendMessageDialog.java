/*
 * Message dialog that posts the typed text to a URL read from resources. The request carries an
 * auth key, the user's id and a reference made from the hash tag and an optional paper id. A click
 * on the positive button reaches onPositiveClick(), which builds an HttpRequestTask, attaches a
 * listener and executes it with name-value pairs. On success the dialog closes and a toast
 * confirms the send. On failure a toast shows the fault text, or a generic error when that text is
 * empty.
 */
package com.valtavia.conference.dialog;

import android.view.View;
import android.widget.Toast;

import com.valtavia.conference.R;
import com.valtavia.conference.interfaces.ITaskListener;
import com.valtavia.conference.util.HttpRequestTask;
import com.valtavia.conference.util.Util;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@SuppressWarnings("deprecation")
public class DetailSendMessageDialog extends MessageDialog {

	private String mHashTag;
	private String mPaperId;

	public DetailSendMessageDialog(String hashTag) {
		this(hashTag, null);
	}

	public DetailSendMessageDialog(String hashTag, String paperId) {
		// Input type -1 makes MessageDialog keep the input type set in the layout.
		super(R.string.send_message_dialog_title, -1);
		mHashTag = hashTag;
		mPaperId = paperId;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onPositiveClick(View v) {
		String msg = getMessage();
		// Text that is empty or only whitespace sends nothing, and the dialog stays open.
		if (!msg.trim().equals("")) {
			try {
				HttpRequestTask task = new HttpRequestTask(new URL(v.getResources().getString(R.string.config_details_post_url)));
				String reference = mHashTag;
				if (mPaperId != null) {
					// For example, hash tag "#talk" and paper id "17" give the reference
					// "#talk|17".
					reference += '|' + mPaperId;
				}
				NameValuePair[] params = {
						new BasicNameValuePair("key", v.getResources().getString(R.string.config_details_post_auth_key)),
						new BasicNameValuePair("message", msg),
						new BasicNameValuePair("from", Util.getUserID(getActivity())),
						new BasicNameValuePair("reference", reference)
				};
				// The listener is attached before execute() so the outcome reaches it.
				task.addListener(new ITaskListener<HttpResponse>() {

					@Override
					public void onTaskFinished(HttpResponse result) {
						dismiss();
						Toast.makeText(getActivity(), R.string.messaging_successful, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onTaskFailed(String faultDescription) {
						if (Util.isNotNullOrEmpty(faultDescription)) {
							Toast.makeText(getActivity(), faultDescription, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getActivity(), R.string.messaging_error, Toast.LENGTH_SHORT).show();
						}
					}

				});
				task.execute(params);
			} catch (MalformedURLException e) {
				Toast.makeText(getActivity(), R.string.messaging_error, Toast.LENGTH_SHORT).show();
			}
		}
	}

}
