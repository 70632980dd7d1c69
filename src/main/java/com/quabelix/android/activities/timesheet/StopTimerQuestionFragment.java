package com.quabelix.android.activities.timesheet;

import com.quabelix.android.R;

/**
 * Asks whether to stop the running timer.
 */
public class StopTimerQuestionFragment extends YesNoQuestionFragment {

    @Override
    protected int getMessage() {
        return R.string.want_to_stop_timer;
    }
}
