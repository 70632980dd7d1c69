/*
 * Collects a new work order for the client passed in the launching intent and submits it to the
 * server. onCreate builds the layout, reads the client, sets the date and time to now and shows a
 * blocking progress dialog. onApiAvailable then requests the form data, and onServerResponse
 * parses it into mForm, which fills the priority spinner and the people lists. Save checks the
 * form and sends all the choices through saveWorkOrder. The second server response either closes
 * the activity or shows an error. The date, time, people and device choices live in fields shared
 * by the dialogs, onActivityResult and the save call.
 */
package com.quabelix.android.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.data.Client;
import com.quabelix.android.data.LabeledID;
import com.quabelix.android.data.WorkOrderForm;
import com.quabelix.android.helpers.GuiUtils;
import com.quabelix.android.services.ServerTalk;

import java.util.ArrayList;
import java.util.Calendar;

public class NewWorkOrderActivity extends ApiConnectedActivity
{
    /**
     * The dialog id goes to GuiUtils.showSafeDialog and is built in onCreateDialog. The two
     * request codes tell onActivityResult which picker activity returned.
     */
    private static final int DLG_SELECT_DEVICE_TYPE = 0;
    private static final int REQUEST_SELECT_COMPUTERS = 0;
    private static final int REQUEST_SELECT_DEVICES = 1;

    /**
     * Intent extra key for the Parcelable Client; onCreate finishes the activity at once when this
     * extra is absent.
     */
    public static final String KEY_CLIENT = MyApplication.APP_PACKAGE + "key_client";

    private Client mClient;
    /**
     * Stays null until the form-data response parses; the save path and the people arrays all
     * derive from it.
     */
    private WorkOrderForm mForm;
    private ProgressDialog mProgress;

    private Spinner mSpinnerImportance;
    private Button mButtonNotify;
    private EditText mEditDescription;
    private Button mButtonDate;
    private Button mButtonTime;
    private Spinner mSpinnerEstimatedTime;

    /**
     * Names and selection flags are parallel arrays. Index i in a selection array matches index i
     * in the form's getAssignPeople or getNotifyPeople array, which is how save turns checked rows
     * into IDs.
     */
    private String[] mAssignPeopleNames;
    private boolean[] mAssignPeopleSelections;
    private String[] mNotifyPeopleNames;
    private boolean[] mNotifyPeopleSelections;
    
    /**
     * IDs returned by the computer and device pickers; they stay null until a picker returns
     * RESULT_OK and are passed to saveWorkOrder as they stand.
     */
    private int[] mComputers;
    private int[] mDevices;

    /**
     * mMonth is 1-based (January = 1), unlike Calendar and DatePicker; mHour is 0 to 23.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mMinute;
    private int mHour;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before the client check, because updateDateTime below writes
        // into mButtonDate and mButtonTime.
        initializeUI();

        mClient = getIntent().getParcelableExtra(KEY_CLIENT);

        if (mClient == null)
            finish();
        else
        {
            // Indeterminate and not cancelable (the true and false arguments); it is dismissed
            // either when the form fills or by handleError.
            mProgress = ProgressDialog.show
            (
                this, 
                "", 
                getResources().getString(R.string.requesting_wo_data), 
                true, 
                false
            );

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            mYear = calendar.get(Calendar.YEAR);
            // Calendar months are 0-based, so one is added to match the 1-based mMonth.
            mMonth = calendar.get(Calendar.MONTH) + 1;
            mDay = calendar.get(Calendar.DAY_OF_MONTH);
            mHour = calendar.get(Calendar.HOUR_OF_DAY);
            mMinute = calendar.get(Calendar.MINUTE);
            updateDateTime();
        }
    }

    /**
     * Renders the date as MM/DD/YYYY and the time in 12-hour form. Hour 0 shows as 12 AM, 9 as 09
     * AM, 12 as 12 PM and 15 as 03 PM.
     */
    private void updateDateTime()
    {
        mButtonDate.setText(String.format("%02d/%02d/%d", mMonth, mDay, mYear));
        boolean am = true;
        int hour = mHour;
        if (hour > 12)
        {
            hour -= 12;
            am = false;
        }
        else if (hour == 12)
            am = false;
        else if (hour == 0)
            hour = 12;
        mButtonTime.setText(String.format("%02d:%02d %s", hour, mMinute, am ? "AM" : "PM"));
    }

