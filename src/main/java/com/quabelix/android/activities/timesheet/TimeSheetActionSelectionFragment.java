/*
 * Shows a dialog, titled from a string resource, that lists the timer types of a
 * TimeSheetCheckResponse passed in its arguments. It reports the choice to its target fragment
 * through onActivityResult. Picking a row sends RESULT_OK with the tag at the same index as the
 * chosen label. The cancel button sends RESULT_CANCELED with no data.
 */
package com.quabelix.android.activities.timesheet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.quabelix.android.R;

public class TimeSheetActionSelectionFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String ARG_PARCELABLE_TIME_SHEET_CHECK_RESPONSE = "arg.parcelable.timeSheetCheckResponse";

    public static final String EXTRA_STRING_TIME_SHEET_ACTION_TAG = "extra.string.timeSheetActionTag";

    /**
     * Read back from the arguments in onCreate, so it is also restored after recreation. Its tags
     * and labels are parallel arrays indexed alike.
     */
    private TimeSheetCheckResponse mTimeSheetCheckResponse;

    public static TimeSheetActionSelectionFragment newInstance(TimeSheetCheckResponse response) {
        final Bundle args = new Bundle();
        args.putParcelable(ARG_PARCELABLE_TIME_SHEET_CHECK_RESPONSE, response);

        final TimeSheetActionSelectionFragment fragment = new TimeSheetActionSelectionFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        mTimeSheetCheckResponse = args.getParcelable(ARG_PARCELABLE_TIME_SHEET_CHECK_RESPONSE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());

        ab.setTitle(getResources().getString(R.string.i_am_starting));
        ab.setItems(mTimeSheetCheckResponse.getTimerTypeLabels(), this);

        ab.setNegativeButton(android.R.string.cancel, this);

        return ab.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Without a target fragment the choice is dropped with no result, so callers of
        // newInstance must call setTargetFragment.
        final Fragment targetFragment = getTargetFragment();

        if (targetFragment != null) {
            final int requestCode = getTargetRequestCode();

            // List rows report their index from 0, while the cancel button reports
            // BUTTON_NEGATIVE, which is negative. Any other value is therefore a row index:
            // picking the second label (which = 1) sends getTimerTypeTags()[1].
            if (which != DialogInterface.BUTTON_NEGATIVE) {
                final Intent data = new Intent();
                data.putExtra(EXTRA_STRING_TIME_SHEET_ACTION_TAG, mTimeSheetCheckResponse.getTimerTypeTags()[which]);

                targetFragment.onActivityResult(requestCode, Activity.RESULT_OK, data);
            } else {
                targetFragment.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            }
        }
    }
}
