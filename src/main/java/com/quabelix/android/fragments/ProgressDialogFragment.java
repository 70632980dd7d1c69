/*
 * Shows an indeterminate progress dialog with an optional title and message taken from arguments
 * set by the nested Builder; setCancelable(false) and a back-key listener keep the user from
 * dismissing it.
 */
package com.quabelix.android.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {
	private static final String KEY_STRING_MESSAGE = "key_string_message";

	private static final String KEY_STRING_TITLE = "key_string_title";
	

	public ProgressDialogFragment() {
		super();
	}

	/**
	 * Arguments must be set, as build does; a missing key returns null.
	 */
	public CharSequence getMessage() {
		return getArguments().getCharSequence(KEY_STRING_MESSAGE);
	}

	public CharSequence getTitle() {
		return getArguments().getCharSequence(KEY_STRING_TITLE);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final CharSequence title = getTitle();
		final CharSequence message = getMessage();

		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		// Null or empty title and message are skipped, leaving the dialog without them.
		if (!TextUtils.isEmpty(title)) {
			dialog.setTitle(title);
		}
		if (!TextUtils.isEmpty(message)) {
			dialog.setMessage(message);
		}

		// With cancel turned off, the key listener also consumes the back key so it cannot dismiss
		// the dialog; other keys pass through.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});

		return dialog;
	}
	
	public static final class Builder {
		private final Bundle mBundle = new Bundle();


		public Builder setTitle(CharSequence title) {
			mBundle.putCharSequence(KEY_STRING_TITLE, title);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			mBundle.putCharSequence(KEY_STRING_MESSAGE, message);
			return this;
		}


		/**
		 * Copies the bundle so the builder can be reused without affecting fragments already
		 * built.
		 */
		public ProgressDialogFragment build() {
			final ProgressDialogFragment dialog = new ProgressDialogFragment();
			dialog.setArguments((Bundle) mBundle.clone());

			return dialog;
		}

	}

}
