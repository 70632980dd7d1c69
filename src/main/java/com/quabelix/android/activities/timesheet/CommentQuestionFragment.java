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
 * Asks whether to add a comment before the timer stops. Both answers go to the target fragment:
 * RESULT_OK opens the comment screen, RESULT_CANCELED stops the timer without a comment.
 */
public class CommentQuestionFragment extends DialogFragment implements DialogInterface.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back would end the stop flow without either answer, so only the two buttons close it.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());

        ab.setTitle(R.string.question);
        ab.setMessage(R.string.want_to_add_description);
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