    /**
     * The estimated-time spinner gets 41 entries. Index 0 is the "undefined" label, and index i
     * means 30*i minutes shown as HH:MM, so index 1 is 00:30, index 3 is 01:30 and index 40 is
     * 20:00. Save sends position*30, so "undefined" sends 0.
     */
    private void initializeUI()
    {
        setContentView(R.layout.new_work_order);

        mSpinnerImportance = (Spinner)findViewById(R.id.n_wo_spinner_priority);
        mButtonNotify = (Button)findViewById(R.id.n_wo_button_notify_people);
        mEditDescription = (EditText)findViewById(R.id.n_wo_edit_description);
        mButtonDate = (Button)findViewById(R.id.n_wo_button_date);
        mButtonTime = (Button)findViewById(R.id.n_wo_button_time);
        mSpinnerEstimatedTime = (Spinner)findViewById(R.id.n_wo_spinner_estimated_time);
        String[] values = new String[41];
        values[0] = getResources().getString(R.string.undefined);
        for (int i = 1; i < values.length; i++)
        {
            int minutes = 30 * i;
            values[i] = String.format("%02d:%02d", minutes / 60, minutes % 60);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerEstimatedTime.setAdapter(adapter);
    }

    /**
     * Handles the result of both requests. Only GET_WORK_ORDER_FORM_DATA is told apart; every
     * other method is treated as the save result. UI work is posted with runOnUiThread so it runs
     * on the main thread whatever thread delivers the callback.
     */
    @Override
    public void onServerResponse
    (
        ServerTalk.WebApiMethod method, 
        boolean succeeded, 
        ServerTalk.ResponseContent content
    )
    {
        if (method == ServerTalk.WebApiMethod.GET_WORK_ORDER_FORM_DATA)
        {
            // mForm is assigned inside the condition. A failed call, a non-OK status or a null
            // parse result all lead to handleError. content is only checked when succeeded is
            // true.
            if (succeeded && content.isStatusOK() &&
                (mForm = WorkOrderForm.createFromResponse(content)) != null)
                runOnUiThread
                (
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Skips the UI work if the activity is already closing, for example
                            // after the user pressed back while the data loaded.
                            if (!isFinishing())
                            {
                                GuiUtils.dismissSafe(mProgress);
                                fillFormActivity();
                            }
                        }
                    }
                );
            else
                handleError();
        }
        else
        {
            // The save succeeds only with an OK status and a loaded form; anything else reports a
            // save error but keeps the activity open.
            if (succeeded && content.isStatusOK() && mForm != null)
                runOnUiThread
                (
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            GuiUtils.dismissSafe(mProgress);
                            finish();
                            Toast toast = Toast.makeText
                            (
                                NewWorkOrderActivity.this, 
                                getResources().getString(R.string.new_wo_created), 
                                Toast.LENGTH_LONG
                            );
                            toast.show();
                        }
                    }
                );
            else
                handleSaveError();
        }
    }

    /**
     * Unlike handleError, this only dismisses the progress dialog and shows an OK-only alert, so
     * the user stays on the filled form and can retry the save.
     */
    private void handleSaveError()
    {
        runOnUiThread
        (
            new Runnable()
            {
                @Override
                public void run()
                {
                    GuiUtils.dismissSafe(mProgress);
                    AlertDialog.Builder builder = new AlertDialog.Builder(NewWorkOrderActivity.this);
                    builder.setTitle(getResources().getString(R.string.error));
                    builder.setMessage(getResources().getString(R.string.wo_data_not_saved));
                    builder.setPositiveButton(android.R.string.ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.setOwnerActivity(NewWorkOrderActivity.this);
                    dialog.show();
                }
            }
        );
    }

    /**
     * Selection arrays are sized from the name arrays and start all false, so nobody is
     * pre-selected. The notify button is disabled and relabelled when the form has no notify
     * people.
     */
    private void fillFormActivity()
    {
        mAssignPeopleSelections = new boolean[(mAssignPeopleNames = mForm.getAssignPeopleNames()).length];
        mNotifyPeopleSelections = new boolean[(mNotifyPeopleNames = mForm.getNotifyPeopleNames()).length];
        fillSpinnerData(mSpinnerImportance, mForm.getPriorityNames());
        if (mForm.getNotifyPeople().length == 0)
        {
            mButtonNotify.setEnabled(false);
            mButtonNotify.setText(getResources().getString(R.string.no_people_available));
        }
    }

    /**
     * Inserts a "not selected" label at index 0, which shifts each item up by one. For data
     * ["Low","High"] the spinner shows ["Not selected","Low","High"]; picking "High" gives
     * position 2, which save maps back to priorities[1].
     */
    private void fillSpinnerData(Spinner spinner, String[] data)
    {
        String[] lookup = new String[data.length + 1];
        System.arraycopy(data, 0, lookup, 1, data.length);
        lookup[0] = getResources().getString(R.string.not_selected);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lookup);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * The alert is not cancelable and its OK button finishes the activity, because the form cannot
     * be used without its server data.
     */
    private void handleError()
    {
        runOnUiThread
        (
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (!isFinishing())
                    {
                        GuiUtils.dismissSafe(mProgress);
                        AlertDialog.Builder builder = new AlertDialog.Builder(NewWorkOrderActivity.this);
                        builder.setTitle(getResources().getString(R.string.error));
                        builder.setMessage(getResources().getString(R.string.wo_data_not_retrieved));
                        builder.setCancelable(false);
                        builder.setPositiveButton
                        (
                            android.R.string.ok, 
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) 
                                {
                                    finish();
                                }
                            }
                        );
                        AlertDialog dialog = builder.create();
                        dialog.setOwnerActivity(NewWorkOrderActivity.this);
                        dialog.show();
                    }
                }
            }
        );
    }

    /**
     * Requests form data for the client's external ID with this activity as listener; the reply
     * reaches onServerResponse as GET_WORK_ORDER_FORM_DATA.
     */
    @Override
    protected void onApiAvailable(ServerTalk.WebApi api)
    {
        api.requestWorkOrderFormData(this, mClient.getExternalId());
    }

    /**
     * One click handler for the form's buttons, dispatched on the clicked view's id.
     */
    public void onButtonClick(View v)
    {
        switch (v.getId())
        {
            case R.id.n_wo_button_device_select:
                GuiUtils.showSafeDialog(this, DLG_SELECT_DEVICE_TYPE);
                break;
            case R.id.n_wo_button_assign:
                showAssignPeopleDialog();
                break;
            case R.id.n_wo_button_notify_people:
                showNotifyPeopleDialog();
                break;
            case R.id.n_wo_button_cancel:
                finish();
                break;
            case R.id.n_wo_button_save:
                // Nothing is sent unless a description, at least one assignee and a priority are
                // present; validateForm shows the first problem it finds.
                if (validateForm())
                {
                    // Replaces the reference to the earlier progress dialog; this one stays up
                    // until the save response dismisses it.
                    mProgress = ProgressDialog.show
                    (
                        this, 
                        "", 
                        getResources().getString(R.string.saving_wo), 
                        true, 
                        false
                    );
                    ArrayList<Integer> assignTo = new ArrayList<Integer>();
                    ArrayList<Integer> notifyUsers = new ArrayList<Integer>();

                    LabeledID[] notifyPeople = mForm.getNotifyPeople();
                    LabeledID[] people = mForm.getAssignPeople();

                    // Turns the flags into IDs by position. Notify selections [false,true,true]
                    // add the IDs of notifyPeople[1] and notifyPeople[2].
                    for (int i = 0; i < mNotifyPeopleSelections.length; i++)
                        if (mNotifyPeopleSelections[i])
                            notifyUsers.add(notifyPeople[i].getID());
                    for (int i = 0; i < mAssignPeopleSelections.length; i++)
                        if (mAssignPeopleSelections[i])
                            assignTo.add(people[i].getID());
                    // Estimated time is the spinner position times 30, so position 3 sends 90
                    // minutes. The priority index subtracts 1 for the "not selected" row, and
                    // validateForm has already ruled out position 0.
                    getApi().saveWorkOrder
                    (
                        mClient.getExternalId(), 
                        mClient.getLocationExternalId(), 
                        mEditDescription.getText().toString(), 
                        mYear, 
                        mMonth, 
                        mDay, 
                        mHour, 
                        mMinute, 
                        mSpinnerEstimatedTime.getSelectedItemPosition() * 30, 
                        mForm.getPriorities() [
                            mSpinnerImportance.getSelectedItemPosition() - 1
                        ].getID(), 
                        assignTo, 
                        notifyUsers, 
                        mDevices, 
                        mComputers, 
                        this
                    );
                }
                break;
            case R.id.n_wo_button_date:
                // DatePickerDialog works with 0-based months, so mMonth - 1 goes in and
                // monthOfYear + 1 comes back.
                DatePickerDialog dateDialog = new DatePickerDialog
                (
                    this, 
                    new DatePickerDialog.OnDateSetListener() 
                    {
                        @Override
                        public void onDateSet
                        (
                            DatePicker view, 
                            int year, 
                            int monthOfYear, 
                            int dayOfMonth
                        ) {
                            mMonth = monthOfYear + 1;
                            mYear = year;
                            mDay = dayOfMonth;
                            updateDateTime();
                        }
                    }, 
                    mYear, 
                    mMonth - 1, 
                    mDay
                );
                dateDialog.setOwnerActivity(this);
                dateDialog.show();
                break;
            case R.id.n_wo_button_time:
                // The false argument shows a 12-hour picker, but hourOfDay still arrives as 0 to
                // 23, which is the form mHour keeps.
                TimePickerDialog timeDialog = new TimePickerDialog
                (
                    this,
                    new TimePickerDialog.OnTimeSetListener() 
                    {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay,
                                int minute) {
                            mMinute = minute;
                            mHour = hourOfDay;
                            updateDateTime();
                        }
                    }, 
                    mHour, 
                    mMinute, 
                    false
                );
                timeDialog.setOwnerActivity(this);
                timeDialog.show();
                break;
        }
    }

    /**
     * Only RESULT_OK is handled, so a cancelled picker leaves the earlier selection in place. The
     * toast uses the plural for 0 or more than 1: 0 gives "0 computers", 1 gives "1 computer" and
     * 3 gives "3 computers".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case REQUEST_SELECT_COMPUTERS:
                    mComputers = data.getIntArrayExtra("key_selected_items");
                    Toast toastComputers = Toast.makeText
                    (
                        this, 
                        String.format
                        (
                            "%d %s " + getResources().getString(R.string.selected), 
                            mComputers.length, 
                            mComputers.length > 1 || mComputers.length == 0 ? 
                                "computers" : "computer"
                        ), 
                        Toast.LENGTH_LONG
                    );
                    toastComputers.show();
                    break;
                case REQUEST_SELECT_DEVICES:
                    mDevices = data.getIntArrayExtra("key_selected_items");
                    Toast toastDevices = Toast.makeText
                    (
                        this, 
                        String.format
                        (
                            "%d %s " + getResources().getString(R.string.selected), 
                            mDevices.length, 
                            mDevices.length > 1 || mDevices.length == 0 ? "devices" : "device"
                        ), 
                        Toast.LENGTH_LONG
                    );
                    toastDevices.show();
                    break;
            }
        }
    }

    /**
     * Checks run in order: description, then at least one assignee, then priority. Only the first
     * failure is reported, and true is returned only when all three pass.
     */
    private boolean validateForm()
    {
        Editable description = mEditDescription.getText();
        if (description == null || description.length() == 0)
        {
            mEditDescription.setError(getResources().getString(R.string.description_blank_error));
        }
        else 
        {
            boolean selected = false;
            for (boolean value : mAssignPeopleSelections)
            {
                if (value)
                {
                    selected = true;
                    break;
                }
            }
            if (!selected)
                Toast.makeText
                (
                    this, 
                    getResources().getString(R.string.assign_one_person), 
                    Toast.LENGTH_LONG
                ).show();
            else
            {
                if (mSpinnerImportance.getSelectedItemPosition() == 0)
                {
                    Toast.makeText
                    (
                        this, 
                        getResources().getString(R.string.select_importance_of_wo), 
                        Toast.LENGTH_LONG
                    ).show();
                }
                else 
                    return true;
            }
        }
        return false;
    }

    /**
     * Builds the device-type chooser. Item 0 opens the computer list and item 1 the device list,
     * both in multiple-choice mode with the client's location ID as the data Uri. The request code
     * routes each result to mComputers or mDevices.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DLG_SELECT_DEVICE_TYPE:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.select_device_type));
                builder.setItems
                (
                    new String[]
                    { 
                        getResources().getString(R.string.computers), 
                        getResources().getString(R.string.network_devices) 
                    }, 
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case 0:
                                    Intent intentComuters = new Intent
                                    (
                                        NewWorkOrderActivity.this, 
                                        ListComputersActivity.class
                                    );
                                    // 2 = multiple choice mode
                                    intentComuters.putExtra("key_choice_mode", 2);
                                    intentComuters.setData(Uri.parse(mClient.getLocationID()));
                                    startActivityForResult(intentComuters, REQUEST_SELECT_COMPUTERS);
                                    break;
                                case 1:
                                    Intent intentDevices = new Intent
                                    (
                                        NewWorkOrderActivity.this, 
                                        ListDevicesActivity.class
                                    );
                                    // 2 = multiple choice mode
                                    intentDevices.putExtra("key_choice_mode", 2);
                                    intentDevices.setData(Uri.parse(mClient.getLocationID()));
                                    startActivityForResult(intentDevices, REQUEST_SELECT_DEVICES);
                                    break;
                            }
                        }
                    }
                );
                builder.setCancelable(true);
                return builder.create();
            default:
                return null;
        }
    }

    /**
     * Passes the current selection array as the checked states, so reopening the dialog shows
     * earlier picks. Each tick is written straight into the array, so there is no confirm step.
     */
    private void showAssignPeopleDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.select_people_to_assign));
        builder.setMultiChoiceItems
        (
            mAssignPeopleNames, 
            mAssignPeopleSelections, 
            new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    mAssignPeopleSelections[which] = isChecked;
                }
            }
        );
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.setOwnerActivity(this);
        dialog.show();
    }

    /**
     * Works the same way as the assign dialog, with the notify arrays; it is only reachable while
     * the notify button is enabled.
     */
    private void showNotifyPeopleDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.select_people_to_notify));
        builder.setMultiChoiceItems
        (
            mNotifyPeopleNames, 
            mNotifyPeopleSelections, 
            new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    mNotifyPeopleSelections[which] = isChecked;
                }
            }
        );
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.setOwnerActivity(this);
        dialog.show();
    }
}
