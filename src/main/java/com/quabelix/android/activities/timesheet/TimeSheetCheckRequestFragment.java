/*
 * Drives the timer start and stop flows for the time sheet screen from two options-menu items,
 * enabling them from the latest server check response. It fetches that response once the web API
 * is available, unless one was restored from saved state, and keeps the last good response in
 * mLastResponse. Each step of a flow is a dialog or an activity whose result comes back to
 * onActivityResult by request code. Every flow ends with REQUEST_PERFORM_EXTENDED_FLOW, which
 * refetches the check and asks the host activity to refresh its tabs. While resumed, it also keeps
 * GPS and network location updates registered.
 */
package com.quabelix.android.activities.timesheet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.activities.WorkOrderListActivity;
import com.quabelix.android.activities.stoptimer.TimerStopRequestFragment;
import com.quabelix.android.activities.stoptimer.WorkOrderTimerStopActivity;
import com.quabelix.android.fragments.WebApiFragment;
import com.quabelix.android.helpers.LocationAdapter;
import com.quabelix.android.services.ServerTalk;
import com.quabelix.android.services.periodic.LocationQueryService;

import java.util.List;

public class TimeSheetCheckRequestFragment extends WebApiFragment<TimeSheetCheckResponse> {
    /**
     * Request codes that onActivityResult tells apart; they only need to be distinct from each
     * other.
     */
    private static final int REQUEST_OPEN_WORK_ORDERS = 22;
    private static final int REQUEST_START_TIMER_QUESTION = 21;
    private static final int REQUEST_PERFORM_EXTENDED_FLOW = 20;
    private static final int REQUEST_COMMENT_QUESTION = 19;
    private static final int REQUEST_STOP_QUESTION = 18;

    private static final String STATE_PARCELABLE_LAST_RESPONSE = "state.parcelable.last_response";

    /**
     * One listener per provider; both are registered in onResume and removed in onPause.
     */
    private final LocationListener mGPS = new LocationAdapter();

    private final LocationListener mBTS = new LocationAdapter();

    /**
     * Null until the first check response arrives, and reset to null when a flow completes and a
     * refetch starts. The menu builder and both flows read it.
     */
    private TimeSheetCheckResponse mLastResponse;

    /**
     * Set in onAttach and cleared in onDetach, so it is only valid while attached.
     */
    private RefreshListener mListener;

