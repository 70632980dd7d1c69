package com.quabelix.android.activities.timesheet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.quabelix.android.R;

/**
 * A yes/no question whose answer goes to the target fragment: Yes as RESULT_OK and No as
 * RESULT_CANCELED. Dismissing with Back sends nothing, which the target treats like No.
 */
public abstract class YesNoQuestionFragment extends DialogFragment implements DialogInterface.OnClickListener {

    protected abstract int getMessage();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());

        ab.setTitle(R.string.question);
        ab.setMessage(getMessage());
        ab.setPositiveButton(R.string.yes, this);
        ab.setNegativeButton(R.string.no, this);

        return ab.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final Fragment targetFragment = getTargetFragment();

        // Without a target fragment the answer is dropped.
        if (targetFragment != null) {
            final int resultCode = which == DialogInterface.BUTTON_POSITIVE ? Activity.RESULT_OK : Activity.RESULT_CANCELED;

            targetFragment.onActivityResult(getTargetRequestCode(), resultCode, null);
        }
    }
}
