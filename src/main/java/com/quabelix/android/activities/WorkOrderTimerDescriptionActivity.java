/*
 * Collects the text a worker enters when stopping a work order timer and returns it to the caller
 * as one description string. onCreate reads the flags from intent extras, restores any chosen date
 * from saved state and shows a progress dialog. When the API becomes available, onApiAvailable
 * requests the service code list, and onServerResponse dismisses the dialog and fills the spinner
 * with the codes. onButtonClick handles save, date picking and any other button. Save validates
 * the input according to the flags, then finishes with RESULT_FIRST_USER and the extras
 * done_action_code (44) and description. mCalendar and mDateChosen are shared by the date picker
 * callback, the save check and onSaveInstanceState.
 */
package com.quabelix.android.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.data.ServiceCode;
import com.quabelix.android.helpers.FsDate;
import com.quabelix.android.helpers.GuiUtils;
import com.quabelix.android.helpers.Log;
import com.quabelix.android.objects.WorkOrder;
import com.quabelix.android.services.ServerTalk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;

public class WorkOrderTimerDescriptionActivity extends ApiConnectedActivity {
	/**
	 * The initial value is replaced in onCreate by the "comment_required" extra, which reads as
	 * false when absent.
	 */
	private boolean isCommentRequiredToStopTimer = true;
	boolean isCompleted = true;
	public static final String KEY_COMPLETED = "not_completed";
	private static final String KEY_DATE_TIME = "long.datetime";
	private static final String KEY_DATE_CHOSEN = "bool.date_chosen";

	WorkOrder work_order = null;
	int link_person_wo_id;
	EditText whyNotCompleted;
	private Button mButtonChangeDate;
	Dialog progress;

