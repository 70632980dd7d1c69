/*
 * Non-cancellable dialog fragment asking the user to accept the usage agreement before going
 * further. Accepting opens the phone-number policy dialog, and rejecting finishes the hosting
 * activity.
 */
package com.quabelix.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.quabelix.android.MyApplication;
import com.quabelix.android.R;

public class PrivacyPolicyDialogDialog extends DialogFragment {
    public static String PRIVACY_POLICY_KEY = "PRIVACY_POLICY_KEY";
    public static String PRIVACY_POLICY_DIALOG_TAG = "PRIVACY_POLICY_DIALOG_TAG";

    public static boolean checkPrivacyPolicyAccepted() {
        // Reads the accepted flag from the global preferences and defaults to false when it has
        // never been stored. Nothing in this class writes it.
        return MyApplication.getGlobalPreferences().getBoolean(PRIVACY_POLICY_KEY, false);
    }

    public interface PrivacyPolicyAcceptedListener {
        public void onPrivacyPolicyAccepted();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        // For a DialogFragment, the fragment's own cancelable flag controls back-press and
        // outside-touch dismissal, so it is set as well as the builder's.
        setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.information);
        builder.setMessage(getString(R.string.agreement_message));
        builder.setPositiveButton(R.string.agreement_accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                (new PhoneNumberPolicyDialogDialog()).show(getFragmentManager(), PhoneNumberPolicyDialogDialog.PHONE_POLICY_DIALOG_TAG);
            }
        });
        builder.setNegativeButton(R.string.agreement_reject, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
        return builder.create();
    }
}
