/*
 * Runs a start-timer call to the server behind a progress dialog, with its inputs carried in the
 * fragment arguments that Builder fills. When the reply arrives it shows a toast or an error
 * dialog. It then reports the outcome to the target fragment if one is set, or otherwise finishes
 * the hosting activity on success.
 */
package com.quabelix.android.activities.timesheet;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.quabelix.android.R;
import com.quabelix.android.fragments.ApiRequestDialogFragment;
import com.quabelix.android.services.ServerTalk;

public final class TimerStartRequestFragment extends ApiRequestDialogFragment
{
	private static final String ARG_BOOL_FRESH_TIMER = "arg.bool.freshTimer";
	private static final String ARG_STRING_TIME_SHEET_ACTION_TYPE = "arg.string.timeSheetActionType";
	private static final String ARG_INT_LINK_PERSON_WORK_ORDER_ID = "arg.int.linkPersonWorkOrderId";
	private static final String ARG_LOCATION = "arg.parcelable.location";

	@Override
	protected void onPerformApiRequest( final ServerTalk.WebApi server )
	{
		final Bundle args = getArguments();
		// containsKey keeps an unset id as null rather than the 0 that getInt would return, so the
		// call can tell a missing link from id 0; an unset fresh-timer flag reads as false and an
		// unset location as null.
		final Integer linkPersonWorkOrderId = args.containsKey( ARG_INT_LINK_PERSON_WORK_ORDER_ID ) ? args
				.getInt( ARG_INT_LINK_PERSON_WORK_ORDER_ID ) : null;
		server.startTimer( this, args.getBoolean( ARG_BOOL_FRESH_TIMER ),
				args.getString( ARG_STRING_TIME_SHEET_ACTION_TYPE ), linkPersonWorkOrderId,
				( Location ) args.getParcelable( ARG_LOCATION ) );
	}

	@Override
	protected MessageConfig onCreateProgressDialogConfig( final Bundle savedInstanceState )
	{
		return new MessageConfig( getResources().getString( R.string.operation_in_progress ),
				getResources().getString( R.string.starting_timer ) );
	}

	@Override
	protected void onServerResponseReceivedWhenResumed( final ServerTalk.WebApiMethod method,
			final boolean hasResponseContent, final ServerTalk.ResponseContent rc )
	{
		// Success needs both a response body and an OK status; without a body the short-circuit
		// means rc is never asked for a message.
		final boolean success = hasResponseContent && rc.isStatusOK();
		if ( success )
			dismissAndShowToast( rc.hasMessage() ? rc.getMessage() : getResources().getString( R.string.timer_started ) );
		else
			dismissAndShowDialog( getResources().getString( R.string.operation_failed ), hasResponseContent
					&& rc.hasMessage() ? rc.getMessage() : getResources().getString( R.string.operation_not_completed ),
					true );
		// With a target fragment, both outcomes are reported through onActivityResult with no
		// data; without one, only success closes the activity with RESULT_OK, and a failure leaves
		// it open.
		final Fragment target = getTargetFragment();
		if ( target != null )
			target.onActivityResult( getTargetRequestCode(), success ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
					null );
		else if ( success )
		{
			getActivity().setResult( Activity.RESULT_OK );
			getActivity().finish();
		}
	}

	public static final class Builder
	{
		private final Bundle b = new Bundle();

		public Builder setFreshTimer( final boolean freshTimer )
		{
			b.putBoolean( ARG_BOOL_FRESH_TIMER, freshTimer );
			return this;
		}

		public Builder setTimeSheetActionType( final String timeSheetActionType )
		{
			b.putString( ARG_STRING_TIME_SHEET_ACTION_TYPE, timeSheetActionType );
			return this;
		}

		public Builder setLinkPersonWorkOrderId( final int linkPersonWorkOrderId )
		{
			b.putInt( ARG_INT_LINK_PERSON_WORK_ORDER_ID, linkPersonWorkOrderId );
			return this;
		}

		public Builder setLocation( final Location location )
		{
			b.putParcelable( ARG_LOCATION, location );
			return this;
		}

		public TimerStartRequestFragment build()
		{
			final TimerStartRequestFragment f = new TimerStartRequestFragment();
			f.setArguments( b );
			return f;
		}

		/**
		 * Returns the builder's own Bundle, not a copy, so later setter calls still change it.
		 */
		public Bundle buildArguments()
		{
			return b;
		}
	}
}
