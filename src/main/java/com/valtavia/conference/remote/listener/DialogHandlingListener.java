/*
 * Each constructor fills just one of the two fields, and both callbacks end in closeDialog, so the
 * request's outcome and its reqID, statusCode and content play no part.
 */
package com.valtavia.conference.remote.listener;

import android.app.ProgressDialog;
import android.support.v4.app.DialogFragment;

import com.valtavia.conference.interfaces.RemoteExecutorListener;

/**
 * Closes the progress dialog it is given once the request ends, on success and on error alike.
 */
public class DialogHandlingListener implements RemoteExecutorListener {
	private DialogFragment dialogFragment;
	private ProgressDialog dialog;

	public DialogHandlingListener(DialogFragment dialogFragment) {
		this.dialogFragment=dialogFragment;
	}

	public DialogHandlingListener(ProgressDialog dialog) {
		this.dialog=dialog;
	}

	@Override
	public void onSuccess(int reqID, int statusCode, String content) {
		closeDialog();
	}

	@Override
	public void onError(int reqID, int statusCode, String content) {
		closeDialog();
	}

	/**
	 * The fragment wins when one was given; with the ProgressDialog constructor dialogFragment
	 * stays null and the plain dialog is dismissed.
	 */
	private void closeDialog() {
		if (dialogFragment!=null) {
			dialogFragment.dismiss();
		} else {
			dialog.dismiss();
		}
	}
}
