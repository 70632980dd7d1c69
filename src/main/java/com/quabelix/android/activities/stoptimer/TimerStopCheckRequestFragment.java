/*
 * Asks the server whether the timer can be stopped, turns the reply into a list of TimerAlert
 * objects and passes the list to the host activity. The request starts when the base class reports
 * that the web API is available. The reply is parsed in onResponsePreprocessing and delivered in
 * onResponseContentReceived. Together, mIsPendingRequest and mAlertList decide whether a new
 * request is sent and whether the progress dialog is shown. After any reply the fragment removes
 * itself, so each instance serves one check, and the host activity must implement
 * OnTimerStopCheckResultListener.
 */
package com.quabelix.android.activities.stoptimer;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.fragments.MessageDialogFragment;
import com.quabelix.android.fragments.ProgressDialogFragment;
import com.quabelix.android.fragments.WebApiFragment;
import com.quabelix.android.services.ServerTalk;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimerStopCheckRequestFragment extends WebApiFragment<ArrayList<TimerAlert>>
{
    private static final String KEY_STATE_ARRAYLIST_ISSUES = "key_state_arraylist_issues";

    private static final String FRAGMENT_PROGRESS        = "fragment_progress";
    private static final String FRAGMENT_ERROR_MESSAGE   = "fragment_error_message";

    private OnTimerStopCheckResultListener mOnTimerStopCheckResultListener;

    /**
     * True from the moment the request is sent until a reply arrives; it is not written to the
     * instance state.
     */
    private boolean mIsPendingRequest;

    /**
     * Null until a successful reply arrives. Once set, it blocks further requests and is kept
     * across re-creation through the saved state.
     */
    private ArrayList<TimerAlert> mAlertList;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        if (!(activity instanceof OnTimerStopCheckResultListener))
        {
            throw new IllegalStateException("Must implement: " + OnTimerStopCheckResultListener.class.getSimpleName());
        }

        mOnTimerStopCheckResultListener = (OnTimerStopCheckResultListener) activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        mOnTimerStopCheckResultListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            mAlertList = savedInstanceState.getParcelableArrayList(KEY_STATE_ARRAYLIST_ISSUES);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (mAlertList != null)
        {
            outState.putParcelableArrayList(KEY_STATE_ARRAYLIST_ISSUES, mAlertList);
        }
    }

    @Override
    protected void onApiAvailable(ServerTalk.WebApi api, boolean resultPending)
    {
        // Prevents a second request when the API becomes available again while a request is in
        // flight or a result is already held.
        if(mAlertList != null || mIsPendingRequest)
        {
            return;
        }
        api.requestStopTimerCheck(getResponseHandler());

        mIsPendingRequest = true;

        // The pending flag must already be set when this runs, or the progress dialog would not be
        // shown.
        updateDialogState();
    }

    @Override
    protected synchronized ArrayList<TimerAlert> onResponsePreprocessing(ServerTalk.WebApiMethod method, boolean success, ServerTalk.ResponseContent content)
    {
        // A reply counts only if the transport succeeded and the server status is OK; anything
        // else falls through and returns null.
        success = success && content.isStatusOK();
        try
        {
            if (success)
            {
                JSONObject response = content.getJSON().getJSONObject("response");
                ArrayList<TimerAlert> alerts;

                // A successful reply without an "issues" key yields an empty list, not null, so
                // the listener is still told that the check passed with no alerts. A reply with
                // two issue objects yields two alerts, in server order.
                alerts = new ArrayList<>();
                if(response.has("issues"))
                {
                    JSONArray issues = response.getJSONArray("issues");
                    final int s = issues.length();
                    for(int i = 0; i < s; i++)
                    {
                        alerts.add(new TimerAlert(issues.getJSONObject(i)));
                    }
                }

                return alerts;
            }
        }
        catch (Exception e)
        {
            // Any parse error, such as a missing "response" object or a malformed issue, is
            // reported and then returns null, which the delivery step treats as a failure.
            RB.handledException(e);
        }
        return null;
    }

    @Override
    protected synchronized void onResponseContentReceived(ServerTalk.WebApiMethod method, boolean success, ServerTalk.ResponseContent content, ArrayList<TimerAlert> processedContent)
    {
        super.onResponseContentReceived(method, success, content, processedContent);

        mIsPendingRequest = false;

        // Null means failure. The error text is the server message when the transport succeeded
        // and the reply carries one, and a generic retry message otherwise.
        if(processedContent != null)
        {
            mAlertList = processedContent;
            mOnTimerStopCheckResultListener.onTimerStopCheckResult(TimerStopCheckRequestFragment.this, mAlertList);
        }
        else
        {
            String message = success && content.hasMessage() ? content.getMessage() : getResources().getString(R.string.operation_failed_try_again);

            showError(message);
        }

        // The fragment removes itself after every reply, successful or not, so a new check needs a
        // new instance.
        getFragmentManager().beginTransaction().remove(TimerStopCheckRequestFragment.this).commit();

        // Runs after the pending flag is cleared, so any progress dialog that is showing gets
        // dismissed.
        updateDialogState();
    }

    @Override
    public void onResume()
    {
        super.onResume();


        // Applies dialog changes that were skipped while the fragment was not resumed.
        updateDialogState();
    }

    private void updateDialogState()
    {

        // Showing or dismissing dialog fragments waits until the fragment is resumed; onResume
        // calls this method again.
        if(!isResumed())
        {
            return;
        }

        FragmentManager    fm       = getFragmentManager();
        // The progress dialog is found by tag, so a dialog restored by the fragment manager is
        // reused instead of being shown a second time.
        DialogFragment     fragment = (DialogFragment) fm.findFragmentByTag(FRAGMENT_PROGRESS);

        if(fragment == null)
        {
            if(mIsPendingRequest)
            {
                fragment = new ProgressDialogFragment.Builder()
                                                     .setTitle(getResources().getString(R.string.performing_request))
                                                     .setMessage(getResources().getString(R.string.checking_timer_condition))
                                                     .build();

                fragment.show(fm, FRAGMENT_PROGRESS);
            }
        }
        else
        {
            if(!mIsPendingRequest)
                fragment.dismiss();
        }
    }

    private void showError(String message)
    {
        DialogFragment fragment = new MessageDialogFragment.Builder()
                                                           .setIsError(true)
                                                           .setTitle(getResources().getString(R.string.information))
                                                           .setMessage(message)
                                                           .build();

        fragment.show(getFragmentManager(), FRAGMENT_ERROR_MESSAGE);
    }

    public interface OnTimerStopCheckResultListener
    {
        public void onTimerStopCheckResult(TimerStopCheckRequestFragment source, ArrayList<TimerAlert> alerts);
    }

}
