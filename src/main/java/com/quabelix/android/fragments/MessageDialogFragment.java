/*
 * Shows a one-button alert whose icon, title, message and OK behaviour all come from fragment
 * arguments filled by the nested Builder. The error flag picks an alert or info icon, and with the
 * finish flag set, pressing OK finishes the host activity.
 */
package com.quabelix.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public final class MessageDialogFragment extends DialogFragment {
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_TITLE   = "title";
	private static final String KEY_ERROR   = "error";
	private static final String KEY_FINISH  = "finish";


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setIcon(getArguments().getBoolean(KEY_ERROR) ?
				android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info);
		builder.setTitle(getArguments().getCharSequence(KEY_TITLE));
		builder.setMessage(getArguments().getCharSequence(KEY_MESSAGE));

		// OK is placed on the negative button; the finish flag defaults to false when absent.
		builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (getArguments().getBoolean(KEY_FINISH, false)) {
					getActivity().finish();
				}
			}
		});

		return builder.create();
	}


	public static final class Builder {
		private final Bundle mBundle = new Bundle();


		public Builder setIsError(boolean error) {
			mBundle.putBoolean(KEY_ERROR, error);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			mBundle.putCharSequence(KEY_MESSAGE, message);
			return this;
		}

		public Builder setTitle(CharSequence title) {
			mBundle.putCharSequence(KEY_TITLE, title);
			return this;
		}

		public Builder setFinishAfterOk(Boolean finish) {
			mBundle.putBoolean(KEY_FINISH, finish);
			return this;
		}


		public MessageDialogFragment build() {
			final MessageDialogFragment dialog = new MessageDialogFragment();
			// Each built fragment gets its own copy of the bundle, so later setter calls on the
			// same builder do not change fragments already built.
			dialog.setArguments((Bundle)mBundle.clone());

			return dialog;
		}
	}
}