	private Calendar mCalendar;
	private boolean mDateChosen;
	boolean hasWorkTimerStarted;
	private static final String SELECT_SERVICE_TAG = "Select service tag";
	Spinner serviceCodesSpinner;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.work_order_timer_add_description);
		
		mButtonChangeDate = (Button) findViewById(R.id.work_order_timer_new_date);
		
		mCalendar = Calendar.getInstance();
		// Restores the saved time, or uses now, then truncates it to midnight. For example,
		// 14:37:12.500 becomes 00:00:00.000 on the same day.
		mCalendar.setTimeInMillis(savedInstanceState != null ? savedInstanceState.getLong(KEY_DATE_TIME) : System.currentTimeMillis());
		mCalendar.set(Calendar.MILLISECOND, 0);
		mCalendar.set(Calendar.SECOND, 0);	
		mCalendar.set(Calendar.HOUR_OF_DAY, 0);
		mCalendar.set(Calendar.MINUTE, 0);		
		
		// The button text is set only on restore; on a fresh start it keeps its layout text until
		// a date is picked.
		if (savedInstanceState != null) {
			updateButtonDate();
			mDateChosen = savedInstanceState.getBoolean(KEY_DATE_CHOSEN);
		}

		Bundle b = getIntent().getExtras();
		// Without extras none of the flags can be read, so the screen closes and return skips the
		// rest of setup.
		if (b == null) {
			finish();
			return;
		}
		link_person_wo_id = b.getInt("link_person_wo_id");
		isCommentRequiredToStopTimer = b.getBoolean("comment_required");

		isCompleted = b.getBoolean(KEY_COMPLETED);
		hasWorkTimerStarted = b.getBoolean("has_work_timer_started", false);
		
		TextView workOrderTimerLabel = (TextView) findViewById(R.id.work_order_timer_label);
		if (isCommentRequiredToStopTimer) {
			workOrderTimerLabel.setText(getResources().getString(R.string.describe_completed_work));
			workOrderTimerLabel.setVisibility(View.VISIBLE);
		}
		
		whyNotCompleted = (EditText) findViewById(R.id.work_order_timer_description_why_not_completed);

		// The resume date button and the reason field are shown only when the work is not
		// completed and the timer had started.
		if (isCompleted || !hasWorkTimerStarted) {
			((Button)findViewById(R.id.work_order_timer_new_date)).setVisibility(View.GONE);
			whyNotCompleted.setVisibility(View.GONE);
		}
		
		serviceCodesSpinner = (Spinner) findViewById(R.id.work_order_timer_add_description_add_service_code);
		// This stays up until onServerResponse dismisses it, whether or not the request succeeded,
		// or until the screen is destroyed.
		progress = ProgressDialog.show(this, null, getResources().getString(R.string.please_wait2));
	}

	private void updateButtonDate() {
		mButtonChangeDate.setText(new FsDate(mCalendar.getTime()).toUsString());
	}

	@Override
	protected void onDestroy() {
		// Dismisses the dialog here so that it does not outlive the activity's window.
		GuiUtils.dismissSafe(progress);
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The time is stored in milliseconds; onCreate truncates it to midnight again on restore.
		outState.putLong(KEY_DATE_TIME, mCalendar.getTimeInMillis());
		outState.putBoolean(KEY_DATE_CHOSEN, mDateChosen);		
	}

	public void onButtonClick(View v) {
		boolean resultOk = true;
		switch (v.getId()) {
		case R.id.work_order_timer_btn_save:
			String description = ((EditText)findViewById(R.id.work_order_timer_description)).getText().toString();
			// When the work is not completed but the timer never started, nothing is checked and
			// the raw description is returned.
			if (!isCompleted) {
				EditText why_not_completed_view = ((EditText)findViewById(R.id.work_order_timer_description_why_not_completed));
				if (hasWorkTimerStarted) {
					// The checks run in order and only the first failure shows a toast; a
					// description such as "ok" (2 characters) fails when a comment is required.
					if (isCommentRequiredToStopTimer && (description.length() < 3)) {
						resultOk = false;
						Toast.makeText(v.getContext(), this.getResources().getString(R.string.description_required), Toast.LENGTH_LONG).show();
					}
					else if (why_not_completed_view.getText().length() < 3) {
						resultOk = false;
						Toast.makeText(v.getContext(), this.getResources().getString(R.string.why_stopped_timer), Toast.LENGTH_LONG).show();
					}
					else if (!mDateChosen) {
						resultOk = false;
						Toast.makeText(v.getContext(), this.getResources().getString(R.string.select_when_you_will_resume_work), Toast.LENGTH_LONG).show();
					}
					// The formatted string is built even after a failed check, but it is returned
					// only while resultOk stays true. For example, "Fixed pump" and "No parts"
					// become "DESCRIPTION: Fixed pump WHY_NOT_COMPLETED: No parts NEW_DATE: "
					// followed by the API date.
					description =  String.format("DESCRIPTION: %s WHY_NOT_COMPLETED: %s NEW_DATE: %s", 
							((EditText)findViewById(R.id.work_order_timer_description)).getText(), 
							why_not_completed_view.getText(), 
							new FsDate(mCalendar.getTime()).toApiString());
					String serviceCodeTag = (String) this.serviceCodesSpinner.getSelectedItem();
					// A real code is prefixed in double angle brackets, for example
					// "<<A1>>DESCRIPTION: ..."; the placeholder entry adds nothing.
					if (!SELECT_SERVICE_TAG.equals(serviceCodeTag)) {
						description = "<<" + serviceCodeTag + ">>" + description;
					}
				}
			}
			else	// completed task
				if (isCommentRequiredToStopTimer && (description.length() < 3)) {
					resultOk = false;
					Toast.makeText(v.getContext(), this.getResources().getString(R.string.description_required), Toast.LENGTH_LONG).show();
				}
			if(resultOk){
				Intent i = new Intent();
				Log.i("WO_INFO", "Backing to WO Info with resultCode:44");
				// The caller reads this action code and the description from the result intent.
				i.putExtra("done_action_code", 44);
				i.putExtra("description", description);
				setResult(RESULT_FIRST_USER, i);
				finish();
			}
			break;
		case R.id.work_order_timer_new_date:
			// The picker opens on the date currently held in mCalendar.
			final DatePickerDialog datePicker = new DatePickerDialog(WorkOrderTimerDescriptionActivity.this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
					// Stores the picked date at midnight, using the zero-based month that
					// DatePicker supplies.
					mCalendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
					mCalendar.set(Calendar.MILLISECOND, 0);
					
					mDateChosen = true;
					updateButtonDate();
				}
	        }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
			datePicker.setOwnerActivity(this);
			datePicker.show();		
			break;
		// Any other button wired to this handler closes the screen without setting a result, so
		// the caller gets the default RESULT_CANCELED.
		default:
			finish();
			break;
		}
	}
	
	/**
	 * The placeholder always occupies index 0, so the codes "A" and "B" give ["Select service
	 * tag", "A", "B"]. The adapter is set through runOnUiThread so that this method can be called
	 * from a non-UI thread.
	 */
	private synchronized void fillSpinnerData(final Spinner spinner, ArrayList<ServiceCode> serviceCodes) {
		final String[] codes = new String[serviceCodes.size() + 1];
		codes[0] = SELECT_SERVICE_TAG;
		for (int j = 0; j < serviceCodes.size(); j++) {
			codes[j + 1] = serviceCodes.get(j).getCode();
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (WorkOrderTimerDescriptionActivity.this) {
			        ArrayAdapter<String> adapter = new ArrayAdapter<String>(WorkOrderTimerDescriptionActivity.this, android.R.layout.simple_spinner_item, codes);
			        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			        spinner.setAdapter(adapter);
				}
			}
		});
	}

	@Override
	public void onServerResponse(ServerTalk.WebApiMethod m, boolean success, ServerTalk.ResponseContent content) {
		// The dialog is dismissed first, whatever the outcome of the request.
		GuiUtils.dismissSafe(progress);
		ArrayList<ServiceCode> serviceCodes = new ArrayList<ServiceCode>();
		// Any parse error, including a missing "response" or "service_codes" key, leaves the list
		// empty. The finally block still fills the spinner, which then holds only the placeholder.
		try {
			JSONObject responseObj = content.getJSON().getJSONObject("response");
			JSONArray data = responseObj.getJSONArray("service_codes");
			serviceCodes.addAll(ServiceCode.getJsonArray(data));
		} 
		catch (Exception e) {
			RB.handledException(e);
		}
		finally {
			fillSpinnerData(serviceCodesSpinner, serviceCodes);
		}
	}

	@Override
	protected void onApiAvailable(ServerTalk.WebApi api) {
		ServerTalk.WebApi srv = api;
		// This is the only request this activity issues, so onServerResponse does not check which
		// method answered.
		srv.requestServiceCodesList(this);		
	}
}