    public TimeSheetCheckRequestFragment() {
        super(false);

        // Lets this viewless fragment add the start and stop items to the activity's menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // A restored response makes onApiAvailable skip the server request.
            mLastResponse = savedInstanceState.getParcelable(STATE_PARCELABLE_LAST_RESPONSE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(STATE_PARCELABLE_LAST_RESPONSE, mLastResponse);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement RefreshListener; attaching to any other activity fails
        // at once.
        if (activity instanceof RefreshListener) {
            mListener = (RefreshListener) activity;
        } else {
            throw new IllegalStateException();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        final LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        final List<String> providers = lm.getAllProviders();

        final String gps = LocationManager.GPS_PROVIDER;
        if (providers.contains(gps)) {
            // GPS updates come every second with no minimum distance. Network updates come every
            // 10 seconds and only after 100 metres of movement. Providers the device lacks are
            // skipped.
            lm.requestLocationUpdates(gps, 1000L, 0.0f, mGPS);
        }

        final String bts = LocationManager.NETWORK_PROVIDER;
        if (providers.contains(bts)) {
            lm.requestLocationUpdates(bts, 10000L, 100.0f, mBTS);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        final LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        lm.removeUpdates(mBTS);
        lm.removeUpdates(mGPS);
    }

    @Override
    protected void onApiAvailable(ServerTalk.WebApi webApi, boolean authenticated) {
        super.onApiAvailable(webApi, authenticated);

        // Fetches only when nothing is cached, so a restored or already received response is not
        // requested again.
        if (mLastResponse == null) {
            webApi.requestTimeSheetCheck(getResponseHandler());
        }
    }

    @Override
    protected synchronized TimeSheetCheckResponse onResponsePreprocessing(ServerTalk.WebApiMethod sentMethod,
            boolean authenticated, ServerTalk.ResponseContent content) {
        TimeSheetCheckResponse tscr = null;

        try {
            // A malformed or incomplete JSON body is logged through RB and yields null instead of
            // throwing.
            tscr = new TimeSheetCheckResponse(content.getJSON());
        } catch (Exception ex) {
            RB.handledException(ex);
        }

        return tscr;
    }

    @Override
    protected synchronized void onResponseContentReceived(ServerTalk.WebApiMethod sentMethod, boolean authenticated,
            ServerTalk.ResponseContent rawContent, TimeSheetCheckResponse response) {
        // A null response keeps the previous one. The menu is rebuilt either way so the item
        // states follow mLastResponse.
        if (response != null) {
            mLastResponse = response;
        }

        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.time_sheet, menu);

        // With no response yet, the items keep the enabled state given in the menu resource.
        if (mLastResponse != null) {
            menu.findItem(R.id.mi_timesheet_start_timer).setEnabled(mLastResponse.canStartTimer());
            menu.findItem(R.id.mi_timesheet_stop_timer).setEnabled(mLastResponse.canStopTimer());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean processed;

        processed = super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.mi_timesheet_stop_timer:
                stopTimer();
                break;
            case R.id.mi_timesheet_start_timer:
                startTimer();
                break;
            // Items other than the two timer items keep super's result; those two are always
            // reported as handled.
            default:
                return processed;
        }

        return true;
    }

    /**
     * Reads mLastResponse, so it expects a check response to be present. When an unfinished work
     * order or link is reported, the user is first asked about work orders, and a yes opens the
     * work order list. Otherwise a plain stop confirmation leads to performStopTimer.
     */
    private void stopTimer() {
        final DialogFragment dialog;
        final FragmentManager fm = getFragmentManager();

        // confirm timer stop
        if (mLastResponse.isReceiptListConfirmationRequired()) {
            // ask about uncompleted WOs before stopping
            dialog = new StopTimerOnWorkOrdersQuestionFragment();
            dialog.setTargetFragment(this, REQUEST_OPEN_WORK_ORDERS);
            dialog.show(fm, "stop_on_wo_question");
        } else {
            dialog = new StopTimerQuestionFragment();
            dialog.setTargetFragment(this, REQUEST_STOP_QUESTION);
            dialog.show(fm, "stop_question");
        }
    }

    private void startTimer() {
        // The dialog lists the timer types of the current response and returns the chosen tag
        // under REQUEST_START_TIMER_QUESTION.
        final DialogFragment dialog = TimeSheetActionSelectionFragment.newInstance(mLastResponse);

        dialog.setTargetFragment(this, REQUEST_START_TIMER_QUESTION);
        dialog.show(getFragmentManager(), "start_question");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK counts as a yes; any other result code is treated as no.
        final boolean got = resultCode == Activity.RESULT_OK;

        switch (requestCode) {
            case REQUEST_OPEN_WORK_ORDERS:
                if (got) {
                    startActivityForResult(new Intent(getActivity(), WorkOrderListActivity.class),
                            REQUEST_PERFORM_EXTENDED_FLOW);
                }
                break;
            case REQUEST_STOP_QUESTION:
                if (got) {
                    performStopTimer();
                }
                break;
            // Reached when no comment is required. A yes opens the stop activity in
            // description-only mode for the unfinished link. Any other answer stops the timer at
            // once through TimerStopRequestFragment, with the last known location and no comment.
            case REQUEST_COMMENT_QUESTION:
                if (got) {
                    // launch timer stop flow activity
                    startActivityForResult(WorkOrderTimerStopActivity
                            .createDescriptionOnlyMode(getActivity(), mLastResponse.getNotCompletedLinkPersonWorkOrderId()),
                            REQUEST_PERFORM_EXTENDED_FLOW);
                } else {
                    // launch stop dialog, timer stop will be performed without
                    // comment
                    final TimerStopRequestFragment.Builder fb = new TimerStopRequestFragment.Builder();
                    fb.trySetLinkPersonWorkOrderId(mLastResponse.getNotCompletedLinkPersonWorkOrderId());
                    fb.setLocation(LocationQueryService.getLastKnownLocation(getActivity()));

                    final TimerStopRequestFragment f = fb.build();
                    f.setTargetFragment(this, REQUEST_PERFORM_EXTENDED_FLOW);
                    f.show(getFragmentManager(), "request_stop_timer");
                }
                break;
            // Runs whatever the result code, since every flow ends here. Clearing mLastResponse
            // and rebuilding the menu returns the items to their resource states until the new
            // response arrives. If the web API is not available, nothing is refetched or
            // refreshed.
            case REQUEST_PERFORM_EXTENDED_FLOW:
                final ServerTalk.WebApi webApi = getWebApi();
                if (webApi != null) {
                    // refetching info from server
                    mLastResponse = null;
                    getActivity().supportInvalidateOptionsMenu();

                    webApi.requestTimeSheetCheck(getResponseHandler());

                    // refreshing tabs
                    mListener.onRefreshFragments();
                }
                break;
            case REQUEST_START_TIMER_QUESTION:
                // The tag picked in TimeSheetActionSelectionFragment becomes the action type of a
                // fresh timer start request, sent with the last known location.
                if (got) {

                    final TimerStartRequestFragment.Builder tsrfb = new TimerStartRequestFragment.Builder();
                    tsrfb.setFreshTimer(true);
                    tsrfb.setLocation(LocationQueryService.getLastKnownLocation(getActivity()));
                    tsrfb.setTimeSheetActionType(data
                            .getStringExtra(TimeSheetActionSelectionFragment.EXTRA_STRING_TIME_SHEET_ACTION_TAG));

                    final TimerStartRequestFragment fragment = tsrfb.build();
                    fragment.setTargetFragment(this, REQUEST_PERFORM_EXTENDED_FLOW);
                    fragment.show(getFragmentManager(), "request_start");

                }
                break;
            default:
                break;
        }
    }

    /**
     * Reached after the stop is confirmed. When a comment is required, it is collected in
     * WorkOrderTimerStopActivity. RECEIPTS mode is used, with the unfinished work order id, when
     * either id was reported; that id may be null if only a link id exists. Otherwise DESCRIPTION
     * mode is used with no work order id. When no comment is required, the user is asked whether
     * to add one.
     */
    private void performStopTimer() {
        // ask for comment in dialog or in timer stop activity
        if (mLastResponse.isCommentRequired()) {
            final WorkOrderTimerStopActivity.ActionMode mode;
            final Integer woId;

            if (mLastResponse.isReceiptListConfirmationRequired()) {
                mode = WorkOrderTimerStopActivity.ActionMode.RECEIPTS;
                woId = mLastResponse.getNotCompletedWorkOrderId();
            } else {
                mode = WorkOrderTimerStopActivity.ActionMode.DESCRIPTION;
                woId = null;
            }

            startActivityForResult(WorkOrderTimerStopActivity.createIntent(getActivity(), mode, woId,
                    mLastResponse.getNotCompletedLinkPersonWorkOrderId(), mLastResponse.isWhyNotCompletedRequired()),
                    REQUEST_PERFORM_EXTENDED_FLOW);
        } else {

            final DialogFragment dialog = new CommentQuestionFragment();
            dialog.setTargetFragment(this, REQUEST_COMMENT_QUESTION);
            dialog.show(getFragmentManager(), "comment_question");
        }
    }

    /**
     * Implemented by the host activity; called after each completed flow so its tab fragments
     * reload.
     */
    public interface RefreshListener {
        void onRefreshFragments();
    }
}
