/*
 * Shows a work order's details passed in the intent and, once the user confirms, reports its
 * completion to the server and returns to the caller. onCreate copies the extras into fields and
 * fills the read-only views. It shows today's date as the completion date and shows the
 * completion-code area only when the order requires it. The submit button opens a yes/no dialog.
 * Yes runs the API call on a new thread, which stores status and message in fields, toasts the
 * message on the UI thread, then sets the result intent and finishes.
 */
package com.quabelix.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.helpers.BasicNameValuePair;
import com.quabelix.android.helpers.FsDate;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkOrderCompletionActivity extends ConfigActivity {

    private MyApplication application;

    /**
     * Stays 0 unless the API response is parsed, so a failed call returns result 0 to the caller.
     */
    private int status = 0;
    private String message = "";
    /**
     * Set from the clicked view so the confirmation dialog is built on that view's context.
     */
    private Context currentContext = null;

    final static int SIGNATURE_SUCCESS = 1;
    final static int SIGNATURE_FAIL = 2;

    public int link_person_wo_id = 0;

    public String completion_code = null;

    public String work_order_number = null;
    public String customer = "";
    public String store_number = "";
    public String received_date = null;
    public String expected_completion_date = null;

    public boolean isCompletionCodeRequired = false;

    public double distance = 0;

    private Button btnSubmit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_order_completion);

        application = (MyApplication) getApplication();

        // Keeps the keyboard hidden when the screen opens, even when the completion-code field is
        // shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Bundle extras = getIntent().getExtras();
        // Without extras there is nothing to show, so the screen closes; the return stops the rest
        // of onCreate from running.
        if (extras == null) {
            finish();
            return;
        }

        // Missing keys fall back to the Bundle defaults: 0 for getInt, 0.0 for getDouble, null for
        // getString and false for getBoolean.
        link_person_wo_id = extras.getInt("link_person_wo_id");
        work_order_number = extras.getString("work_order_number");
        distance = extras.getDouble("distance");
        received_date = extras.getString("received_date");
        expected_completion_date = extras.getString("expected_completion_date");
        customer = extras.getString("customer");
        store_number = extras.getString("store_number");
        isCompletionCodeRequired = extras.getBoolean("completion_code_required");

        TextView txtWoNumber = (TextView) findViewById(R.id.work_order_completion_work_order_number);
        txtWoNumber.setText("# " + work_order_number);

        TextView txtCustomer = (TextView) findViewById(R.id.work_order_completion_customer);
        txtCustomer.setText(customer);

        TextView txtStoreNumber = (TextView) findViewById(R.id.work_order_completion_store_number);
        txtStoreNumber.setText(store_number);

        TextView txtDistance = (TextView) findViewById(R.id.work_order_completion_distance);
        txtDistance.setText("" + distance);

        TextView txtReceivedDate = (TextView) findViewById(R.id.work_order_completion_received_date);
        txtReceivedDate.setText(received_date);

        TextView txtExpectedCompletionDate = (TextView) findViewById(R.id.work_order_completion_expected_completion_date);
        txtExpectedCompletionDate.setText(expected_completion_date);

        // Building the calendar from year, month and day alone sets the time to midnight, so only
        // today's date is shown.
        java.util.Calendar cal = java.util.Calendar.getInstance();
        int curYear = cal.get(java.util.Calendar.YEAR);
        int curMonth = cal.get(java.util.Calendar.MONTH);
        int curDay = cal.get(java.util.Calendar.DAY_OF_MONTH);

        TextView txtCompletionDate = (TextView) findViewById(R.id.work_order_completion_completion_date);
        txtCompletionDate.setText(new FsDate(new GregorianCalendar(curYear, curMonth, curDay).getTime()).toString());

        btnSubmit = (Button) findViewById(R.id.work_order_completion_submit);
        btnSubmit.setOnClickListener(action_submit_completion);

        RelativeLayout completionCodeArea = (RelativeLayout) findViewById(R.id.work_order_completion_completion_code_area);
        // GONE removes the area from the layout entirely. The code field is still read and sent on
        // submit, as an empty string unless typed.
        if (isCompletionCodeRequired) {
            completionCodeArea.setVisibility(View.VISIBLE);
        } else {
            completionCodeArea.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener action_submit_completion = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            currentContext = view.getContext();
            showDialogConfirmWorkOrder();
        }
    };

    public void showDialogConfirmWorkOrder() {

        android.content.Context ctx = currentContext;
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // The prompt is the resource string, then the work order number, then " ?".
        builder.setMessage(getResources().getString(R.string.want_to_complete_wo) + work_order_number + " ?")
                .setCancelable(false);

        // Runs on the worker thread started by Yes, which keeps the network call off the UI
        // thread.
        final Runnable onClickRunnable = new Runnable() {
            @Override
            public void run() {
                EditText txtCompletionCode = (EditText) findViewById(R.id.work_order_completion_completion_code);
                String completionCode = txtCompletionCode.getText().toString();

                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("link_person_wo_id", "" + link_person_wo_id));
                nameValuePairs.add(new BasicNameValuePair("completion_code", completionCode));

                try {
                    JSONObject json = application.sendApiRequest("wocompletion", nameValuePairs);
                    Log.i("WOINFO", "WO Completion API result: " + json.toString());
                    status = json.getInt("status");
                    message = json.getString("message");
                    // Toasts must be shown on the UI thread. A duration of 0 is
                    // Toast.LENGTH_SHORT.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), message, 0).show();
                        }
                    });
                } catch (JSONException e) {
                    RB.handleInfo(e);
                }

                Log.i("WO_INFO", "Backing to WO List with resultCode:45");

                // The caller receives done_action_code 45 and result 1 only when status was 1. The
                // result code is 1, not RESULT_OK (-1).
                Intent intent = new Intent();
                intent.putExtra("done_action_code", 45);
                if (status == 1)
                    intent.putExtra("result", 1);
                else
                    intent.putExtra("result", 0);
                setResult(1, intent);
                finish();
            }
        };

        builder.setPositiveButton(getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Thread workOrderUpdateThread = new Thread(onClickRunnable);
                        workOrderUpdateThread.start();
                    }
                });

        // No only closes the dialog and leaves the screen open for another try.
        builder.setNegativeButton(getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();

        alert.show();
    }

}
