/*
 * Shows one CalendarEvent passed in the launching intent and lets the user toggle its completed
 * flag, reply to it, or open its related work order. The Save button is visible only while the
 * checkbox differs from the event's state at launch. Pressing it sends a status-change request
 * through the bound ServerTalk API, and onServerResponse reports the outcome, sets a shouldReload
 * result and closes the screen. The static fillViewData renders any event into the calendar-event
 * item layout and takes the host activity as a parameter.
 */
package com.quabelix.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.activities.helpers.CommonDialogs;
import com.quabelix.android.activities.receipts.EntryListActivity;
import com.quabelix.android.data.CalendarEvent;
import com.quabelix.android.data.DataController;
import com.quabelix.android.helpers.GuiUtils;
import com.quabelix.android.services.ServerResponseHandler;
import com.quabelix.android.services.ServerTalk;

public class CalendarEventActivity extends ApiConnectedActivity implements ServerResponseHandler {

    private FrameLayout fragmentWrapper;

    private CheckBox isDone;
    private Button saveChanges;
    private Button reply;
    private Button workOrderBtn;

    private CalendarEvent selectedItem;
    private ProgressDialog pleaseWait;
    /**
     * Completed state at launch; the checkbox is compared with it to decide whether Save shows and
     * whether the caller should reload.
     */
    private boolean initialItemCompletedStatus = false;

    private View mConvertible;

