/*
 * Lets the user put a work order on hold until a future date and time, with a required reason, and
 * sends the request through a dialog fragment that calls the API. onCreate reads the work order id
 * and link person id from the launching intent, which createIntent builds, and closes the screen
 * if either is missing. The save menu item runs checkAndSave, which checks the reason and the
 * chosen time, then packs both ids, the reason and the time into the arguments of
 * PutWoSleepWorkFragment. That fragment reads those arguments in onPerformApiRequest. On success
 * it sets RESULT_OK on the host activity and finishes it; on failure it shows an error dialog and
 * leaves the screen open.
 */
package com.quabelix.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.fragments.ApiRequestDialogFragment;
import com.quabelix.android.fragments.DateTimePickerFragment;
import com.quabelix.android.objects.WorkOrder;
import com.quabelix.android.services.ServerTalk;

import java.util.Date;

/**
 * Work order sleep Activity
 */
public class WorkOrderSleepActivity extends ApiConnectedSherlockActivity implements DateTimePickerFragment.OnDateTimeChangeListener {

	/**
	 * Key for the selected sleep date passed to the request fragment
	 */
    public static final String KEY_SLEEP_DATE = "sleep_date";

    /**
     * Key for work order id extra to be passed to the Activity 
     */
	public static final String KEY_WO_ID = "work_order_id";
	
	/**
	 * Key for LinkPersonWoId extra to be passed to the Activity 
	 */
	public static final String KEY_LINK_PERSON_WO_ID = "link_person_wo_id";
	
	/**
	 * Key for the sleep reason passed to the request fragment
	 */
	public static final String KEY_REASON = "sleep_reason";

    private EditText mReason;
    /**
     * Both ids hold -1 when the matching intent extra is absent, and onCreate treats that value as
     * missing.
     */
    private int mLinkPersonWoId;
    private int mWorkOrderId;

    /**
     * Comes from the layout; checkAndSave reads its getSelectedDate() value at save time.
     */
    private DateTimePickerFragment mDateTimePicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_order_sleep);

        mReason = (EditText) findViewById(R.id.edittext_reason);
		ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
        ab.setTitle(getResources().getString(R.string.put_wo_on_hold));
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setIcon(MyApplication.getInstance().getIcon());
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);

		mDateTimePicker = (DateTimePickerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_datetime_picker);
		
		Intent i = getIntent();
		mLinkPersonWoId = i.getIntExtra(KEY_LINK_PERSON_WO_ID, -1);
		mWorkOrderId = i.getIntExtra(KEY_WO_ID, -1);
		// finish() only schedules the activity to close, so the debug line below still runs and
		// onCreate returns normally.
		if(mLinkPersonWoId == -1 || mWorkOrderId == -1){
			finish();
			RB.debug("intent_failure wo_put_sleep");
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.work_order_sleep, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is returned only when the item is neither the home arrow nor the
		// save item.
		boolean retval = super.onOptionsItemSelected(item);
		int itemId = item.getItemId();
		if(android.R.id.home == itemId){
			finish();
			return true;
		}
		switch(itemId){
		case R.id.mi_save:
			checkAndSave();
			return true;
		}
		return retval;
	}
	
	private void checkAndSave(){
		
		// isEmpty is true only for null or zero length, so a reason made only of spaces passes
		// this check.
		if(TextUtils.isEmpty(mReason.getEditableText())){
			mReason.setError(getResources().getString(R.string.field_cannot_be_empty));
			return;
		}

		// Check that sleep date is from future
		long currentTime = System.currentTimeMillis();
		long selectedTime = mDateTimePicker.getSelectedDate();

		// The comparison is strict, so a time equal to the current millisecond is rejected and the
		// toast is shown instead.
		if (selectedTime > currentTime){
			PutWoSleepWorkFragment fragment = new PutWoSleepWorkFragment();
			
			// The Intent only serves as a builder here, and getExtras() below supplies its bundle
			// as the fragment arguments.
			Intent arguments = new Intent()
				.putExtra(KEY_LINK_PERSON_WO_ID, mLinkPersonWoId)
				.putExtra(KEY_WO_ID, mWorkOrderId)
				.putExtra(KEY_REASON, mReason.getEditableText().toString())
                .putExtra(KEY_SLEEP_DATE, selectedTime);
			fragment.setArguments(arguments.getExtras());
			fragment.show(getSupportFragmentManager(), "perform_action");
		}
		else {
			Toast t = Toast.makeText(this, getResources().getString(R.string.put_wo_on_hold_till_tomorrow), Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}
	}
	
	/**
	 * Returns intent that starts WorkOrderSleepActivity 
	 */
	public static Intent createIntent(Context c, WorkOrder wo){
		// Sets exactly the two extras that onCreate requires; if either field is -1 the new screen
		// closes at once.
		return new Intent(c, WorkOrderSleepActivity.class)
			.putExtra(KEY_WO_ID, wo.work_order_id)
			.putExtra(KEY_LINK_PERSON_WO_ID, wo.link_person_wo_id);
	}

	/**
	 * Picker changes are not tracked here, because checkAndSave reads the selection from the
	 * picker directly.
	 */
	@Override
	public void onDateTimeChanged(DateTimePickerFragment dialog, long time) {
	
	}

	/**
	 * Fragment that puts the work order on hold
	 */
	public static class PutWoSleepWorkFragment extends ApiRequestDialogFragment {

		@Override
		protected void onPerformApiRequest(ServerTalk.WebApi api) {
            Bundle arguments = getArguments();
            // The 0 defaults apply only if an argument is absent, but checkAndSave always sets all
            // four keys.
            api.putWorkOrderToSleep(this,
                    arguments.getInt(KEY_WO_ID, 0),
                    arguments.getInt(KEY_LINK_PERSON_WO_ID, 0),
                    new Date(arguments.getLong(KEY_SLEEP_DATE, 0)),
                    arguments.getString(KEY_REASON)
            );
		}

		@Override
		protected MessageConfig onCreateProgressDialogConfig(Bundle arguments) {
			MessageConfig mc = new MessageConfig(null, getResources().getString(R.string.performing_action));
			return mc;
		}

		@Override
		protected void onServerResponseReceivedWhenResumed(final ServerTalk.WebApiMethod m, boolean isSuccess, final ServerTalk.ResponseContent content) {
			// The failure dialog appears when the transport failed or when the server reported a
			// non-OK status.
			if(!isSuccess || !content.isStatusOK()){
				dismissAndShowDialog(getResources().getString(R.string.operation_failed), getResources().getString(R.string.operation_couldnot_be_completed), true);
			}
			else {
				// handle success
				dismissAndShowToast(getResources().getString(R.string.wo_put_on_hold));
				// RESULT_OK is set before finish() so that the caller receives it.
				getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
		}
		
		
	}
}
