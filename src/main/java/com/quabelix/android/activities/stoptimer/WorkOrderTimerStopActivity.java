/*
 * Hosts one step of stopping a work order timer, chosen by the mode in the launching intent.
 * createIntent and its helpers write the mode as an ActionMode ordinal plus optional ids. onCreate
 * reads the ordinal back, titles the action bar and adds the matching fragment, passing it the
 * same intent.
 */
package com.quabelix.android.activities.stoptimer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.quabelix.android.R;

public class WorkOrderTimerStopActivity extends AppCompatActivity
{
    public static final String ARG_BOOL_WHY_NOT_COMPLETED_REQUIRED = "arg.bool.whyNotCompletedRequired";
    public static final String ARG_INT_WORK_ORDER_ID = "arg.int.workOrderId";
    public static final String ARG_INT_LINK_PERSON_WORK_ORDER_ID = "arg.int.linkPersonWorkOrderId";
    public static final String EXTRA_INT_MODE = "extra.int.mode";

    /**
     * Result extras that WhyNotCompletedDescriptionFragment returns with RESULT_OK.
     */
    public static final String EXTRA_STRING_WHY_NOT_COMPLETED = "extra.string.whyNotCompleted";
    public static final String EXTRA_LONG_NEW_JOB_DATE = "extra.long.newJobDate";
    private ActionMode mMode;

    /**
     * Modes travel in intents as ordinals, so reordering these constants changes what existing
     * intents mean.
     */
    public enum ActionMode
    {
        RECEIPTS("Review receipts"),
        DESCRIPTION("Stop timer"),
        WHY_NOT_COMPLETED("Stop timer");

        public final String title;

        private ActionMode(String title)
        {
            this.title = title;
        }
    }

    /**
     * Ids are written only when non-null, so a receiver tells an absent id from any int value by
     * checking for the key.
     */
    public static final Intent createIntent(Context source, ActionMode mode, Integer workOrderId, Integer linkId, boolean whyNotCompletedRequired)
    {
        Intent intent = new Intent(source, WorkOrderTimerStopActivity.class)
                .putExtra(EXTRA_INT_MODE, mode.ordinal())
                .putExtra(ARG_BOOL_WHY_NOT_COMPLETED_REQUIRED, whyNotCompletedRequired);

        if (workOrderId != null)
        {
            intent.putExtra(ARG_INT_WORK_ORDER_ID, workOrderId);
        }
        if (linkId != null)
        {
            intent.putExtra(ARG_INT_LINK_PERSON_WORK_ORDER_ID, linkId);
        }

        return intent;
    }

    public static Intent createDescriptionOnlyMode(Context source, Integer linkId)
    {
        return createIntent(source, ActionMode.DESCRIPTION, null, linkId, false);
    }

    /**
     * Copies the intent with all its extras and overwrites only the mode, so the next step keeps
     * the ids and the flag.
     */
    public static final Intent changeMode(Intent sample, ActionMode mode)
    {
        return new Intent(sample).putExtra(EXTRA_INT_MODE, mode.ordinal());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stop_timer);

        Intent intent = getIntent();

        // The intent must carry a mode: a missing extra gives -1, which is out of range for
        // values() and throws.
        mMode = ActionMode.values()[intent.getIntExtra(EXTRA_INT_MODE, -1)];

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(mMode.title);

        // After re-creation the fragment manager restores the fragment already added, so adding
        // another here would stack a duplicate.
        if (savedInstanceState != null)
        {
            return;
        }

        if (mMode == ActionMode.DESCRIPTION)
        {

            getSupportFragmentManager().beginTransaction().add(R.id.frg_activity_stop, TimerDescriptionFragment.newInstance(intent)).commit();
        }
        else if (mMode == ActionMode.WHY_NOT_COMPLETED)
        {

            getSupportFragmentManager().beginTransaction().add(R.id.frg_activity_stop, WhyNotCompletedDescriptionFragment.newInstance(intent)).commit();
        }
        else if (mMode == ActionMode.RECEIPTS)
        {

            getSupportFragmentManager().beginTransaction().add(R.id.frg_activity_stop, ReceiptListFragment.newInstance(intent)).commit();
        }
    }
}
