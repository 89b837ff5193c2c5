/*
 * Dialog fragment with a text field, a cancel button and a positive button whose click goes to
 * onPositiveClick(), so subclasses decide when to dismiss. createMessageDialog() builds the
 * AlertDialog with an empty positive listener. onStart() runs once the dialog is shown and its
 * buttons exist. It looks up the text field, the loading view and the positive button, and
 * replaces the button's click listener, which stops the automatic dismiss. getMessage() and
 * setLoading() need onStart() to have run, because those fields are null before it.
 */
package com.valtavia.conference.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valtavia.conference.R;

public class MessageDialog extends DialogFragment {

	private EditText mEditText;
	private Button mPosBtn;
	private View mLoading;
	private int mTitle = R.string.message_dialog_title;
	private int mPosBtnText = android.R.string.ok;
	/**
	 * -1 means the input type from the layout is left unchanged.
	 */
	private int mInputType = -1;

	public MessageDialog(int inputType) {
		mInputType = inputType;
	}

	public MessageDialog(int title, int inputType) {
		mTitle = title;
		mInputType = inputType;
	}

	public MessageDialog(int title, int posBtnText, int inputType) {
		this(title, inputType);
		mPosBtnText = posBtnText;
	}

	protected void setTitle(int title) {
		mTitle = title;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return createMessageDialog();
	}

	@Override
	public void onStart() {
		super.onStart();
		addMessageDialogOnClick();
	}

	protected Dialog createMessageDialog() {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.message_dialog_edittext, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Both the builder and the fragment are set non-cancelable, so the back key does not close
		// the dialog.
		builder.setCancelable(false);
		setCancelable(false);
		builder.setTitle(mTitle);
		builder.setView(v);
		builder.setNegativeButton(R.string.button_cancel, null);
		// A listener is passed so the positive button is created. The real handling is attached
		// later in addMessageDialogOnClick().
		builder.setPositiveButton(mPosBtnText, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// the real click handling is set in addMessageDialogOnClick
			}
			
		});
		return builder.create();
	}

	protected void addMessageDialogOnClick() {
		AlertDialog aDialog = (AlertDialog) getDialog();
		// Without a dialog there are no views to wire, so nothing is set up.
		if (aDialog != null) {
			mEditText = (EditText) aDialog.findViewById(R.id.message_edittext);
			if (mInputType != -1)
				mEditText.setInputType(mInputType);
			mLoading = aDialog.findViewById(R.id.message_loading);
			mPosBtn = aDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			mPosBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onPositiveClick(v);
				}

			});
		}
	}

	protected void onPositiveClick(View v) {
		// to be overriden
	}

	protected String getMessage() {
		return mEditText.getText().toString();
	}

	/**
	 * While loading, the button and text field are disabled so the message cannot be sent twice.
	 */
	protected void setLoading(boolean loading) {
		mPosBtn.setEnabled(!loading);
		mEditText.setEnabled(!loading);
		mLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

}