    private volatile boolean isOnline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Missing extras or a value that is not a CalendarEvent also throw here, and every
            // such case ends in the catch below.
            this.selectedItem = (CalendarEvent) getIntent().getExtras().getSerializable("item");
            if (selectedItem == null) // not really exception, but it is not a legal state
            {
                throw new NullPointerException();
            }
        } catch (Exception e) {
            RB.handleInfo(e);
            // Returning before setContentView means no view field is initialised on this path.
            finish();
            return;
        }

        setContentView(R.layout.activity_calendar_event);

        fragmentWrapper = (FrameLayout) findViewById(R.id.FragmentWrapper);
        isDone = (CheckBox) findViewById(R.id.CalendarEventDone);
        saveChanges = (Button) findViewById(R.id.CalengarEventSaveChanges);
        reply = (Button) findViewById(R.id.CalendarEventReply);
        workOrderBtn = (Button) findViewById(R.id.CalendarEventWorkOrder);

        saveChanges.setVisibility(View.GONE);
        // With a non-null root, inflate attaches the item layout into fragmentWrapper and returns
        // that root, so mConvertible is the wrapper and fillViewData finds the item views inside
        // it.
        mConvertible = getLayoutInflater().inflate(R.layout.list_item_calendar_events, fragmentWrapper);

        this.initialItemCompletedStatus = this.selectedItem.isCompleted();

        fillViewData(CalendarEventActivity.this, selectedItem, mConvertible, true);
        isDone.setChecked(selectedItem.isCompleted());

        isDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Example: an event that started incomplete shows Save once checked and hides it
                // again when unchecked, so toggling back and forth sends nothing.
                if (initialItemCompletedStatus != isDone.isChecked()) {
                    saveChanges.setVisibility(View.VISIBLE);
                } else {
                    saveChanges.setVisibility(View.GONE);
                }
            }
        });
        saveChanges.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Only the event id is sent, not the checkbox value; the reply arrives in
                // onServerResponse because this activity is passed as the handler.
                getApi().requestCalendarEventStausChangedConfirmation(CalendarEventActivity.this, selectedItem.getmID());
                pleaseWait = ProgressDialog.show(CalendarEventActivity.this, null, getResources().getString(R.string.please_wait));
            }
        });
        reply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(CalendarEventActivity.this, WorkOrderActivityAddActivity.class);
                intent.putExtra("allowEmptyWOID", true);
                intent.putExtra("receiverName", selectedItem.getPersonName());
                intent.putExtra("eventName", selectedItem.getmID());
                startActivity(intent);
            }
        });

        if (TextUtils.isEmpty(selectedItem.getRelatedName())) {
            workOrderBtn.setVisibility(View.GONE);
        }

        workOrderBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(CalendarEventActivity.this, ListDataActivitiesActivity.class);
                // parseInt throws NumberFormatException if the record id is not a plain integer,
                // an empty string included.
                intent.putExtra("wo_id", Integer.parseInt(selectedItem.getmRecordID()));
                intent.putExtra("link_person_id", selectedItem.getLinkPersonWoId());
                startActivity(intent);
            }
        });
    }

    /**
     * Handles the status-change reply; the wait dialog is dismissed first in every case. A
     * successful call whose content is not status OK does nothing more and leaves the screen open.
     */
    public void onServerResponse(final ServerTalk.WebApiMethod method, boolean success, final ServerTalk.ResponseContent responseContent) {
        GuiUtils.dismissSafe(pleaseWait);
        if (success) {
            if (responseContent.isStatusOK()) {
                // Posted with runOnUiThread so the Toast, setResult and finish run on the main
                // thread whichever thread delivered the response.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // DataController judges from the response and the event's stored completed
                        // flag whether the change took effect; that boolean picks the success or
                        // failure toast.
                        boolean res = DataController.responseToCalendarEventCompletedStatusChanged(responseContent, selectedItem.isCompleted());
                        Intent resultIntent = new Intent();
                        // Tells the caller whether the checkbox ended up different from the launch
                        // state.
                        resultIntent.putExtra("shouldReload", (initialItemCompletedStatus != isDone.isChecked()));
                        Toast.makeText(CalendarEventActivity.this, res ? getResources().getString(R.string.event_status_changed) : getResources().getString(R.string.event_status_change_failed), Toast.LENGTH_LONG).show();
                        CalendarEventActivity.this.setResult(Activity.RESULT_OK, resultIntent);
                        CalendarEventActivity.this.finish();
                    }
                });
            }
        } else {
            // Transport failures show the connectivity dialog instead and keep the activity
            // running.
            CommonDialogs.showConnectivityProblem(this, false);
        }
    }

    /**
     * Fills the calendar-event views found under view from item and makes the related record
     * number a link that starts the work order or bill screen from activity. fullTextDescription
     * chooses between the full description and one ellipsized at the end.
     */
    static void fillViewData(final Activity activity, final CalendarEvent item, View view, boolean fullTextDescription) {
        ImageView statusIcon = (ImageView) view.findViewById(R.id.li_imageview_status_icon);
        TextView person_name = (TextView) view.findViewById(R.id.li_textview_person_name);
        TextView hot_type = (TextView) view.findViewById(R.id.li_textview_hot_type);
        TextView description = (TextView) view.findViewById(R.id.li_textview_description);
        TextView type = (TextView) view.findViewById(R.id.li_textview_type);
        TextView creationDate = (TextView) view.findViewById(R.id.li_textview_creation_date);
        TextView timeStarted = (TextView) view.findViewById(R.id.li_textview_time_started);
        TextView relatedWO = (TextView) view.findViewById(R.id.li_textview_related_wo);
        final TextView relatedWOLabel = (TextView) view.findViewById(R.id.li_textview_related_wo_label);

        statusIcon.setImageResource((item.isCompleted()) ? R.drawable.wo_status_completed : R.drawable.wo_status_issued);

        person_name.setText(item.getPersonName());
        hot_type.setText(item.getHotType());
        description.setText(item.getDescription());

        final boolean forWorkOrder = item.isForWorkOrder();
        final boolean forBill = item.isForBill();

        view.findViewById(R.id.li_linear_related_wo).setVisibility((forWorkOrder || forBill) ? View.VISIBLE : View.GONE);
        if (forWorkOrder || forBill) {
            // When both flags are set the bill label and record id are shown, yet the click
            // handler below then starts both screens, work order first.
            if (forBill) {
                relatedWOLabel.setText(R.string.related_bill);
                relatedWO.setText("#" + item.getmRecordID());
            } else if (forWorkOrder) {
                relatedWOLabel.setText(R.string.related_work_order);
                relatedWO.setText("#" + item.getRelatedName());
            }
            // OR-ing in the underline flag keeps the existing paint flags while styling the number
            // as a link.
            relatedWO.setPaintFlags(relatedWO.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            relatedWO.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    if (forWorkOrder) {
                        activity.startActivity(WorkOrderActivity.createIntent(activity, Integer.valueOf(item.getmRecordID()), Integer.valueOf(item.getLinkPersonWoId())));
                    }
                    if (forBill) {
                        activity.startActivity(EntryListActivity.createIntent(activity, Integer.valueOf(item.getmRecordID())));
                    }
                }
            });
        }

        if (fullTextDescription) {
            description.setEllipsize(null);
        } else {
            description.setEllipsize(TextUtils.TruncateAt.END);
        }

        if (item.getDescription() != null && item.getDescription().length() > 0) {
            view.findViewById(R.id.li_linear_description).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.li_linear_description).setVisibility(View.GONE);
        }

        type.setText(item.getType());
        creationDate.setText(item.getTimeCreated().toString());
        timeStarted.setText(item.getTimeStarted().toString());
    }

    @Override
    protected void onApiAvailable(ServerTalk.WebApi api) {
        // Only records that the service connected; volatile makes the write visible to reads from
        // other threads.
        isOnline = true;
    }

    /**
     * Sends shouldReload false so a plain back press does not make the caller refresh; the result
     * is set before finishing so it is delivered.
     */
    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("shouldReload", false);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
        super.onBackPressed();
    }
}
