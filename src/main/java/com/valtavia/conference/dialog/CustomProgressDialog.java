/*
 * Dialog fragment that wraps a ProgressDialog with an optional title and message given as resource
 * ids. The dialog is kept in a field so getDialog() returns the instance built by
 * onCreateDialog().
 */
package com.valtavia.conference.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class CustomProgressDialog extends DialogFragment {

	private Dialog mDialog;
	private int mMsg;
	private int mTitle;
	private boolean mCancelable;

	public CustomProgressDialog(int title, int msg, boolean cancelable) {
		mTitle = title;
		mMsg = msg;
		mCancelable = cancelable;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mDialog = createProgressDialog();
		return mDialog;
	}

	@Override
	public Dialog getDialog() {
		return mDialog;
	}

	protected Dialog createProgressDialog() {
		ProgressDialog pDialog = new ProgressDialog(getActivity());
		// An id of 0 or below leaves out the title or the message.
		if (mTitle > 0)
			pDialog.setTitle(mTitle);
		if (mMsg > 0)
			pDialog.setMessage(getResources().getString(mMsg));
		pDialog.setCancelable(mCancelable);
		// Touching outside never cancels the dialog; only the back key can, and only when
		// cancelable is true.
		pDialog.setCanceledOnTouchOutside(false);
		return pDialog;
	}
}
