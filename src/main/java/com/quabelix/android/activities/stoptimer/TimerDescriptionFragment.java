/*
 * Collects a timer-stop description and service code, then shows a TimerStopRequestFragment with
 * arguments built from them. Service codes are loaded from the web API and fill the spinner.
 * Saving requires a description of at least three characters. If the arguments ask for a reason
 * the work wasn't completed, that screen runs first and its answer is merged into the request,
 * which is then sent from onResume. The built arguments are kept in mQueryBundle and saved with
 * instance state, so a later save reshows the request instead of rebuilding it.
 */
package com.quabelix.android.activities.stoptimer;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.data.ServiceCode;
import com.quabelix.android.fragments.WebApiFragment;
import com.quabelix.android.services.ServerTalk;
import com.quabelix.android.services.periodic.LocationQueryService;

import java.util.ArrayList;

public class TimerDescriptionFragment extends WebApiFragment<ArrayList<String>> {

	private static final String REQUEST_STOP_TIMER = "stop_request";

	private static final String ARG_QUERY_BUNDLE = "arg.bundle.query";


	public static TimerDescriptionFragment newInstance(Intent args) {
		TimerDescriptionFragment fragment = new TimerDescriptionFragment();
		fragment.setArguments(args.getExtras());
		return fragment;
	}

	private static final String REQUEST_CHECK_TIMER_STOP = "request_check_timer_stop";

	private Spinner mServiceCodes;
	private EditText mTimerDescription;
	private ArrayList<String> mServiceCodeList;
	/**
	 * Once set, save reshows the stop request with these arguments and skips validation.
	 */
	private Bundle mQueryBundle;
	/**
	 * Set when arguments are built in onActivityResult, so the dialog is shown from onResume. It
	 * is not saved with instance state.
	 */
	private boolean mQueryResume;

	private static final int REQUEST_WHY_NOT_COMPLETED = 18;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Restores built arguments so a save after recreation reuses them.
		if (savedInstanceState != null) {
			mQueryBundle = savedInstanceState.getBundle(ARG_QUERY_BUNDLE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mQueryBundle != null) {
			outState.putBundle(ARG_QUERY_BUNDLE, mQueryBundle);
		}
	}

	@Override
	protected void onApiAvailable(ServerTalk.WebApi api, boolean changed) {
		// Requests the codes on each API availability, with no check for codes already loaded.
		api.requestServiceCodesList(getResponseHandler());
	}

	/**
	 * On a parse error the exception is reported and null is returned, which hides the spinner.
	 */
	@Override
	protected ArrayList<String> onResponsePreprocessing(ServerTalk.WebApiMethod method, boolean success, ServerTalk.ResponseContent response) {
		try {
			return ServiceCode.getServiceCodes(response);
		} catch (Exception e) {
			RB.handledException(e);
		}

		return null;
	}

	@Override
	protected void onResponseContentReceived(ServerTalk.WebApiMethod method, boolean success, ServerTalk.ResponseContent response, ArrayList<String> result) {
		mServiceCodeList = result;
		updateUI();
	}


	/**
	 * Does nothing before onCreateView or after onDestroyView. Each call with codes builds a fresh
	 * adapter.
	 */
	private void updateUI() {
		if (mServiceCodes != null) {
			if (mServiceCodeList != null && !mServiceCodeList.isEmpty()) {
				mServiceCodes.setVisibility(View.VISIBLE);
				ArrayAdapter<String> serviceCodesAdapter = new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_spinner_item, mServiceCodeList);
				serviceCodesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				mServiceCodes.setAdapter(serviceCodesAdapter);
			} else {
				mServiceCodes.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.frg_timer_description, container, false);
		mTimerDescription = (EditText) result.findViewById(R.id.frg_edittext_timer_description);
		mServiceCodes = (Spinner) result.findViewById(R.id.frg_spinner_service_codes);

		updateUI();

		return result;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		mTimerDescription = null;
		mServiceCodes = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.stop_timer, menu);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK from the reason screen builds the request. Description and service code
		// are re-read from the views at this point, and a missing new job date defaults to 0.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_WHY_NOT_COMPLETED) {
				final String description = mTimerDescription.getText().toString();
				final String serviceCode = (String) mServiceCodes.getSelectedItem();
				final Location location = LocationQueryService.getLastKnownLocation(getActivity());
				mQueryBundle =
						new TimerStopRequestFragment.Builder()
								.trySetLinkPersonWorkOrderId(getLinkPersonWorkOrderId())
								.setDescription(description)
								.setServiceCode(serviceCode)
								.setLocation(location)
								.setWhyNotCompleted(data.getStringExtra("extra.string.whyNotCompleted"))
								.setNewCompletionDate(data.getLongExtra("extra.long.newJobDate", 0l))
									.buildArguments();
				mQueryResume = true;
			}
		}
	}

	/**
	 * Returns a boxed value that is null when the key is absent, unlike getInt, which would give
	 * 0.
	 */
	private Integer getLinkPersonWorkOrderId() {
		final Bundle args = getArguments();
		if (args.containsKey("arg.int.linkPersonWorkOrderId")) {
			return args.getInt("arg.int.linkPersonWorkOrderId");
		} else {
			return null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared after showing, so later resumes do not show the request again.
		if (mQueryBundle != null && mQueryResume) {
			performTimerStopRequest();
			mQueryResume = false;
		}
	}

	/**
	 * Shows the request as a dialog fragment, passing the held bundle as its arguments.
	 */
	private void performTimerStopRequest() {
		TimerStopRequestFragment fragment = new TimerStopRequestFragment();
		fragment.setArguments(mQueryBundle);
		fragment.show(getFragmentManager(), REQUEST_STOP_TIMER);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mi_frg_save_changes) {
			if (mQueryBundle != null) {
				performTimerStopRequest();
			} else {
				performSave();
			}
			return true;
		} else if (android.R.id.home == item.getItemId()) {
			getActivity().finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void performSave() {
		final String description = mTimerDescription.getText().toString();
		final String serviceCode = (String) mServiceCodes.getSelectedItem();
		// E.g. "ab" (length 2) is rejected with the error message, and "abc" passes.
		if (!TextUtils.isEmpty(description) && description.length() >= 3) {
			mTimerDescription.setError(null);
			// A missing key reads as false, so the request is built and shown right away.
			final boolean whyNotCompletedRequired = getArguments().getBoolean("arg.bool.whyNotCompletedRequired");
			if (whyNotCompletedRequired) {
				startActivityForResult(WorkOrderTimerStopActivity.changeMode(getActivity().getIntent(), WorkOrderTimerStopActivity.ActionMode.WHY_NOT_COMPLETED),
						REQUEST_WHY_NOT_COMPLETED);
			} else {
				final Location location = LocationQueryService.getLastKnownLocation(getActivity());
				TimerStopRequestFragment.Builder builder = new TimerStopRequestFragment.Builder();
				builder.trySetLinkPersonWorkOrderId(getLinkPersonWorkOrderId())
						.setDescription(description)
						.setServiceCode(serviceCode)
						.setLocation(location);
				mQueryBundle = builder.buildArguments();
				performTimerStopRequest();
			}
		} else {
			mTimerDescription.setError(getResources().getString(R.string.description_required));
		}
	}


}
