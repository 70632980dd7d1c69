package com.quabelix.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.quabelix.android.R;

/**
 * Shown while a required permission is missing. It opens this app's settings screen, and the host
 * activity checks the permissions again when that screen returns.
 */
public class NoPermissionsDialog extends DialogFragment {
    /**
     * Must differ from the host's other request codes (StartActivity uses 235 for the login form).
     */
    public static final int PERMISSION_SETTINGS_REQUEST_CODE = 236;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The user has to open the settings or leave; dismissing would leave the flow stuck.
        setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.information);
        builder.setMessage(R.string.permissions_required);
        builder.setPositiveButton(R.string.change_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getActivity().getPackageName(), null));
                // Started from the activity, not the fragment, so the result reaches the
                // activity's onActivityResult.
                getActivity().startActivityForResult(intent, PERMISSION_SETTINGS_REQUEST_CODE);
            }
        });
        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Without the permissions the host cannot go on, so it is closed.
                getActivity().finish();
            }
        });
        return builder.create();
    }
}
