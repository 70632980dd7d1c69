/*
 * Lets the user add an activity note to a work-order link, optionally assigned to an employee and
 * flagged as hot or quote-needed, and posts it to the server API. onCreate reads the link id and
 * reply context from the intent. It then either reattaches to an EmployeeListLoader kept across a
 * configuration change or starts a new one; the loader fetches employees in the background and
 * passes them to updateEmployeesList, which fills the spinner. Saving checks the message and the
 * selection, then runs an ActivityPublisher whose outcome opens a success or error dialog. Both
 * tasks hold a nullable activity reference that is cleared when the instance is retained and set
 * again after recreation, so a result that finishes while no activity is attached is delivered on
 * reattach.
 */
package com.quabelix.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.helpers.BasicNameValuePair;
import com.quabelix.android.helpers.GuiUtils;
import com.quabelix.android.objects.ItemList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkOrderActivityAddActivity extends ConfigActivity {

    Button btnSave;
    Spinner spEmployee;
    CheckBox chkIsHot;
    EditText etMessage;
    private CheckBox mQuoteNeeded;

    /**
     * Replaced by the loader's result in onTaskCompleted; after a successful load its label and id
     * lists share indexes, with the "None" entry at index 0.
     */
    protected ItemList employeeList = new ItemList();

    /**
     * Sent as link_person_wo_id with every published activity; read from the intent in onCreate
     * and left at 0 when absent.
     */
    public int linkPersonWOID = 0;

    public static final String KEY_INT_LIK_PERSON_WORK_ORDER_ID = "linkPersonWOID";

    public static final String KEY_BOOL_QUOTE_NEEDED_ENABLED = "quote_needed_enabled";

    private MyApplication application;
    /**
     * The loader is the object handed across configuration changes; mPublisher rides along inside
     * it and is non-null only while a publish is running.
     */
    private EmployeeListLoader mTask;
    private ActivityPublisher mPublisher;
    /**
     * Set only when the loading dialog has actually been shown, so onTaskCompleted does not
     * dismiss a dialog that never appeared.
     */
    private boolean mShownDialog;
    /**
     * When true, a missing or zero link id is accepted instead of opening the empty-link dialog.
     */
    public static final String EXTRA_ALLOW_EMPTY_WO_ID = "allowEmptyWOID";

    /**
     * Ids for the managed dialogs built in onCreateDialog and opened through
     * GuiUtils.showSafeDialog.
     */
    public static final int EMPTY_LINK_ID_DIALOG = 0;
    public static final int LOADING_DIALOG = 1;
    public static final int NO_EMPLOYEES_LOADED_DIALOG = 2;
    public static final int HOT_NO_EMPLOYEE_SELECTED_DIALOG = 3;
    public static final int ACTIVITY_ADD_SUCCESS_DIALOG = 4;
    public static final int ACTIVITY_ADD_ERROR_DIALOG = 5;

    public static final int INVALID_MESSAGE_LENGTH_DIALOG = 6;
    /**
     * Messages shorter than this are rejected on save: "abc" (3 characters) opens the
     * invalid-length dialog, "abcd" (4) passes.
     */
    public static final int ACTIVITY_MESSAGE_MIN_LENGTH = 4;

    public static final int PUBLISH_ACTIVITY_DIALOG = 10;

    public static final String EXTRA_RECEIVER_NAME = "receiverName";
    public static final String EXTRA_EVENT_ID = "eventName";
    /**
     * A receiver name from the caller preselects the matching spinner label; the event id is
     * forwarded as as_reply_to_event_id and is 0 when not supplied.
     */
    public String receiverName = null;
    public int asReplyToEventID = 0;

    public int employeePersonID = 0;
    public boolean isHot = false;
    public String message = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_order_activity_add);

        mQuoteNeeded = findViewById(R.id.work_order_activity_quote_needed);
        // Unless the caller passes this extra as true, the quote-needed box and its label are
        // disabled; the box's state is still read on save.
        if (!getIntent().getBooleanExtra(KEY_BOOL_QUOTE_NEEDED_ENABLED, false)) {
            mQuoteNeeded.setEnabled(false);
            findViewById(R.id.work_order_activity_quote_needed_text).setEnabled(false);
        }

        application = (MyApplication) getApplication();
        btnSave = (Button) findViewById(R.id.work_order_activity_add_btn_save);
        btnSave.setOnClickListener(onSaveBtnListener);
        spEmployee = (Spinner) findViewById(R.id.work_order_activity_add_employee);

        chkIsHot = (CheckBox) findViewById(R.id.work_order_activity_add_hot_chkbx);
        etMessage = (EditText) findViewById(R.id.work_order_activity_add_message);

        // Falling back to an empty Bundle lets the lookups below return their defaults without
        // null checks.
        Bundle extras = (getIntent().getExtras() != null) ? getIntent().getExtras() : new Bundle();

        // An intent with no extras reports the missing link id here, and the check below fires as
        // well, because both defaults leave linkPersonWOID at 0 and allowEmptyWOID false.
        if (extras.isEmpty()) {
            GuiUtils.showSafeDialog(this, EMPTY_LINK_ID_DIALOG);
        }
        boolean allowEmptyWOID = extras.getBoolean(EXTRA_ALLOW_EMPTY_WO_ID, false);

        linkPersonWOID = extras.getInt(KEY_INT_LIK_PERSON_WORK_ORDER_ID, 0);

        // For example, a link id of 0 without the allow flag opens the empty-link dialog, whose OK
        // button finishes the activity.
        if (linkPersonWOID == 0 && !allowEmptyWOID) {
            GuiUtils.showSafeDialog(this, EMPTY_LINK_ID_DIALOG);
        }

        receiverName = getIntent().getStringExtra(EXTRA_RECEIVER_NAME);
        asReplyToEventID = getIntent().getIntExtra(EXTRA_EVENT_ID, 0);

        // After a rotation the previous loader comes back. setActivity delivers its list at once
        // if loading already finished, and any publish in flight is taken back from the loader.
        Object task = getLastCustomNonConfigurationInstance();

        if (task instanceof EmployeeListLoader) {
            mTask = (EmployeeListLoader) task;
            mTask.setActivity(this);
            mPublisher = mTask.publisher;
        } else {
            // First creation: start a new loader, which shows the loading dialog in onPreExecute.
            // It takes no Uri parameters.
            mTask = new EmployeeListLoader(this);
            mTask.execute();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Managed dialogs are restored by now, so a kept publish result can dismiss its dialog.
        if (mPublisher != null) {
            mPublisher.setActivity(this);
        }
    }

    /**
     * Detaches both tasks so they do not call into the instance being destroyed. The publisher is
     * stored on the loader because only one object can be retained.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mTask.setActivity(null);
        if (mPublisher != null) {
            mPublisher.setActivity(null);
        }
        mTask.publisher = mPublisher;
        return mTask;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Both this dialog and the no-employees dialog finish the activity on OK, because the
            // screen cannot be used without a link id or an employee list.
            case EMPTY_LINK_ID_DIALOG:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.empty_link_id))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                WorkOrderActivityAddActivity.this.finish();
                            }
                        });
                final AlertDialog alert = builder.create();
                return alert;

            case LOADING_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getResources().getString(R.string.loading_employee_list));
                progressDialog.setIndeterminate(true);
                // The loading dialog can be cancelled, but the publishing dialog below cannot, so
                // the user waits for the publish outcome.
                progressDialog.setCancelable(true);
                return progressDialog;

            case NO_EMPLOYEES_LOADED_DIALOG:
                builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.retrieving_employee_list_error))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                WorkOrderActivityAddActivity.this.finish();
                            }
                        });
                final AlertDialog dialog = builder.create();
                return dialog;

            case HOT_NO_EMPLOYEE_SELECTED_DIALOG:
                builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.select_employee))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, null);
                final AlertDialog popup = builder.create();
                return popup;

            case ACTIVITY_ADD_SUCCESS_DIALOG:
                builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.activity_created))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                final AlertDialog success = builder.create();
                return success;

            case ACTIVITY_ADD_ERROR_DIALOG:
                builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.creating_activity_error))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, null);
                final AlertDialog error = builder.create();
                return error;

            case INVALID_MESSAGE_LENGTH_DIALOG:
                builder = new AlertDialog.Builder(this);
                // The text is the resource string followed by "4 characters!", built from
                // ACTIVITY_MESSAGE_MIN_LENGTH.
                builder.setMessage(getResources().getString(R.string.msg_should_have_more_than) +
                        (ACTIVITY_MESSAGE_MIN_LENGTH + " characters!"))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, null);
                final AlertDialog invalidMessage = builder.create();
                return invalidMessage;

            case PUBLISH_ACTIVITY_DIALOG:
                ProgressDialog activityPublishingProgress = new ProgressDialog(this);
                activityPublishingProgress.setMessage(getResources().getString(R.string.publishing_activity));
                activityPublishingProgress.setIndeterminate(true);
                activityPublishingProgress.setCancelable(false);
                return activityPublishingProgress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case LOADING_DIALOG:
                mShownDialog = true;
                break;
        }
    }

    /**
     * Checks run in order: message length first, then a hot activity with the "None" entry
     * selected, and only then the employee id is resolved and the publisher started.
     */
    private View.OnClickListener onSaveBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (employeeList.label.size() < 0) {
                GuiUtils.showSafeDialog(WorkOrderActivityAddActivity.this, NO_EMPLOYEES_LOADED_DIALOG);
            } else {
                String message = etMessage.getText().toString();

                if (message.length() < ACTIVITY_MESSAGE_MIN_LENGTH) {
                    GuiUtils.showSafeDialog(WorkOrderActivityAddActivity.this,
                            INVALID_MESSAGE_LENGTH_DIALOG);
                } else {
                    int position = spEmployee.getSelectedItemPosition();

                    if (chkIsHot.isChecked() && position == 0) {
                        GuiUtils.showSafeDialog(WorkOrderActivityAddActivity.this,
                                HOT_NO_EMPLOYEE_SELECTED_DIALOG);
                    } else {
                        // Position 0 is the "None" placeholder and -1 means nothing is selected;
                        // both send employee id 0. Otherwise the index maps straight into the id
                        // list, so position 2 gives the second employee returned by the server.
                        int employeeId = (position == -1 || position == 0) ? 0 : employeeList.id
                                .get(position);

                        // Keeping the publisher in mPublisher lets it be handed over if the screen
                        // rotates. The argument order must match the casts in doInBackground:
                        // Integer, Boolean, Boolean, String, Integer.
                        mPublisher = new ActivityPublisher();
                        mPublisher.execute(employeeId,
                                chkIsHot.isChecked(),
                                mQuoteNeeded.isChecked(),
                                message,
                                asReplyToEventID);
                    }
                }
            }
        }
    };

    /**
     * Runs on the main thread, either from the loader's onPostExecute or from setActivity after
     * reattaching. Dismissal errors are swallowed because the loading dialog may no longer be held
     * by this instance.
     */
    private void onTaskCompleted() {
        employeeList = mTask.getEmployeeList();

        updateEmployeesList();

        if (mShownDialog && !isFinishing()) {
            try {
                dismissDialog(LOADING_DIALOG);
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Runs on the loader's background thread. It returns an empty list when the response is null,
     * the status is not 1, or the JSON fails to parse. On success it puts "None" ahead of the
     * server's entries, so spinner positions line up with list indexes.
     */
    protected ItemList retrieveEmployeeList() {
        ItemList empList = new ItemList();

        try {
            JSONObject json = application.sendApiRequest("getemployees", new ArrayList<BasicNameValuePair>());
            if (json != null && json.getInt("status") == 1) {
                JSONArray jList = json.getJSONArray("response");
                if (jList != null) {
                    empList.add(0, "None");
                    empList.loadItemListFromJSONArray(jList);
                }
            }
        } catch (JSONException e) {
            RB.handledException(e);
        }

        return empList;
    }

    /**
     * Clearing mPublisher first keeps a finished publish from being retained again. The progress
     * dialog is closed before the result dialog opens, and on success the OK button sets RESULT_OK
     * and finishes.
     */
    private void onPublishCompleted(boolean result) {
        mPublisher = null;
        dismissDialog(PUBLISH_ACTIVITY_DIALOG);

        if (result) {
            GuiUtils.showSafeDialog(this, ACTIVITY_ADD_SUCCESS_DIALOG);
        } else {
            GuiUtils.showSafeDialog(this, ACTIVITY_ADD_ERROR_DIALOG);
        }
    }

    private void updateEmployeesList() {
        // An empty list, for example after a failed request, opens the no-employees dialog, whose
        // OK button closes the screen.
        if (employeeList == null || employeeList.label.size() == 0) {
            GuiUtils.showSafeDialog(this, NO_EMPLOYEES_LOADED_DIALOG);
        }
        String employeeLabels[] = new String[employeeList.label.size()];
        employeeList.label.toArray(employeeLabels);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, employeeLabels);
        adapter.notifyDataSetChanged();
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spEmployee.setAdapter(adapter);

        //set default
        if (receiverName != null) {
            // The receiver name must equal a label exactly to be found by the adapter.
            int position = adapter.getPosition(receiverName);
            spEmployee.setSelection(position);
        }
    }

    /**
     * Blocking network call made from ActivityPublisher's background thread. The booleans are sent
     * as "1" or "0", and the reply id is concatenated as text. It returns true only when the
     * response status is 1; a null response or a JSON error gives false.
     */
    public static boolean addActivity(
            MyApplication application, int linkPersonWoId, int employeeId, boolean isHot,
            boolean quoteNeeded, String message, Integer replyToEventId) {
        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("link_person_wo_id", "" + linkPersonWoId));
        nameValuePairs.add(new BasicNameValuePair("employeeID", "" + employeeId));
        nameValuePairs.add(new BasicNameValuePair("isHot", "" + ((isHot) ? 1 : 0)));
        nameValuePairs.add(new BasicNameValuePair("message", message));
        nameValuePairs.add(new BasicNameValuePair("quote_needed", String.valueOf(quoteNeeded ? 1 : 0)));
        nameValuePairs.add(new BasicNameValuePair("as_reply_to_event_id", "" + replyToEventId));

        try {
            JSONObject json = application.sendApiRequest("activityadd", nameValuePairs);
            return json != null && json.getInt("status") == 1;
        } catch (JSONException e) {
            RB.handleInfo(e);
        }

        return false;
    }

    /**
     * Inner task that loads the employee list. The completed flag lets a later setActivity replay
     * the result when it finished while detached.
     */
    private class EmployeeListLoader extends AsyncTask<Uri, Void, Void> {
        private ItemList employeeList = new ItemList();
        private WorkOrderActivityAddActivity activity;
        private boolean completed;
        private ActivityPublisher publisher;

        public EmployeeListLoader(WorkOrderActivityAddActivity activity) {
            this.activity = activity;
        }

        public ItemList getEmployeeList() {
            return employeeList;
        }

        @Override
        protected void onPreExecute() {
            GuiUtils.showSafeDialog(WorkOrderActivityAddActivity.this,
                    LOADING_DIALOG);
        }

        @Override
        protected Void doInBackground(Uri... params) {
            // Delegates to the enclosing activity's retrieveEmployeeList and stores the result for
            // getEmployeeList.
            employeeList = retrieveEmployeeList();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            completed = true;
            notifyActivityTaskCompleted();
        }

        /**
         * Passing null detaches the task; passing an activity reattaches it and, if loading
         * already finished, hands over the list right away.
         */
        private void setActivity(WorkOrderActivityAddActivity activity) {
            this.activity = activity;
            if (completed) {
                notifyActivityTaskCompleted();
            }
        }

        private void notifyActivityTaskCompleted() {
            if (null != activity) {
                activity.onTaskCompleted();
            }
        }
    }

    /**
     * Starts bound to the activity that created it. Its outcome is cached until an activity is
     * attached to receive it.
     */
    private class ActivityPublisher extends AsyncTask<Object, Void, Boolean> {
        private WorkOrderActivityAddActivity activity = WorkOrderActivityAddActivity.this;
        private boolean completed;
        private boolean outcome;

        private void setActivity(WorkOrderActivityAddActivity activity) {
            this.activity = activity;
            if (completed && activity != null) {
                activity.onPublishCompleted(outcome);
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // The link id is read from the enclosing instance when the task runs, not passed in
            // params.
            return addActivity(application, linkPersonWOID, (Integer) params[0],
                    (Boolean) params[1], (Boolean) params[2], (String) params[3], (Integer) params[4]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            completed = true;
            outcome = result;
            // Delivery goes through setActivity, so a publisher detached during rotation (activity
            // null) holds its outcome until onPostCreate attaches the new instance.
            setActivity(activity);
        }

        @Override
        protected void onPreExecute() {
            GuiUtils.showSafeDialog(WorkOrderActivityAddActivity.this, PUBLISH_ACTIVITY_DIALOG);
        }
    }
}
