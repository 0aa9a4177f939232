/*
 * Builds a new AlertDialog from string resources each time the fragment creates its dialog; the
 * button has a null listener, so tapping it only dismisses.
 */
package com.ixlelia.vesti.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;

import com.ixlelia.vesti.R;

/**
 * The "about" dialog opened from MainActivity's menu.
 */
public class InfoFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.ab_about)
				.setMessage(R.string.about_text)
				.setPositiveButton(R.string.dialog_error_close_button, null).create();
	}

}
