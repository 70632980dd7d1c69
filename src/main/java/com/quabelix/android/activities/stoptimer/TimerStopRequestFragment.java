/*
 * Sends the stop-timer request to the server and reports the outcome. Callers fill a Builder whose
 * bundle becomes the fragment arguments, and onPerformApiRequest reads those same keys back to
 * build the call. The base class shows the progress dialog configured here. Once the fragment is
 * resumed, the base class passes the reply to onServerResponseReceivedWhenResumed, which shows a
 * toast or an error dialog and then informs either a target fragment or the host activity.
 */
package com.quabelix.android.activities.stoptimer;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.quabelix.android.R;
import com.quabelix.android.fragments.ApiRequestDialogFragment;
import com.quabelix.android.services.ServerTalk;

import java.util.Date;

public final class TimerStopRequestFragment extends ApiRequestDialogFragment
{
    private static final String ARG_LOCATION = "arg.location";
    private static final String ARG_STRING_WHY_NOT_COMPLETED = "arg.string.whyNotCompleted";
    private static final String ARG_STRING_SERVICE_CODE = "arg.string.serviceCode";
    private static final String ARG_STRING_DESCRIPTION = "arg.string.description";
    private static final String ARG_LONG_NEW_DATE = "arg.long.newDate";

    @Override
    protected void onPerformApiRequest(ServerTalk.WebApi webApi)
    {
        Bundle args = getArguments();
        // A stored value of 0 is sent as null, meaning no new completion date. That covers both an
        // unset date, since getLong then returns 0, and a date set exactly at time 0.
        long newDate = args.getLong(ARG_LONG_NEW_DATE);

        // The link id is sent only when its key was set; otherwise null is passed, so
        // trySetLinkPersonWorkOrderId(null) leaves it out.
        webApi.stopTimer(
                this,
                args.containsKey(WorkOrderTimerStopActivity.ARG_INT_LINK_PERSON_WORK_ORDER_ID) ? args.getInt(WorkOrderTimerStopActivity.ARG_INT_LINK_PERSON_WORK_ORDER_ID) : null,
                (Location) args.getParcelable(ARG_LOCATION),
                args.getString(ARG_STRING_DESCRIPTION),
                args.getString(ARG_STRING_WHY_NOT_COMPLETED),
                args.getString(ARG_STRING_SERVICE_CODE),
                newDate != 0 ? new Date(newDate) : null);
    }

    @Override
    protected MessageConfig onCreateProgressDialogConfig(Bundle arguments)
    {
        return new MessageConfig(
                getResources().getString(R.string.operation_in_progress),
                getResources().getString(R.string.stopping_timer));
    }

    @Override
    protected void onServerResponseReceivedWhenResumed(ServerTalk.WebApiMethod method, boolean success, ServerTalk.ResponseContent content)
    {
        // Success needs both a delivered reply and an OK server status.
        boolean statusOk = success && content.isStatusOK();

        if (statusOk)
        {
            String message = content.hasMessage() ? content.getMessage() : getResources().getString(R.string.timer_stopped);

            dismissAndShowToast(message);
        }
        else
        {
            // The server message is used only when a reply arrived; a transport failure falls back
            // to a generic text.
            String message = success && content.hasMessage() ? content.getMessage() : getResources().getString(R.string.operation_not_completed);

            dismissAndShowDialog(getResources().getString(R.string.operation_failed), message, true);
        }
        // A target fragment gets the result code whether or not the stop succeeded. Without a
        // target, only a success finishes the activity with RESULT_OK; after a failure the
        // activity stays open behind the error dialog.
        Fragment fragment = getTargetFragment();

        if (fragment != null)
        {
            fragment.onActivityResult(getTargetRequestCode(), statusOk ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        else if(statusOk)
        {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    public static final class Builder
    {
        /**
         * Every setter writes into this one bundle, and buildArguments returns it directly, so
         * calling setters again on the same Builder still changes bundles already handed out.
         */
        private final Bundle bundle = new Bundle();

        public Builder setLinkPersonWorkOrderId(int linkPersonWorkOrderId)
        {
            bundle.putInt(WorkOrderTimerStopActivity.ARG_INT_LINK_PERSON_WORK_ORDER_ID, linkPersonWorkOrderId);

            return this;
        }

        /**
         * Lets callers pass an optional id: null leaves the key absent, which onPerformApiRequest
         * sends as null.
         */
        public Builder trySetLinkPersonWorkOrderId(Integer linkPersonWorkOrderId)
        {
            if (linkPersonWorkOrderId != null)
            {
                return setLinkPersonWorkOrderId(linkPersonWorkOrderId);
            }

            return this;
        }

        public Builder setDescription(String description)
        {
            bundle.putString(ARG_STRING_DESCRIPTION, description);

            return this;
        }

        public Builder setServiceCode(String serviceCode)
        {
            bundle.putString(ARG_STRING_SERVICE_CODE, serviceCode);

            return this;
        }

        public Builder setLocation(Location location)
        {
            bundle.putParcelable(ARG_LOCATION, location);

            return this;
        }

        public Builder setWhyNotCompleted(String whyNotCompleted)
        {
            bundle.putString(ARG_STRING_WHY_NOT_COMPLETED, whyNotCompleted);

            return this;
        }

        /**
         * Delegates to the millis overload; a date whose time is 0 is later read as no date.
         */
        public Builder setNewCompletionDate(Date date)
        {
            return setNewCompletionDate(date.getTime());
        }

        public Builder setNewCompletionDate(long timeMillis)
        {
            bundle.putLong(ARG_LONG_NEW_DATE, timeMillis);

            return this;
        }

        public TimerStopRequestFragment build()
        {
            TimerStopRequestFragment fragment = new TimerStopRequestFragment();
            Bundle fragmentBundle = buildArguments();

            fragment.setArguments(fragmentBundle);

            return fragment;
        }

        public Bundle buildArguments()
        {
            // The description defaults to an empty string when no setter supplied one. A
            // description set explicitly to null stays null, because its key exists.
            if (!bundle.containsKey(ARG_STRING_DESCRIPTION))
            {
                bundle.putString(ARG_STRING_DESCRIPTION, "");
            }

            return bundle;
        }
    }
}
