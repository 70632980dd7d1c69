package com.quabelix.android.activities.timesheet;

import android.os.Bundle;

import com.quabelix.android.R;

/**
 * Asks whether to add a comment before the timer stops. Both answers go to the target fragment:
 * Yes opens the comment screen, No stops the timer without a comment.
 */
public class CommentQuestionFragment extends YesNoQuestionFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back would end the stop flow without either answer, so only the two buttons close it.
        setCancelable(false);
    }

    @Override
    protected int getMessage() {
        return R.string.want_to_add_description;
    }
}
