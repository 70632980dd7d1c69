/*
 * Shows a consent dialog about using the phone number that cannot be dismissed without a choice.
 * Accept stores true under the privacy-policy key in the global preferences and notifies the host
 * activity if it implements PrivacyPolicyAcceptedListener. Reject finishes the host activity.
 */
package com.quabelix.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.quabelix.android.MyApplication;
import com.quabelix.android.R;

public class PhoneNumberPolicyDialogDialog extends DialogFragment {

	/**
	 * Tag for adding and finding this fragment.
	 */
	public static String PHONE_POLICY_DIALOG_TAG = "PHONE_POLICY_DIALOG_TAG";
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.information);

		builder.setMessage(getString(R.string.use_phone_number_agreement));

		builder.setPositiveButton(R.string.agreement_accept,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = MyApplication.getGlobalPreferences()
								.edit();
						// commit writes the flag synchronously before the listener runs.
						editor.putBoolean(
								PrivacyPolicyDialogDialog.PRIVACY_POLICY_KEY,
								true).commit();
						Activity activity=PhoneNumberPolicyDialogDialog.this.getActivity();
						// The callback is optional; a host activity that does not implement the
						// listener only gets the stored flag.
						if(activity instanceof PrivacyPolicyDialogDialog.PrivacyPolicyAcceptedListener){
							((PrivacyPolicyDialogDialog.PrivacyPolicyAcceptedListener)activity).onPrivacyPolicyAccepted();
						}
					}
				});

		builder.setNegativeButton(R.string.agreement_reject,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PhoneNumberPolicyDialogDialog.this.getActivity()
								.finish();
					}
				});

		return builder.create();
	}

}
