/*
 * Shows an indeterminate, cancellable progress dialog while a NewsLoader refresh runs, and shows
 * an ErrorFragment when the load hands back an exception. The fragment is retained, so the loader
 * started in onCreateDialog outlives configuration changes, and the screen stays locked to its
 * current orientation until the dialog's view is destroyed. Cancelling the dialog, or dismissing
 * it outside a configuration change, cancels the loader; either end of the load dismisses the
 * dialog.
 */
package com.ixlelia.vesti.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;

import com.ixlelia.vesti.R;
import com.ixlelia.vesti.api.NewsLoader;
import com.ixlelia.vesti.api.OnRemoteExecutionListener;

public class ProgressFragment extends DialogFragment implements
		OnRemoteExecutionListener<Exception> {

	private NewsLoader mNewsLoader;
	/**
	 * Orientation read when the dialog is made; it picks which screen orientation to lock.
	 */
	private int mLastOrientation = -1;

	public static ProgressFragment newInstance() {
		return new ProgressFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// sync dialog with news loader
		setRetainInstance(true);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		mNewsLoader.cancel(true);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// A configuration change tears the retained dialog down with its view; the load goes on.
		if (!getActivity().isChangingConfigurations())
			mNewsLoader.cancel(true);
	}

	@Override
	public void onDestroyView() {
		// For a retained instance the dialog's dismiss message is cleared first, so tearing down
		// the view sends no dismiss message.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
		// Releases the orientation lock set in onCreateDialog.
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		mLastOrientation = getActivity().getResources().getConfiguration().orientation;
		// Landscape and portrait are locked as they are; undefined or square fall back to the
		// user's setting.
		switch (mLastOrientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Configuration.ORIENTATION_UNDEFINED:
		case Configuration.ORIENTATION_SQUARE:
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_USER);
			break;
		}

		// The retained fragment keeps its loader when the dialog is made anew after a
		// configuration change.
		if (mNewsLoader == null) {
			mNewsLoader = new NewsLoader(getActivity());
			mNewsLoader.setListener(this);
			mNewsLoader.execute();
		}
		ProgressDialog progressDialog = new ProgressDialog(getActivity());
		// Back cancels the dialog and with it the load; touches outside it do not.
		setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getString(R.string.dialog_progress_refresh));
		return progressDialog;
	}

	@Override
	public void onPreExecute() {
	}

	@Override
	public void onCancelled(Exception result) {
		if (getDialog() != null && getDialog().isShowing()) {
			getDialog().dismiss();
		}
		// The result is the exception the load reports; null leaves nothing to show.
		if (result != null) {
			ErrorFragment fragment = ErrorFragment.newInstance(result);
			fragment.show(getActivity()
					.getSupportFragmentManager(), "error");
		}
	}

	@Override
	public void onPostExecute(Exception result) {
		if (getDialog() != null && getDialog().isShowing()) {
			getDialog().dismiss();
		}
		if (result != null) {
			ErrorFragment fragment = ErrorFragment.newInstance(result);
			fragment.show(getActivity()
					.getSupportFragmentManager(), "error");
		}
	}
}
