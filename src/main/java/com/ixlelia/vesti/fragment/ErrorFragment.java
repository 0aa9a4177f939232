/*
 * Shows a one-button alert whose message depends on the kind of exception passed to newInstance.
 */
package com.ixlelia.vesti.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;

import com.ixlelia.vesti.R;

import java.io.IOException;

import org.json.JSONException;

public class ErrorFragment extends DialogFragment {

	private static final String KEY_EXCEPTION = "exception";

	private Exception mException;

	/**
	 * The exception is passed as a Serializable fragment argument, so the dialog can be rebuilt
	 * after the fragment is recreated.
	 */
	static ErrorFragment newInstance(Exception e) {
		ErrorFragment f = new ErrorFragment();

		Bundle args = new Bundle();
		args.putSerializable(KEY_EXCEPTION, e);
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog returned by the superclass is discarded; only the one from the builder is
		// shown.
		super.onCreateDialog(savedInstanceState);

		mException = (Exception) getArguments().getSerializable(KEY_EXCEPTION);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(getActivity().getString(R.string.dialog_error_title));
		// The checks use instanceof, so subclasses of IOException also get the network message,
		// and a null exception falls through to the unknown message.
		if (mException instanceof IOException) {
			alertDialogBuilder.setMessage(R.string.dialog_error_network);
		} else if (mException instanceof JSONException) {
			alertDialogBuilder.setMessage(R.string.dialog_error_parse);
		} else {
			alertDialogBuilder.setMessage(R.string.dialog_error_unknown);
		}
		alertDialogBuilder.setPositiveButton(R.string.dialog_error_close_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
		
		return alertDialogBuilder.create();
	}

}
