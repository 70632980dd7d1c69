/*
 * Shows a list of timer alerts in a dialog and passes the user's choices back to the host
 * activity. The alerts travel through the fragment arguments: newInstance stores them, onCreate
 * reads them back into mIssues, and onCreateDialog binds them to a ListView through an
 * ObjectAdapter that calls renderView for each row. A row's resolve button reports that alert's
 * action through OnResolveClick, and the positive button asks the host to run the check again.
 * Both go through the listener captured in onAttach, so the host activity must implement
 * OnTimerIssueActionSelectedListener.
 */
package com.quabelix.android.activities.stoptimer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.quabelix.android.R;
import com.quabelix.android.activities.stoptimer.TimerAlert.Action;
import com.quabelix.android.data.visual.ObjectAdapter;

import java.util.ArrayList;

public class TimerIssueListFragment extends DialogFragment implements ObjectAdapter.ViewRenderer<TimerAlert>, DialogInterface.OnClickListener
{


    private static final String KEY_ISSUE_LIST = "key_issue_list";

    /**
     * Read from the arguments in onCreate, not from saved state, so it comes back with the
     * arguments when the fragment is re-created.
     */
    private ArrayList<TimerAlert> mIssues;

    /**
     * The list goes into the arguments bundle rather than a field so that it survives re-creation;
     * putParcelableArrayList requires TimerAlert to be Parcelable.
     */
    public static TimerIssueListFragment newInstance(ArrayList<TimerAlert> alerts)
    {
        TimerIssueListFragment fragment = new TimerIssueListFragment();

        Bundle arguments = new Bundle();

        arguments.putParcelableArrayList(KEY_ISSUE_LIST, alerts);

        fragment.setArguments(arguments);

        return fragment;
    }

    private OnTimerIssueActionSelectedListener mOnTimerIssueActionSelectedListener;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Fails at attach time rather than later, when a button click would otherwise hit a wrong
        // type or a null listener.
        if (!(activity instanceof OnTimerIssueActionSelectedListener))
        {
            throw new IllegalStateException(activity.getClass().getSimpleName() + " need to implement " + OnTimerIssueActionSelectedListener.class.getSimpleName());
        }

        mOnTimerIssueActionSelectedListener = (OnTimerIssueActionSelectedListener) activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Cleared so that the fragment holds no reference to a destroyed activity; a click that
        // arrives after detach would meet a null listener.
        mOnTimerIssueActionSelectedListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mIssues = getArguments().getParcelableArrayList(KEY_ISSUE_LIST);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ListView view = new ListView(getActivity());
        // The fragment itself is the renderer, so renderView below builds each row.
        ObjectAdapter<TimerAlert> adapter = new ObjectAdapter<>(this);

        adapter.setRange(mIssues);

        builder.setTitle(getResources().getString(R.string.review_issues));

        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setAdapter(adapter);

        builder.setView(view);

        // Passing this routes the positive click to onClick, which asks the host to check again;
        // the negative button has no listener, so it only dismisses the dialog.
        builder.setPositiveButton(getResources().getString(R.string.check_again), this);

        builder.setNegativeButton(getResources().getString(R.string.close), null);

        return builder.create();
    }

    @Override
    public View renderView(TimerAlert object, int index, View convertView, ViewGroup parent)
    {
        // The ListView recycles rows, so a new row is inflated only when there is none to reuse.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_timer_issue, parent, false);
        }

        TextView          issueTextView    = (TextView) convertView.findViewById(R.id.text_view_issue);
        View              resolveButton    = convertView.findViewById(R.id.button_resolve_issue);

        issueTextView.setText(object.getMessage());

        // Both branches set the listener and the visibility because a recycled row may still carry
        // the button state of an earlier alert. For example, a row that showed a resolve button
        // for one alert must hide the button and drop its listener when it is reused for an alert
        // whose action is Action.NONE.
        if (object.getAction() != Action.NONE)
        {
            resolveButton.setOnClickListener(new OnResolveClick(object.getAction()));
            resolveButton.setVisibility(View.VISIBLE);
        }
        else
        {
            resolveButton.setOnClickListener(null);
            resolveButton.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Only the positive button is handled here, since the negative button was given no
        // listener.
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            mOnTimerIssueActionSelectedListener.onRefreshTimerStopAlertsSelected();
        }
    }

    public interface OnTimerIssueActionSelectedListener
    {
        public void onTimerIssueActionSelected(Action action);

        public void onRefreshTimerStopAlertsSelected();
    }

    /**
     * Each instance holds one alert's action, so a click reports the action of the row it was
     * bound to when rendered.
     */
    private class OnResolveClick implements View.OnClickListener
    {


        private final Action mAction;

        public OnResolveClick(Action action)
        {
            mAction = action;
        }

        @Override
        public void onClick(View v)
        {
            mOnTimerIssueActionSelectedListener.onTimerIssueActionSelected(mAction);
        }
    }
}
