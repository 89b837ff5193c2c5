package com.valtavia.conference.dialog;

import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;

import com.valtavia.conference.ConferenceApp;
import com.valtavia.conference.R;
import com.valtavia.conference.interfaces.RemoteExecutorListener;
import com.valtavia.conference.remote.ServerRequestFactory;
import com.valtavia.conference.util.RemoteExecutor;

/**
 * Asks for the server token and checks it with the server, as the settings screen does. An accepted
 * token is stored where ConferenceApp.getCurrentServerToken reads it and the dialog closes; a
 * refused one leaves the dialog open for another try.
 */
public class TokenDialog extends MessageDialog {

	public TokenDialog() {
		super(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		setTitle(R.string.token_dialog_title);
	}

	@Override
	protected void onPositiveClick(View v) {
		final String token = getMessage().trim();
		if (!token.equals("")) {
			setLoading(true);
			RemoteExecutor checkTokenExecutor = ServerRequestFactory.createGetTokenUsesExecutor(true, 0, token,
					new RemoteExecutorListener() {
						@Override
						public void onSuccess(int reqID, int statusCode, String content) {
							if (statusCode == ServerRequestFactory.STATUS_SUCCESS) {
								PreferenceManager.getDefaultSharedPreferences(ConferenceApp.getContext()).edit()
										.putString(ConferenceApp.PREFS_KEY_SERVER_TOKEN, token).commit();
								dismiss();
							} else {
								setLoading(false);
							}
						}

						@Override
						public void onError(int reqID, int statusCode, String content) {
							setLoading(false);
						}
					});
			checkTokenExecutor.start(true, false);
		}
	}

}
