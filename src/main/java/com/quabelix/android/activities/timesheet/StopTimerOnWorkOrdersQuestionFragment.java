package com.quabelix.android.activities.timesheet;

import com.quabelix.android.R;

/**
 * Asked before stopping when a work order is still not completed: Yes tells the target fragment
 * to open the work order list, No drops the stop.
 */
public class StopTimerOnWorkOrdersQuestionFragment extends YesNoQuestionFragment {

    @Override
    protected int getMessage() {
        return R.string.stop_timer_open_work_orders;
    }
}
