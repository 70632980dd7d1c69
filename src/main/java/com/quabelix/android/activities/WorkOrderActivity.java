/*
 * Shows one work order loaded from the server and runs the technician's actions on it: timers,
 * confirming, completing, assigning, signatures, receipts, photos, date extension and map links.
 * onCreate binds the fixed buttons and reads the ids from the launching intent. When the API
 * connects, onApiAvailable requests server-defined buttons and starts WorkOrderRefresher, which
 * calls retriveWorkOrder off the UI thread; onTaskCompleted then stores workOrder and
 * mSignatureEntry and refreshView enables buttons by status. Stopping a timer chains several
 * steps: an optional equipment question, a server-side check fragment, the signature dialogs,
 * confirmation, an optional description screen and TaskStopTimer. Most successful actions end in
 * goBackToWorkOrderList, which returns an action code to the caller and finishes.
 */
package com.quabelix.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;

import com.quabelix.android.ClientUtils;
import com.quabelix.android.EmailActivity;
import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.activities.dynamic.DynamicButtonRenderer;
import com.quabelix.android.activities.helpers.FsDatePickerDialog;
import com.quabelix.android.activities.quotes.QuotesListActivity;
import com.quabelix.android.activities.receipts.ReceiptEntryActivity;
import com.quabelix.android.activities.receipts.ReceiptsActivity;
import com.quabelix.android.activities.stoptimer.TimerAlert;
import com.quabelix.android.activities.stoptimer.TimerIssueListFragment;
import com.quabelix.android.activities.stoptimer.TimerStopCheckRequestFragment;
import com.quabelix.android.activities.stoptimer.WorkOrderTimerStopActivity;
import com.quabelix.android.activities.web.AssetsActivity;
import com.quabelix.android.activities.web.LocationActivity;
import com.quabelix.android.activities.web.RouteEditActivity;
import com.quabelix.android.activities.web.SurveyActivity;
import com.quabelix.android.adapters.WorkOrderAdapter;
import com.quabelix.android.data.Receipt;
import com.quabelix.android.data.Route;
import com.quabelix.android.data.ServerEnumSet;
import com.quabelix.android.data.Vehicle;
import com.quabelix.android.data.signatures.SignatureDatabase;
import com.quabelix.android.data.signatures.SignatureEntry;
import com.quabelix.android.helpers.ApiUrlService;
import com.quabelix.android.helpers.BasicNameValuePair;
import com.quabelix.android.helpers.FsDate;
import com.quabelix.android.helpers.FsLogger;
import com.quabelix.android.helpers.GuiUtils;
import com.quabelix.android.helpers.LocationAdapter;
import com.quabelix.android.helpers.ViewHelper;
import com.quabelix.android.objects.GPS;
import com.quabelix.android.objects.TagItemList;
import com.quabelix.android.objects.WorkOrder;
import com.quabelix.android.services.FileUploader;
import com.quabelix.android.services.PhotoType;
import com.quabelix.android.services.ServerTalk;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both timer-stop fragment callbacks so the check fragment and the issue list can
 * report back here. Handlers that read workOrder assume the first refresh has completed, because
 * the field stays null until onTaskCompleted receives a non-null result.
 */
public class WorkOrderActivity extends ApiConnectedActivity implements TimerIssueListFragment.OnTimerIssueActionSelectedListener, TimerStopCheckRequestFragment.OnTimerStopCheckResultListener {

    /**
     * Bundle key for mStopTimerAfterSignatureUpload. The value is written in onSaveInstanceState
     * and read back in onCreate, so a pending "stop after signature" survives recreation of the
     * activity while the signature screen is open.
     */
    private static final String KEY_STOP_TIMER_AFTER_SIGNATURE_UPLOAD = "stop_timer_after_signature_upload";
    /**
     * Set by handleSignatureCaptureResult and consumed once in onPostResume. The stop check is
     * deferred to that point so its fragment transaction is committed after the activity has
     * resumed rather than from inside onActivityResult.
     */
    private boolean mCheckStopTimerAfterResume;
    /**
     * Holds the intent extra until the first refresh, then the raw vendor_status from woinfo. It
     * is not overridden to in-progress the way workOrder.actual_status can be. The complete button
     * compares it with WO_STATUS_IN_PROGRESS, and goBackToWorkOrderList returns it to the caller.
     */
    int work_order_actual_status = 0;
    /**
     * Both come from the launching intent. link_person_wo_id keys most server requests;
     * work_order_id is also sent to woinfo, the dynamic button request, the web screens and the
     * receipt calls.
     */
    int link_person_wo_id, work_order_id;
    String server_action_result_done = "";
    /**
     * Description text sent with timer requests. It is cleared when the stop confirmation opens,
     * filled from a returned done_action_code 44, and cleared again when the user declines to add
     * one. TaskStartTimer includes it only when it is non-empty.
     */
    private String description = "";
    /**
     * Date picked in showExtendedDateSelectDialog; TaskWorkOrderExtend reads it later when the
     * reason is submitted.
     */
    private FsDate extendedDate = new FsDate();
    Button btn_timer_start, btn_timer_stop, btn_lunch, btn_confirm, btn_complete;
    Button btn_get_signature, btn_quotes;
    ImageView status_image;
    RelativeLayout statusImageBg; //WO status icon background
    Button btn_assign_me, btn_call, btn_survey, btn_email;
    Button btn_show_store_photos, btn_location_history;
    LinearLayout layoutLunch;

    /**
     * Last vehicle list received for GET_VEHICLES. While it is null, a travel timer starts without
     * the vehicle chooser.
     */
    private ServerTalk.VehiclesResponse vehiclesResponse;

    /**
     * Created in onApiAvailable with mActionMap. It must exist before the dynamic button response
     * is handled, because handleButtonsJsonResponse calls it directly.
     */
    private DynamicButtonRenderer buttonRenderer;

    /**
     * mLL receives the server-rendered buttons, mRouteButtons the route entries rebuilt on each
     * refresh, and mHardcodedBtns is the fixed button group that is hidden whenever dynamic
     * buttons arrive.
     */
    private LinearLayout mLL;
    private LinearLayout mRouteButtons;
    private LinearLayout mHardcodedBtns;
    /**
     * Key in this activity's private preferences marking that a signature was captured and its
     * upload has begun. Being stored in preferences, it outlives the activity.
     * isSignatureNeededForCurrentTimer reads it, and a successful timer start clears it.
     */
    private static final String KEY_BOOL_STARTED_UPLOAD_LATELY = "started_upload";
    private static final String KEY_CURRENT_TIMESHEET_ID = "current_timesheet_id";
    private static final String TAG = "WorkOrderActivity";

    /**
     * True while a signature capture was requested from the signature-needed dialog, meaning the
     * stop flow should continue once the signature returns.
     */
    private boolean mStopTimerAfterSignatureUpload;
    /**
     * Time sheet id sent to the signature screen. It is kept in saved state together with the flag
     * above.
     */
    private int mCurrentTimeSheetId;

    /**
     * The button's original background and a separately tinted green copy; applySignatureMode
     * switches between them to show whether a signature is stored.
     */
    private Drawable mNormalButtonDrawable;
    private Drawable mGreenButtonDrawable;
    private static final String FRAGMENT_TIMER_ISSUE_LIST = "fragment_timer_issue_list";
    private static final String FRAGMENT_REFRESH_TIMER_STOP_REQUEST = "fragment_refresh_timer_stop_request";
    private static final String FRAGMENT_CHECK_TIMER_STOP_REQUEST = "fragment_check_timer_stop_request";
    private static final String FRAGMENT_ISSUE_LIST_EMPTY_MESSAGE = "fragment_issue_list_empty_message";
    /**
     * Item ids of the three options-menu entries, matched in onOptionsItemSelected.
     */
    static final int OPTION_MENU_TAKE_PHOTO = 1;
    static final int OPTION_MENU_EXTEND_DATE = 2;
    static final int OPTION_MENU_ADD_ACTIVITY = 3;
    /**
     * Values of done_action_code in a returned Intent. onActivityResult branches on 44
     * (description entered) and 45 (completion result).
     */
    static final int TIMER_ADD_DESCRIPTION_ACTION_CODE = 44;
    static final int WORK_ORDER_COMPLETION_ACTION_CODE = 45;
    static final int ACTIVITY_ADD_ACTION_CODE = 46;
    /**
     * Ids for the managed dialogs built in onCreateDialog and shown through
     * GuiUtils.showSafeDialog.
     */
    private static final int WORK_ORDER_NULL_ALERT_DIALOG = 1;
    private static final int DLG_SIGNATURE_NEEDED = 2;
    private static final int DLG_CONFIRM_SIGNATURE_ABANDON = 3;
    /**
     * Field name inside the woinfo details; a value of 1 means a work timer has started. It is
     * also passed to the WorkOrder constructor.
     */
    public static final String KEY_HAS_WORK_TIMER_STARTED = "has_work_timer_started";

    public static final String KEY_INT_LINK_PERSON_WO_ID = "link_person_wo_id";
    public static final String KEY_INT_WO_ID = "work_order_id";

    private MyApplication mApp;
    protected WorkOrder workOrder;
    protected SignatureEntry mSignatureEntry;
    private WorkOrderRefresher mTask;
    /**
     * Maps action names to the same listeners the fixed buttons use, so DynamicButtonRenderer can
     * wire a server-defined button to existing behaviour by name.
     */
    private Map<String, View.OnClickListener> mActionMap = new HashMap<>();

    /**
     * Timer tag that, for clients where shouldShowVehicleSelection is true, triggers the vehicle
     * chooser before the timer starts.
     */
    private static final String TRAVEL_TAG = "travel";
    // Receipts
    private static final int NEW_PARKING_RECEIPT = 47;
    public static final int RECEIPT_TIME_LABEL_POS = 3;

    LocationManager locMgr = null;
    LocationListener locListener = null;

    /**
     * Latest non-null fix from GPS. It is null until a fix or a last known location arrives, and
     * it is sent as gps_location with confirm, timer, lunch, call and assign requests.
     */
    Location currentLocation = null;

    /**
     * Builds the launch Intent with both ids under the keys onCreate reads back.
     */
    public static Intent createIntent(final Context context, final Integer workOrderId, final Integer linkPersonWoId) {
        Intent intent = new Intent(context, WorkOrderActivity.class);
        intent.putExtra(KEY_INT_LINK_PERSON_WO_ID, linkPersonWoId);
        intent.putExtra(KEY_INT_WO_ID, workOrderId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts FileUploader as a foreground service each time this screen is created, before any
        // layout work.
        ContextCompat.startForegroundService(this, new Intent(this, FileUploader.class));

        setContentView(R.layout.work_order);

        // For isAalClient, moves the description block one slot later among its siblings. Example:
        // children [A, D, B] with D at index 1; removeViewAt(1) gives [A, B], and addView at 2
        // gives [A, B, D], so D now follows the sibling that used to come after it.
        if (ClientUtils.isAalClient()) {
            View descriptionContainer = findViewById(R.id.description_container);
            ViewGroup descriptionParent = (ViewGroup) descriptionContainer.getParent();
            int position = descriptionParent.indexOfChild(descriptionContainer);
            descriptionParent.removeViewAt(position);
            descriptionParent.addView(descriptionContainer, position + 1);
        }

        mApp = (MyApplication) getApplication();
        description = "";

        locMgr = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Forwards GPS fixes to updateCurrentLocation. It is registered in onResume and removed in
        // onPause, so updates only arrive while the screen is in the foreground.
        locListener = new LocationAdapter() {
            @Override
            public void onLocationChanged(Location location) {
                WorkOrderActivity.this.updateCurrentLocation(location);
            }
        };

        btn_timer_start = (Button) findViewById(R.id.work_order_view_timer_start);
        btn_timer_start.setOnClickListener(action_timer_start);
        btn_timer_stop = (Button) findViewById(R.id.work_order_view_timer_stop);
        btn_timer_stop.setOnClickListener(action_timer_stop);
        btn_lunch = (Button) findViewById(R.id.work_order_view_lunch_start);
        btn_lunch.setOnClickListener(action_lunch);
        layoutLunch = (LinearLayout) findViewById(R.id.work_order_view_buttons_lunch);
        btn_confirm = (Button) findViewById(R.id.work_order_view_confirm);
        btn_confirm.setOnClickListener(action_confirm);
        btn_complete = (Button) findViewById(R.id.work_order_view_complete);
        btn_complete.setOnClickListener(action_complete);
        btn_get_signature = (Button) findViewById(R.id.work_order_view_get_signature);
        // Keeps the untinted background before a green copy is made from it.
        mNormalButtonDrawable = btn_get_signature.getBackground();

        // mutate plus newDrawable gives the green copy its own state. Without that, tinting it
        // would also tint mNormalButtonDrawable and any other button sharing the same drawable
        // state.
        mGreenButtonDrawable = DrawableCompat.wrap(mNormalButtonDrawable.mutate().getConstantState().newDrawable().mutate());
        DrawableCompat.setTint(mGreenButtonDrawable, Color.GREEN);

        btn_get_signature.setOnClickListener(action_get_signature);
        status_image = (ImageView) findViewById(R.id.work_order_view_info_image);
        statusImageBg = (RelativeLayout) findViewById(R.id.work_order_view_info_image_bg);
        btn_assign_me = (Button) findViewById(R.id.work_order_view_assign_me);
        btn_assign_me.setOnClickListener(action_assign_me);
        btn_quotes = (Button) findViewById(R.id.work_order_view_button_quotes);
        btn_quotes.setOnClickListener(action_open_quote_activity);
        btn_call = (Button) findViewById(R.id.work_order_view_call);
        btn_call.setOnClickListener(action_call);
        btn_survey = (Button) findViewById(R.id.work_order_survey);
        btn_survey.setOnClickListener(action_survey);
        btn_email = (Button) findViewById(R.id.work_order_send_email);
        btn_email.setOnClickListener(action_email);

        // The extra button row is visible only for isFsClient and gone for all other clients.
        View funsolLine = findViewById(R.id.work_order_view_buttons7);
        if (ClientUtils.isFsClient()) {
            funsolLine.setVisibility(View.VISIBLE);
        } else {
            funsolLine.setVisibility(View.GONE);
        }
        btn_show_store_photos = (Button) findViewById(R.id.work_order_view_show_store_photos);
        btn_location_history = (Button) findViewById(R.id.work_order_history);
        mLL = (LinearLayout) findViewById(R.id.work_order_dynamic_btns);
        mRouteButtons = (LinearLayout) findViewById(R.id.work_order_route_btns);
        mHardcodedBtns = (LinearLayout) findViewById(R.id.work_order_hardcoded_btns);
        findViewById(R.id.work_order_view_add_parking_receipt).setOnClickListener(work_order_view_add_parking_receipt);

        final Bundle bundle = getIntent().getExtras();
        // Without extras the work order ids are unknown, so the activity finishes. The return
        // skips the id reads and buildActionsMap; the buttons are already bound by this point.
        if (bundle == null) {
            finish();
            return;
        }

        // getInt returns 0 when a key is missing, so an intent without an id sends 0 to the
        // server.
        link_person_wo_id = bundle.getInt(KEY_INT_LINK_PERSON_WO_ID);
        work_order_id = bundle.getInt(KEY_INT_WO_ID, 0);
        work_order_actual_status = bundle.getInt("work_order_actual_status");
        // Restores the signature-flow state after recreation so a stop that waits on a signature
        // still continues.
        if (savedInstanceState != null) {
            mStopTimerAfterSignatureUpload = savedInstanceState.getBoolean(KEY_STOP_TIMER_AFTER_SIGNATURE_UPLOAD);
            mCurrentTimeSheetId = savedInstanceState.getInt(KEY_CURRENT_TIMESHEET_ID);
        }

        Log.i("WorkOrderActivity", "Actual status:" + work_order_actual_status);

        // hideUIElements is an overridable hook; the action map is filled only after all views are
        // bound.
        hideUIElements();
        buildActionsMap();
    }

    /**
     * Every listener field initializer has run before onCreate, so none of the values put here is
     * null. The keys are the action names DynamicButtonRenderer uses to find a listener for a
     * server-defined button.
     */
    private void buildActionsMap() {
        mActionMap.put("open_quotes", action_open_quote_activity);
        mActionMap.put("start_timer", action_timer_start);
        mActionMap.put("stop_timer", action_timer_stop);
        mActionMap.put("start_lunch", action_lunch);
        mActionMap.put("call_phone", action_call);
        mActionMap.put("confirm_work_order", action_confirm);
        mActionMap.put("complete_work_order", action_complete);
        mActionMap.put("get_signature", action_get_signature);
        mActionMap.put("assign_me", action_assign_me);
        mActionMap.put("show_photos", work_order_view_show_store_photos);
        mActionMap.put("show_activities", work_order_view_show_activities);
        mActionMap.put("open_receipts", work_order_view_receipts);
        mActionMap.put("put_on_hold", work_order_put_on_hold);
        mActionMap.put("location_history", work_order_history);
        mActionMap.put("location_assets", work_order_assets);
        mActionMap.put("parking_receipt", work_order_view_add_parking_receipt);
    }

    /**
     * Default hides the quotes button. Subclasses override this to change which fixed elements
     * appear.
     */
    protected void hideUIElements() {
        btn_quotes.setVisibility(View.GONE);
    }

    private View.OnClickListener action_open_quote_activity = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startActivity(new Intent(WorkOrderActivity.this, QuotesListActivity.class));
        }
    };

    /**
     * Starting a timer always opens the timer type chooser with freshTimer set to true.
     */
    private View.OnClickListener action_timer_start = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showDialogChooseActionType(true);
        }
    };

    /**
     * For a work time sheet, the user is first asked about equipment, whose answers both lead to
     * the server check. Any other time sheet goes straight to the server-side stop check.
     */
    private final View.OnClickListener action_timer_stop = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (workOrder.currentTimeSheetIsWork) {
                askForVanLadder();
            } else {
                performTimerStopCheckRequest();
            }
        }
    };

    /**
     * Does nothing while the API is unavailable. A successful reply arrives in onServerResponse as
     * START_LUNCH, which shows a toast and finishes the screen.
     */
    private final View.OnClickListener action_lunch = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isApiAvailable()) {
                getApi().startLunch(WorkOrderActivity.this, link_person_wo_id, currentLocation);
            }
        }
    };

    private final View.OnClickListener action_call = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The call request goes through the same API object; its successful reply only shows a
            // toast in onServerResponse.
            if (isApiAvailable()) {
                getApi().makeWOCall(WorkOrderActivity.this, link_person_wo_id, currentLocation);
            }
        }
    };

    private final View.OnClickListener action_survey = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            openSurveyActivity();
        }
    };

    private final View.OnClickListener action_email = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            openSendMessageScreen();
        }
    };

    /**
     * A new task is created for each click, because an AsyncTask instance can execute only once.
     */
    private View.OnClickListener action_confirm = new View.OnClickListener() {

        @Override
        public void onClick(View v) { new ConfirmWorkOrderTask().execute(); }
    };

    /**
     * Compares the raw vendor status, not workOrder.actual_status, so an order shown as in
     * progress only because a timer is running still gets the refusal dialog. The completion
     * screen's answer comes back as done_action_code 45.
     */
    private View.OnClickListener action_complete = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (work_order_actual_status == WorkOrder.WO_STATUS_IN_PROGRESS) {
                Intent i = new Intent(WorkOrderActivity.this, WorkOrderCompletionActivity.class);
                i.putExtra("link_person_wo_id", link_person_wo_id);
                i.putExtra("work_order_number", workOrder.work_order_number);
                i.putExtra("customer", workOrder.customer);
                i.putExtra("store_number", workOrder.store_number);
                i.putExtra("distance", workOrder.distance);
                i.putExtra("received_date", workOrder.received_date.toString());
                i.putExtra("expected_completion_date", workOrder.expected_completion_date.toString());
                i.putExtra("completion_code_required", workOrder.isCompletionCodeRequired);
                startActivityForResult(i, 1);
            } else {
                // Informational dialog only; its button just closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setMessage(getResources().getString(R.string.cannot_complete_wo));

                builder.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        }
    };

    /**
     * Shows the stored signature if one was captured; otherwise starts a capture that does not
     * continue into stopping the timer.
     */
    private View.OnClickListener action_get_signature = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            if (mSignatureEntry != null) {
                SignatureViewDialogFragment.newInstance(mSignatureEntry).show(getSupportFragmentManager(), "dlg_signature_view");
            } else beginGetSignature(false);
        }
    };

    private View.OnClickListener action_assign_me = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The dialog is not cancelable, so the user must answer. Yes runs TaskAssignWorkOrder;
            // No cancels the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setMessage(getResources().getString(R.string.confirm_assigning_wo) + workOrder.work_order_number + " ?")
                    .setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    assignToWorkOrder();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    };

    private View.OnClickListener work_order_view_show_store_photos = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A shop_address_id of -1 means nothing opens. Otherwise the photo grid opens for
            // ADDRESS photos with uploading enabled.
            if (workOrder.shop_address_id != -1) {
                final Intent intent = new Intent(WorkOrderActivity.this, GridPhotosActivity.class);
                intent.putExtra("record_id", workOrder.shop_address_id);
                intent.putExtra("wo_id", workOrder.work_order_id);
                intent.putExtra("photo_type", (Parcelable) PhotoType.ADDRESS);
                intent.putExtra("enable_upload", true);
                intent.putExtra("fixed_description", "Location photo");
                startActivity(intent);
            }
        }
    };

    /**
     * Does not open an entry screen directly. It requests the receipt list, and the RECEIPTS_LIST
     * reply in onServerResponse builds the entry types and calls addParkingReceipt.
     */
    private View.OnClickListener work_order_view_add_parking_receipt = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            getApi().requestReceiptsList(WorkOrderActivity.this, work_order_id, link_person_wo_id, null, null);
        }
    };

    private View.OnClickListener work_order_view_show_activities = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final Intent intent = new Intent(WorkOrderActivity.this, ListDataActivitiesActivity.class);
            intent.putExtra("wo_id", workOrder.work_order_id);
            intent.putExtra("link_person_id", workOrder.link_person_wo_id);
            startActivity(intent);
        }
    };

    private View.OnClickListener work_order_view_receipts = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            openReceipts();
        }
    };

    /**
     * Opens the hold screen; a RESULT_OK with no data is handled under REQUEST_PUT_ON_SLEEP in
     * onActivityResult.
     */
    private View.OnClickListener work_order_put_on_hold = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            startActivityForResult(WorkOrderSleepActivity.createIntent(WorkOrderActivity.this, workOrder), REQUEST_PUT_ON_SLEEP);
        }
    };

    private View.OnClickListener work_order_history = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            openLocationHistoryActivity();
        }
    };

    private View.OnClickListener work_order_assets = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            openAssetsActivity();
        }
    };

    /**
     * Dispatches clicks by view id to the same listeners the other buttons use. The address and
     * location texts instead get a chooser for map actions.
     */
    public void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.work_order_send_email:
                action_email.onClick(v);
                break;
            case R.id.work_order_view_show_store_photos:
                work_order_view_show_store_photos.onClick(v);
                break;
            case R.id.work_order_view_address:
            case R.id.work_order_view_location:
                // An empty query address leaves the click without effect.
                final String address = workOrder.address.getQueryAddress();

                if (address.length() > 0) {
                    final DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            Intent locationIntent;

                            // which is the list index: 0 shows the address on a map, 1 asks for
                            // directions, 2 opens the maps app's settings page. The Cancel button
                            // passes DialogInterface.BUTTON_NEGATIVE (-2), which matches no case,
                            // so the dialog simply closes.
                            switch (which) {
                                case 0:
                                    locationIntent = new Intent(Intent.ACTION_VIEW);
                                    // A geo URI with 0,0 and a q parameter asks the map app to
                                    // search for the address text.
                                    locationIntent.setData(Uri.parse("geo:0,0?q=" + address));
                                    startActivity(locationIntent);
                                    break;
                                case 1:
                                    locationIntent = new Intent(Intent.ACTION_VIEW);
                                    // isAalClient clients get a web directions URL; the others use
                                    // the google.navigation scheme, which starts turn-by-turn
                                    // navigation in the maps app.
                                    if (ClientUtils.isAalClient()) {
                                        locationIntent.setData(Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + address));
                                    } else {
                                        locationIntent.setData(Uri.parse("google.navigation:q=" + address));
                                    }
                                    startActivity(locationIntent);
                                    break;
                                case 2:
                                    // Open the app details settings of Google Maps
                                    final Uri packageURI = Uri.parse("package:com.google.android.apps.maps");
                                    final Intent uninstallIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);

                                    uninstallIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // FLAG_ACTIVITY_NEW_TASK opens the settings screen in its own
                                    // task.
                                    uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(uninstallIntent);
                                    break;
                            }
                        }
                    };

                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.select_action));
                    builder.setItems(new String[]
                            {
                                    getResources().getString(R.string.show_on_map),
                                    getResources().getString(R.string.directions_to_address),
                                    getResources().getString(R.string.google_maps_settings)
                            }, action);
                    builder.setNegativeButton(getResources().getString(R.string.cancel), action);

                    final AlertDialog dialog = builder.create();
                    dialog.setOwnerActivity(this);
                    dialog.show();
                }

                break;
            case R.id.work_order_view_receipts:
                work_order_view_receipts.onClick(v);
                break;
            case R.id.work_order_view_show_activities:
                work_order_view_show_activities.onClick(v);
                break;
            case R.id.work_order_history:
                work_order_history.onClick(v);
                break;
            case R.id.work_order_assets:
                work_order_assets.onClick(v);
                break;
            case R.id.work_order_view_put_to_sleep:
                work_order_put_on_hold.onClick(v);
                break;
        }
    }

    private void openAssetsActivity() {
        openWebViewContent(link_person_wo_id, work_order_id, AssetsActivity.class);
    }

    private void openLocationHistoryActivity() {
        openWebViewContent(link_person_wo_id, work_order_id, LocationActivity.class);
    }

    /**
     * Shared launcher for the web-content screens. It passes both ids as strings through
     * LocationActivity's static helpers for any target class, and any exception thrown while
     * starting the screen is caught.
     */
    private void openWebViewContent(final int link_person_wo_id, final int workOrderId, final Class<?> aClass) {
        try {
            final Intent intent = new Intent(this, aClass);
            LocationActivity.addLinkPersonalWoId(intent, String.valueOf(link_person_wo_id));
            LocationActivity.addWoId(intent, String.valueOf(workOrderId));
            startActivity(intent);
        } catch (final Exception e) {
            RB.handleInfo(e);
        }
    }

    private void openSendMessageScreen() {
        startActivity(EmailActivity.createIntent(this, Integer.valueOf(workOrder.company_person_id)));
    }

    private void openReceipts() {
        startActivity(ReceiptsActivity.createIntent(workOrder, this, null));
    }

    /**
     * REQUEST_PUT_ON_SLEEP shares value 1 with the signature and completion requests.
     * onActivityResult tells them apart by whether result data is present, not by the request
     * code.
     */
    private static final int REQUEST_ADD_EQUIPMENT = 3;
    private static final int REQUEST_STOP_TIMER = 2;
    private static final int REQUEST_PUT_ON_SLEEP = 1;

    /**
     * The returning receipts screen leads to the stop check through REQUEST_ADD_EQUIPMENT in
     * onActivityResult, but only when it returns no data.
     */
    private void openReceiptsForAddEquipment() {
        startActivityForResult(ReceiptsActivity.createIntent(workOrder, this, 1), REQUEST_ADD_EQUIPMENT);
    }

    /**
     * A check started from the refresh tag always proceeds to performStopTimer, even with alerts
     * left. A first check proceeds only with no alerts. Example: the check tag with two alerts
     * opens the issue list, while the refresh tag with two alerts goes on to stop.
     */
    @Override
    public void onTimerStopCheckResult(
            final TimerStopCheckRequestFragment fragment, final ArrayList<TimerAlert> alerts) {
        if (alerts.isEmpty() || FRAGMENT_REFRESH_TIMER_STOP_REQUEST.equals(fragment.getTag())) {
            if (FRAGMENT_CHECK_TIMER_STOP_REQUEST.equals(fragment.getTag())) {
                performStopTimer();
            } else if (FRAGMENT_REFRESH_TIMER_STOP_REQUEST.equals(fragment.getTag())) {
                performStopTimer();
            }
        } else {
            TimerIssueListFragment.newInstance(alerts).show(getSupportFragmentManager(), FRAGMENT_TIMER_ISSUE_LIST);
        }
    }

    /**
     * Each issue action opens the screen that resolves it. A signature started here does not
     * resume the stop flow on its own.
     */
    @Override
    public void onTimerIssueActionSelected(final TimerAlert.Action action) {
        switch (action) {
            case GO_TO_BILLS:
                openReceipts();
                break;
            case GO_TO_SIGNATURE:
                beginGetSignature(false);
                break;
            case GO_TO_WORK_ORDER_PHOTO:
                beginTakeWorkOrderPhoto();
                break;
        }
    }

    /**
     * Runs the check again under the refresh tag, so its result skips the alert list in
     * onTimerStopCheckResult.
     */
    @Override
    public void onRefreshTimerStopAlertsSelected() {
        getSupportFragmentManager()
                .beginTransaction()
                .add(new TimerStopCheckRequestFragment(), FRAGMENT_REFRESH_TIMER_STOP_REQUEST)
                .commit();
    }

    /**
     * Called from WorkOrderRefresher.doInBackground, so the blocking woinfo request runs off the
     * UI thread. It returns null for status 0 or for any exception, including a missing required
     * JSON field. It also updates work_order_actual_status as a side effect.
     */
    private WorkOrder retriveWorkOrder() {
        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        // An id of -1 is sent as 0.
        nameValuePairs.add(new BasicNameValuePair("link_person_wo_id", "" + (link_person_wo_id == -1 ? 0 : link_person_wo_id)));
        nameValuePairs.add(new BasicNameValuePair("work_order_id", "" + work_order_id));
        try {
            JSONObject json = mApp.sendApiRequest("woinfo", nameValuePairs);
            int status = json.getInt("status");
            if (status == 0) {
                RB.debug("Wo bad status" + json.toString());
                return null;
            }
            JSONObject woDetails = json.getJSONArray("response").getJSONObject(0);
            // The string "NULL" becomes 0. Any other non-numeric value makes Integer.valueOf
            // throw, which the outer catch turns into a null result.
            String LPWO = json.getJSONObject("extra_data").get("not_completed_lpwo_id").toString();
            if (LPWO.contentEquals("NULL")) {
                LPWO = "0";
            }
            int otherWOConfirmedID = Integer.valueOf(LPWO);
            boolean isESVCApproved = false;
            try {
                // True only when the field is present, not empty and parses to an integer above 0.
                // Any parse error leaves it false.
                if (woDetails.has("ESVC_approved") && !TextUtils.isEmpty(woDetails.getString("ESVC_approved")) && woDetails.getInt("ESVC_approved") > 0) {
                    isESVCApproved = true;
                }
            } catch (Exception e) {
                RB.handleInfo(e);
            }

            // Stays -1 when extra_data has no current_time_sheet_id.
            int currentTimesheetId = -1;

            try {
                currentTimesheetId = json.getJSONObject("extra_data").getInt("current_time_sheet_id");
            } catch (Exception e) {
                RB.handleInfo(e);
            }

            // current_time_sheet_is_work uses getInt, so if it is missing the whole retrieval
            // fails. display_mode defaults to "edit", and the link id and has_work_timer_started
            // flag default to 0.
            WorkOrder wo = new WorkOrder(woDetails.getInt("work_order_id"),
                    woDetails.optInt("link_person_wo_id", 0),
                    woDetails.getString("type"),
                    woDetails.getString("work_order_number"),
                    woDetails.getString("client"),
                    new FsDate(woDetails.getString("expected_completion_date")),
                    otherWOConfirmedID,
                    isESVCApproved,
                    currentTimesheetId,
                    json.getJSONObject("extra_data").getInt("current_time_sheet_is_work") == 1,
                    json.getJSONObject("extra_data").optString("display_mode", "edit"),
                    woDetails.optInt(KEY_HAS_WORK_TIMER_STARTED, 0) == 1
            );
            wo.fillFromJson(woDetails);
            wo.setPutOnHoldDate(woDetails.optString("wo_put_on_hold"));
            wo.setTimeSpentOnWorkOrder(woDetails.optInt("time_spent_on_wo", -1));
            wo.received_date = new FsDate(woDetails.getString("received_date"));
            // A locked_id of 0 means not locked; any other value locks.
            if (woDetails.getInt("locked_id") == 0)
                wo.is_locked = false;
            else
                wo.is_locked = true;
            // Falls back to 1 when the field is missing or not an integer.
            try {
                wo.quote_status_type_id = woDetails.getInt("quote_status_type_id");
            } catch (Exception e) {
                wo.quote_status_type_id = 1;
            }
            wo.store_number = woDetails.getString("store_number");
            wo.shop_address_id = woDetails.getInt("shop_address_id");
            wo.type = woDetails.getString("type");

            wo.description = woDetails.getString("qb_info");
            wo.setAddress(woDetails.getString("address"), woDetails.getString("city"),
                    woDetails.getString("state"), woDetails.getString("zip_code"));
            // A work order with a running timer is shown as in progress unless the vendor status
            // is 6. Example: vendor_status 3 while isCurrentlyDoing gives WO_STATUS_IN_PROGRESS;
            // vendor_status 6 stays 6. work_order_actual_status always keeps the raw value.
            int vendorStatus = woDetails.getInt("vendor_status");
            if (wo.isCurrentlyDoing() && vendorStatus != 6) {
                wo.actual_status = WorkOrder.WO_STATUS_IN_PROGRESS;
            } else {
                wo.actual_status = vendorStatus;
            }
            work_order_actual_status = woDetails.getInt("vendor_status");
            wo.days_to_ecd = woDetails.getInt("days_to_ecd");
            wo.priority = woDetails.getInt("priority");
            wo.workOrderDescription = woDetails.getString("wo_description");
            wo.storeContact = woDetails.getString("store_contact");
            wo.storePhone = woDetails.getString("store_phone");
            wo.setLocation(woDetails.getString("gps_latitude"), woDetails.getString("gps_longitude"));
            wo.customerInstructions = woDetails.getString("instructions");
            Log.i("WO_INFO", "Distance to work [m]: " + wo.calculateActualDistance(currentLocation));
            wo.hasSignature = woDetails.getInt("has_signature");
            wo.imAssigned = woDetails.getInt("im_assigned");

            wo.areAllTimersStopped = json.getJSONObject("extra_data").getInt("stopped_timers");

            // The labels and tags loaded here drive the timer type chooser. The two flags read
            // next control the stop funnel and the completion screen.
            JSONArray availableTimersJSON = json.getJSONObject("extra_data").getJSONArray("timer_types");
            if (availableTimersJSON != null) {
                wo.availableTimers = new TagItemList();
                wo.availableTimers.loadItemListFromJSONArray(availableTimersJSON);
                wo.isCommentRequiredToStopTimer = json.getJSONObject("extra_data").getInt("comment_required") == 1;
                wo.isCompletionCodeRequired = json.getJSONObject("extra_data").getInt("completion_code_required") == 1;
            }

            // Routes are parsed only when the server id from ApiUrlService is in SERVERS_MGM and
            // the details contain included_routes. A failed id lookup leaves null.
            String strippedMgmServerId = null;

            try {
                strippedMgmServerId = new ApiUrlService(MyApplication.getInstance()).getId();
            } catch (Exception e) {
                RB.handleInfo(e);
            }

            if (MyApplication.SERVERS_MGM.contains(strippedMgmServerId) && woDetails.has("included_routes")) {
                final JSONArray routesJSONArray = woDetails.getJSONArray("included_routes");
                final int len = routesJSONArray.length();
                final List<Route> routes = new ArrayList<>(len);

                // An entry that fails to parse is skipped rather than failing the whole work
                // order. Example: three entries with the second malformed yield a two-element
                // array.
                for (int i = 0; i < len; i++) {
                    try {
                        routes.add(new Route(routesJSONArray.getJSONObject(i)));
                    } catch (final JSONException e) {
                        RB.handledException(e);
                    }
                }

                wo.setRoutes(routes.toArray(new Route[routes.size()]));
            }

            return wo;
        } catch (Exception e) {
            RB.handledException(e);
            return null;
        }
    }

    /**
     * Requires a non-null workOrder. Contact and phone fields are only ever switched to visible
     * here, never hidden again, so their visibility comes from the layout until a refresh shows
     * them.
     */
    private void refreshView() {
        TextView workOrderNumberTv = (TextView) findViewById(R.id.work_order_view_work_order_number);
        workOrderNumberTv.setText(workOrder.work_order_number);
        workOrderNumberTv.setTextColor(workOrder.getPriorityColor());

        TextView statusTv = (TextView) findViewById(R.id.work_order_view_status);
        statusTv.setText(workOrder.getCurrentStatusAsString());

        TextView customerTv = (TextView) findViewById(R.id.work_order_view_customer);
        customerTv.setText(workOrder.customer);

        TextView storeNumberTv = (TextView) findViewById(R.id.work_order_view_store_number);
        storeNumberTv.setText(workOrder.store_number);

        //Contact info
        if (workOrder.storeContact.length() > 0) {
            TextView storeContactTitleTv = (TextView) findViewById(R.id.work_order_view_store_contact_label);
            storeContactTitleTv.setVisibility(View.VISIBLE);

            TextView storeContactTv = (TextView) findViewById(R.id.work_order_view_store_contact);
            storeContactTv.setText(workOrder.storeContact);
            storeContactTv.setVisibility(View.VISIBLE);
        }
        if (workOrder.storePhone.length() > 0) {
            TextView storePhoneTitleTv = (TextView) findViewById(R.id.work_order_view_store_phone_label);
            storePhoneTitleTv.setVisibility(View.VISIBLE);

            TextView storePhoneTv = (TextView) findViewById(R.id.work_order_view_store_phone);
            storePhoneTv.setText(workOrder.storePhone);
            storePhoneTv.setVisibility(View.VISIBLE);
        }

        //Address location and state+city+zip
        TextView stateZipTv = (TextView) findViewById(R.id.work_order_view_location);
        // Formats as "subAdminArea, adminArea postalCode"; for example "Springfield, IL 62701".
        stateZipTv.setText(workOrder.address.getSubAdminArea() + ", " + workOrder.address.getAdminArea() + " " + workOrder.address.getPostalCode());

        TextView addresTv = (TextView) findViewById(R.id.work_order_view_address);
        addresTv.setText(workOrder.address.getAddressLine(0));

        //Distance
        TextView distanceTv = (TextView) findViewById(R.id.work_order_view_distance);
        distanceTv.setText("" + workOrder.distance);

        // Starts out pointing at the distance view so the variable is always assigned. It is
        // replaced by the expected completion date view unless isClmOrCscClient, in which case
        // both date containers are hidden.
        TextView expectedCompletionDateTv = distanceTv;
        if (ClientUtils.isClmOrCscClient()) {
            findViewById(R.id.work_order_expected_completion_date_container).setVisibility(View.GONE);
            findViewById(R.id.work_order_view_received_date_container).setVisibility(View.GONE);
        } else {
            TextView receivedDateTv = (TextView) findViewById(R.id.work_order_view_received_date);
            receivedDateTv.setText(workOrder.received_date.toString());

            expectedCompletionDateTv = (TextView) findViewById(R.id.work_order_view_expected_completion_date);
            expectedCompletionDateTv.setText(workOrder.expected_completion_date.toString());
            expectedCompletionDateTv.setTextColor(workOrder.getECDColor());
        }

        // For isAalClient clients with an arrival estimate, the date view shows the ETA in its own
        // colour and the label is changed to match.
        if (ClientUtils.isAalClient() && workOrder.getEstimatedTimeArrival() != null) {
            expectedCompletionDateTv.setText(workOrder.getEstimatedTimeArrival().toString());
            expectedCompletionDateTv.setTextColor(workOrder.getEtaColor());
            final TextView expectedCompletionDateLabelTv = (TextView) findViewById(R.id.work_order_view_expected_completion_date_label);
            expectedCompletionDateLabelTv.setText(R.string.estimated_time_of_arrival);
        }

        TextView workOrderDescriptionTv = (TextView) findViewById(R.id.work_order_view_work_order_description);
        workOrderDescriptionTv.setText(workOrder.workOrderDescription);

        // A preference decides whether the work order description and its label are shown.
        if (!MyApplication.appPreferences.isShowDescriptionInWODetailsEnabled()) {
            TextView descriptionLabelTv = (TextView) findViewById(R.id.work_order_view_work_order_description_label);
            descriptionLabelTv.setVisibility(View.GONE);
            workOrderDescriptionTv.setVisibility(View.GONE);
        }

        TextView descriptionTv = (TextView) findViewById(R.id.work_order_view_description);
        descriptionTv.setText(workOrder.description);

        TextView instructionsTv = (TextView) findViewById(R.id.work_order_view_instruction);
        instructionsTv.setText(workOrder.customerInstructions);

        TextView esvcInstructionsTv = (TextView) findViewById(R.id.work_order_view_esvc_instruction);
        esvcInstructionsTv.setVisibility(workOrder.esvcApproved ? View.VISIBLE : View.GONE);

        TextView timeSpentTv = (TextView) findViewById(R.id.work_order_view_time_spent);
        timeSpentTv.setText(workOrder.getTimeSpent());

        // Another Timer Alert
        boolean sig = !workOrder.areAllTimersStopped() && !workOrder.isCurrentlyDoing() && workOrder.canStartTimer();
        if (sig == true) {
            TextView timerStatusTV = (TextView) findViewById(R.id.work_order_view_another_timer_alert);
            timerStatusTV.setVisibility(View.VISIBLE);
        }

        // WORK ORDER icon
        status_image.setImageResource(WorkOrderAdapter.getWorkOrderStatusIconResourceId(workOrder.type, workOrder.actual_status));
        statusImageBg.setBackgroundColor(getResources().getColor(WorkOrderAdapter.getWorkOrderStatusIconBackgroundResourceId(workOrder.type, workOrder.actual_status)));

        // Disable/able buttons with some exceptions.
        int currentStatus = workOrder.actual_status;

        // The lunch row is hidden on every refresh.
        layoutLunch.setVisibility(View.GONE);
        // An unassigned user sees only the assign button. All status-specific buttons are hidden.
        if (!workOrder.imAssigned()) {
            btn_timer_start.setVisibility(View.GONE);
            btn_timer_stop.setVisibility(View.GONE);
            btn_confirm.setVisibility(View.GONE);
            btn_complete.setVisibility(View.GONE);

            btn_get_signature.setVisibility(View.GONE);
            btn_assign_me.setVisibility(View.VISIBLE);
            btn_assign_me.setEnabled(true);
        } else {
            btn_assign_me.setVisibility(View.GONE);

            // Another timer running elsewhere: handled like status 1
            switch (sig ? 1 : currentStatus) {
                // Entered for status 1 or whenever sig is set. With a real status of 2, confirm
                // still becomes enabled; the signature button is always disabled here.
                case 1:
                    if (currentStatus == 2) {
                        btn_confirm.setEnabled(true);
                    }

                    applySignatureMode(SignatureButtonMode.DISABLED);
                    break;

                // Status 2 only enables confirming.
                case 2:
                    btn_confirm.setEnabled(true);
                    break;
                // Status 3 enables timer start and completion but not confirm, and only when a
                // timer may be started.
                case 3:
                    if (workOrder.canStartTimer()) {
                        btn_timer_start.setEnabled(true);
                        btn_confirm.setEnabled(false);
                        btn_complete.setEnabled(true);
                    }
                    break;
                // If a timer may be started, the inner break skips the signature logic. Otherwise
                // the signature button shows a locally stored signature, allows capture when the
                // server has none, or is disabled.
                case 5:
                    if (workOrder.canStartTimer()) {
                        btn_timer_start.setEnabled(true);
                        btn_confirm.setEnabled(false);
                        btn_complete.setEnabled(true);
                        break;
                    } else if (mSignatureEntry != null) {
                        applySignatureMode(SignatureButtonMode.ENABLED_WITH_SIGNATURE);
                    } else if (!workOrder.hasSignature()) {
                        applySignatureMode(SignatureButtonMode.ENABLED);
                    } else {
                        applySignatureMode(SignatureButtonMode.DISABLED);
                    }
                    break;
                // Status 4 enables stop and complete, and chooses the signature mode with the same
                // three-way rule as status 5.
                case 4:
                    btn_timer_stop.setEnabled(true);
                    btn_complete.setEnabled(true);

                    if (mSignatureEntry != null) {
                        applySignatureMode(SignatureButtonMode.ENABLED_WITH_SIGNATURE);
                    } else if (!workOrder.hasSignature()) {
                        applySignatureMode(SignatureButtonMode.ENABLED);
                    } else {
                        applySignatureMode(SignatureButtonMode.DISABLED);
                    }
                    break;
                // Status 6: start is enabled when a timer can start or nothing is running; only a
                // running timer enables stop and the signature rule. Confirm and complete are
                // always disabled.
                case 6:
                    if (workOrder.canStartTimer()) {
                        btn_timer_start.setEnabled(true);
                        btn_timer_stop.setEnabled(false);
                    } else if (workOrder.isCurrentlyDoing()) {
                        btn_timer_start.setEnabled(false);
                        btn_timer_stop.setEnabled(true);

                        if (mSignatureEntry != null) {
                            applySignatureMode(SignatureButtonMode.ENABLED_WITH_SIGNATURE);
                        } else if (!workOrder.hasSignature()) {
                            applySignatureMode(SignatureButtonMode.ENABLED);
                        } else {
                            applySignatureMode(SignatureButtonMode.DISABLED);
                        }
                    } else {
                        btn_timer_start.setEnabled(true);
                        btn_timer_stop.setEnabled(false);
                    }
                    btn_confirm.setEnabled(false);
                    btn_complete.setEnabled(false);
                    break;
                // Any other status leaves the buttons as the layout or an earlier refresh left
                // them, because this switch only ever enables them.
                default:
                    break;
            }
        }

        // The hold button is disabled while the order is already on hold.
        findViewById(R.id.work_order_view_put_to_sleep).setEnabled(!workOrder.isPutOnHold());

        // In "view" mode all editing under the content view is disabled, then the photo and
        // history buttons are re-enabled so they stay usable.
        if (workOrder.displayMode.equals("view")) {
            ViewHelper.disableViewEditing(findViewById(android.R.id.content));
            btn_show_store_photos.setEnabled(true);
            btn_location_history.setEnabled(true);
        }

        // Route buttons are rebuilt from scratch, so repeated refreshes do not duplicate them.
        mRouteButtons.removeAllViews();

        for (final Route route : workOrder.getRoutes()) {
            final RouteListActivity.ItemWrapper wrapper = RouteListActivity.ItemWrapper.wrapButton(mRouteButtons, getLayoutInflater());
            wrapper.update(route);
            wrapper.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    try {
                        startActivity(new Intent(WorkOrderActivity.this, RouteEditActivity.class).putExtra("intent.extra.route_id", route.getRouteId()));
                    } catch (final Exception e) {
                        RB.handledException(e);
                    }
                }
            });
            mRouteButtons.addView(wrapper.view);
        }
    }

    /**
     * A signature is demanded only for a work time sheet when the server reports none and no
     * capture has started its upload locally.
     */
    private boolean isSignatureNeededForCurrentTimer() {
        return workOrder.currentTimeSheetIsWork
                && !workOrder.hasSignature()
                && !signatureStartedUpload();
    }

    /**
     * Reads the flag written by setSignatureStartedUpload; it defaults to false when never set.
     */
    private boolean signatureStartedUpload() {
        return getPreferences(Context.MODE_PRIVATE).getBoolean(KEY_BOOL_STARTED_UPLOAD_LATELY, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Seeds the location with the last known GPS fix, then asks for updates at least 180000 ms
        // (3 minutes) and 50 m apart.
        updateCurrentLocation(locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 180000, 50, locListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops updates while the screen is not in the foreground.
        locMgr.removeUpdates(locListener);
    }

    // task finished
    private void onTaskCompleted(WorkOrder wo, SignatureEntry entry) {
        // On success, both the order and its stored signature are replaced before the view is
        // redrawn. A null order shows an error dialog whose OK returns to the list with action
        // code 0.
        if (wo != null) {
            this.workOrder = wo;
            this.mSignatureEntry = entry;
            refreshView();
        } else
            GuiUtils.showSafeDialog(this, WORK_ORDER_NULL_ALERT_DIALOG);
    }

    /**
     * Ignores null so the last known fix is kept.
     */
    public void updateCurrentLocation(Location loc) {
        if (loc != null)
            currentLocation = loc;
    }

    /**
     * The two signature dialogs can lead to each other. Needed→No opens the abandon confirmation,
     * whose No reopens Needed; Needed→Yes captures a signature that continues the stop;
     * Abandon→Yes goes straight to the stop confirmation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DLG_SIGNATURE_NEEDED:
                AlertDialog.Builder builder = new AlertDialog.Builder(WorkOrderActivity.this);
                builder.setTitle(getResources().getString(R.string.sign_required));
                builder.setMessage(getResources().getString(R.string.no_sign_captured));
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                beginGetSignature(true);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                GuiUtils.showSafeDialog(WorkOrderActivity.this, DLG_CONFIRM_SIGNATURE_ABANDON);
                                break;
                        }
                    }
                };
                builder.setPositiveButton(getResources().getString(R.string.yes), listener);
                builder.setNegativeButton(getResources().getString(R.string.no), listener);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                return builder.create();
            case DLG_CONFIRM_SIGNATURE_ABANDON:
                AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(WorkOrderActivity.this);
                confirmBuilder.setTitle(getResources().getString(R.string.confirm_sign_omission));
                confirmBuilder.setMessage(getResources().getString(R.string.dont_want_to_capture_sign));
                final DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                try {
                                    // Logging failures are swallowed so the stop flow still
                                    // continues.
                                    FsLogger.getInstance().logSignatureFunnel("ommit_signature", "lpwo=" + link_person_wo_id + ",timesheetid=" + workOrder.currentTimeSheetId);
                                } catch (final Exception ignore) {
                                }

                                showDialogTimerStopConfirmation();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                GuiUtils.showSafeDialog(WorkOrderActivity.this, DLG_SIGNATURE_NEEDED);
                                break;
                        }
                    }
                };
                // Not cancelable, so the user must choose one of the two buttons.
                confirmBuilder.setCancelable(false);
                confirmBuilder.setPositiveButton(getResources().getString(R.string.yes), confirmListener);
                confirmBuilder.setNegativeButton(getResources().getString(R.string.no), confirmListener);
                confirmBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                return confirmBuilder.create();
            case WORK_ORDER_NULL_ALERT_DIALOG:
                AlertDialog.Builder nullWoBuilder = new AlertDialog.Builder(this);
                nullWoBuilder.setMessage(getResources().getString(R.string.retrieving_wo_data_error)).setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                goBackToWorkOrderList(0);
                            }
                        });
                return nullWoBuilder.create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Adds the photo, extend-date and add-activity entries, shown in the action bar when there is
     * room.
     */
    @Override
    public void onCreateOptionsMenu(SubMenu menu) {
        menu.add(0, OPTION_MENU_TAKE_PHOTO, 0, getResources().getString(R.string.add_photo)).setIcon(R.drawable.wo_add_photo)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menu.add(0, OPTION_MENU_EXTEND_DATE, 0, getResources().getString(R.string.extend_date)).setIcon(R.drawable.wo_extend)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menu.add(0, OPTION_MENU_ADD_ACTIVITY, 0, getResources().getString(R.string.add_activity_no_spaces)).setIcon(R.drawable.note_add)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        // Returns true for the three items added in onCreateOptionsMenu and false for any other
        // id.
        switch (item.getItemId()) {
            /*
             * Add Photo to the current Work Order.
             * Opens new activity.
             */
            case OPTION_MENU_TAKE_PHOTO:
                beginTakeWorkOrderPhoto();
                return true;
            // Extend Date, Add Activity
            case OPTION_MENU_EXTEND_DATE:
                showExtendedDateSelectDialog();
                return true;

            case OPTION_MENU_ADD_ACTIVITY:
                i = new Intent(WorkOrderActivity.this, WorkOrderActivityAddActivity.class);
                i.putExtra("linkPersonWOID", workOrder.link_person_wo_id);
                startActivity(i);
                return true;
            default:
                return false;
        }
    }

    /**
     * Opens the photo grid in immediate-capture mode for WORK_ORDERS photos keyed by
     * link_person_wo_id. isAalClient clients may also pick several gallery files.
     */
    private void beginTakeWorkOrderPhoto() {
        final Intent intent = new Intent(WorkOrderActivity.this, GridPhotosActivity.class);
        intent.putExtra("take_immediate", true);
        intent.putExtra("photo_type", (Parcelable) PhotoType.WORK_ORDERS);
        intent.putExtra("record_id", workOrder.link_person_wo_id);
        intent.putExtra("fixed_description", "Work order photo");
        if (ClientUtils.isAalClient()) {
            intent.putExtra("key_can_select_multiple_files_from_gallery", true);
        }
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i("WO_INFO", "Im in onActivityResult()");
        super.onActivityResult(requestCode, resultCode, data);

        // Results that carry data are routed by done_action_code; results without data are routed
        // by request code. That split is what separates the request codes that share the value 1.
        if (data != null) {
            Bundle extras = data.getExtras();
            // A missing code reads as 0, which matches no branch.
            int intResult = extras.getInt("done_action_code");
            Log.i("WO_INFO", "Result code:" + intResult);
            // A description came back from the stop screen; the next dialog offers starting again,
            // and both of its answers send the stop request.
            if (intResult == TIMER_ADD_DESCRIPTION_ACTION_CODE) {
                description = extras.getString("description");
                showDialogStartAgainTimer(true);
            } else if (intResult == WORK_ORDER_COMPLETION_ACTION_CODE) {
                int completionResult = extras.getInt("result");
                // Only a completion result of 1 closes the screen, with action code 58.
                if (completionResult == 1) {
                    goBackToWorkOrderList(58);
                }
            } else if (intResult == 1) {
                handleSignatureCaptureResult(extras);
            }
        } else {
            switch (requestCode) {
                case REQUEST_PUT_ON_SLEEP:
                case REQUEST_STOP_TIMER:
                    // Here the timer was already stopped by the returning screen. Without a
                    // required comment the user is offered a new timer; otherwise, or when
                    // workOrder is null, the screen closes with code 59.
                    if (resultCode == RESULT_OK) {
                        if (workOrder != null && !workOrder.isCommentRequiredToStopTimer()) {
                            showDialogStartAgainTimer(false);
                        } else {
                            goBackToWorkOrderList(59);
                        }
                    }
                    break;
                case REQUEST_ADD_EQUIPMENT:
                    performTimerStopCheckRequest();
                    break;
                // Request code 11 reloads the work order from the server.
                case 11:
                    refreshWorkOrder();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Acts only when a signature file path came back. The upload flag is set even when the entry
     * could not be read, so isSignatureNeededForCurrentTimer stops demanding a signature either
     * way; the button then shows the signature or is disabled.
     */
    private void handleSignatureCaptureResult(final Bundle extras) {
        if (!TextUtils.isEmpty(extras.getString("signature_file_path"))) {
            boolean signatureExtractSuccess;

            try {
                mSignatureEntry = (SignatureEntry) extras.getParcelable("signature_entry_object");
                signatureExtractSuccess = mSignatureEntry != null;
            } catch (final Exception e) {
                RB.handledException(e);
                signatureExtractSuccess = false;
            }

            setSignatureStartedUpload(true);

            if (signatureExtractSuccess) {
                applySignatureMode(SignatureButtonMode.ENABLED_WITH_SIGNATURE);
            } else {
                btn_get_signature.setEnabled(false);
            }

            // Stop becomes available again, and a stop that was waiting on this signature is
            // handed to onPostResume.
            btn_timer_stop.setEnabled(true);
            // Run the timer stop check on resume if it was requested before the signature
            mCheckStopTimerAfterResume = mStopTimerAfterSignatureUpload;
            mStopTimerAfterSignatureUpload = false;
        }
    }

    /**
     * Each mode sets the enabled state, the label and the background together, so the button never
     * shows "show signature" in the normal colour.
     */
    private void applySignatureMode(final SignatureButtonMode mode) {
        if (btn_get_signature != null) {
            switch (mode) {
                case DISABLED:
                    btn_get_signature.setEnabled(false);
                    btn_get_signature.setText(R.string.get_signature);
                    btn_get_signature.setBackgroundDrawable(mNormalButtonDrawable);
                    break;

                case ENABLED:
                    btn_get_signature.setEnabled(true);
                    btn_get_signature.setText(R.string.get_signature);
                    btn_get_signature.setBackgroundDrawable(mNormalButtonDrawable);
                    break;

                case ENABLED_WITH_SIGNATURE:
                    btn_get_signature.setEnabled(true);
                    btn_get_signature.setText(R.string.show_signature);
                    btn_get_signature.setBackgroundDrawable(mGreenButtonDrawable);
                    break;
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // The flag is cleared before the check runs, so it fires only once per signature result.
        if (mCheckStopTimerAfterResume) {
            mCheckStopTimerAfterResume = false;
            performTimerStopCheckRequest();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_STOP_TIMER_AFTER_SIGNATURE_UPLOAD, mStopTimerAfterSignatureUpload);
        outState.putInt(KEY_CURRENT_TIMESHEET_ID, mCurrentTimeSheetId);
    }

    private void setSignatureStartedUpload(final boolean startedUploadLately) {
        // commit writes synchronously, so a read straight afterwards sees the new value.
        getPreferences(Context.MODE_PRIVATE).edit().putBoolean(KEY_BOOL_STARTED_UPLOAD_LATELY, startedUploadLately).commit();
    }

    private void openSurveyActivity() {
        openWebViewContent(link_person_wo_id, work_order_id, SurveyActivity.class);
    }

    /**
     * Entry point after a passed stop check: either the signature-needed dialog or the stop
     * confirmation.
     */
    private void performStopTimer() {
        if (isSignatureNeededForCurrentTimer()) {
            GuiUtils.showSafeDialog(this, DLG_SIGNATURE_NEEDED);
        } else showDialogTimerStopConfirmation();
    }

    // ********************* TIMER SECTION *********************
    /**
     * This method will pop up when TIMER Button is pressed. Dialog will overlay the workorderView.
     *
     * @return void- that's just display stuff.
     */
    public void showDialogChooseActionType(final Boolean freshTimer) {
        // The labels array keeps the order of availableTimers, so the chosen index also selects
        // the matching entry in the tag list in onTimerActionTypeChoosed.
        final CharSequence[] workOrderType = workOrder.availableTimers.label.toArray(new CharSequence[workOrder.availableTimers.label.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Configure Query Panel Dialog box layout
        builder.setTitle(getResources().getString(R.string.i_am_starting));

        // Set the dialog box options
        builder.setItems(workOrderType, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                onTimerActionTypeChoosed(which, freshTimer);
            }
        });

        // Build & Show Query Panel Dialog
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The vehicle chooser opens only for travel timers, on clients where
     * shouldShowVehicleSelection is true, and once the vehicle list has arrived. Otherwise the
     * timer starts with no vehicle.
     */
    private void onTimerActionTypeChoosed(final int which, final Boolean freshTimer) {
        final String timerTag = workOrder.availableTimers.tag.get(which);

        if (shouldShowVehicleSelection() && TextUtils.equals(timerTag, TRAVEL_TAG) && vehiclesResponse != null) {
            VehicleDialogFactory.showStartTravelDialog(this, vehiclesResponse.getVehicles(), vehiclesResponse.getSelectedVehicle(), new VehicleDialogFactory.OnVehicleSelectedListener() {
                @Override
                public void onVehicleSelected(final Vehicle vehicle) {
                    new TaskStartTimer(timerTag, freshTimer, vehicle.getID()).execute();
                }
            });
        } else {
            new TaskStartTimer(timerTag, freshTimer).execute();
        }
    }

    /**
     * This method will pop up a dialogbox asking if you want to stop the timer for sure triggered by button TIMER STOP, or triggers one of the other 2 dialogboxes, AddDescription or StartAgainTime
     *
     * @return void- that's just display stuff.
     */
    public void showDialogTimerStopConfirmation() {
        // Clears any earlier description at the start of each stop flow.
        description = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.want_to_stop_timer)).setCancelable(false);

        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                showDialogAddDescription();
                dialog.cancel();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });

        final AlertDialog timerConfirmation = builder.create();
        timerConfirmation.show();
    }

    /**
     * This method will pop up a dialogbox asking if you want to add a description to your work-order before stopping the timer. <br />
     * triggered by activity showDialogTimerStopConfirmation
     *
     * @return void- that's just display stuff.
     */

    public void showDialogAddDescription() {
        // With a required comment there is no question; the funnel opens directly.
        if (workOrder.isCommentRequiredToStopTimer()) {
            showStopTimerFunnel();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.want_to_add_description)).setCancelable(false);

            builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    showStopTimerFunnel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    // Without a description the user goes straight to the start-again question,
                    // and both of its answers send the stop with an empty description.
                    description = "";
                    showDialogStartAgainTimer(true);
                    dialog.cancel();
                }
            });

            final AlertDialog addDescription = builder.create();
            addDescription.show();
        }
    }

    private void showStopTimerFunnel() {
        // Opens the stop screen in RECEIPTS mode when a comment is required, DESCRIPTION mode
        // otherwise. The last flag is true only when the order is not completed and a work timer
        // has started.
        startActivityForResult(
                WorkOrderTimerStopActivity.createIntent(
                        WorkOrderActivity.this,
                        workOrder.isCommentRequiredToStopTimer() ? WorkOrderTimerStopActivity.ActionMode.RECEIPTS : WorkOrderTimerStopActivity.ActionMode.DESCRIPTION,
                        workOrder.work_order_id,
                        workOrder.link_person_wo_id,
                        workOrder.actual_status != WorkOrder.WO_STATUS_COMPLETED && workOrder.hasWorkTimerStarted()
                ),
                REQUEST_STOP_TIMER
        );
    }

    /**
     * This method will pop up a dialogbox asking if you want to START AGAIN the timer
     * after you've completed all the previous steps triggered by activity showDialogTimerStopConfirmation and showDialogAddDescription
     *
     * @param stopTask if true will stop current task
     * @return void- that's just display stuff.
     */
    public void showDialogStartAgainTimer(final boolean stopTask) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.want_to_start_timer)).setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                // stopTask true means the timer is still running, so TaskStopTimer stops it (then
                // asks for a new type on Yes). false means it is already stopped, so Yes opens the
                // type chooser directly.
                if (stopTask)
                    stopTask(true);
                else
                    showDialogChooseActionType(false);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                // Without stopTask the timer was already stopped elsewhere: back to the list, as
                // onActivityResult does when no new timer is offered.
                if (stopTask)
                    stopTask(false);
                else
                    goBackToWorkOrderList(59);
            }
        });

        final AlertDialog startAgainTimer = builder.create();
        startAgainTimer.show();
    }

    /**
     * A new task per call, because an AsyncTask instance can execute only once.
     */
    private void stopTask(boolean restart) {
        new TaskStopTimer(restart).execute();
    }

    // ********************* END OF TIMER SECTION *********************/

    // ********************* WORK ORDER EXTEND DATE *********************/
    /**
     * Popsup the date selection dialog. After date its selected
     * triggers the showExtendedDateReasonDialog() so the tech.
     * can tipe the "reason".
     */
    public void showExtendedDateSelectDialog() {
        FsDatePickerDialog.OnDateSetListener mDateSetListener = new FsDatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(final FsDatePickerDialog view, final int year, final int monthOfYear, final int dayOfMonth) {
                // Builds midnight of the picked day in the default time zone and stores it for the
                // extension request.
                GregorianCalendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                Date d = calendar.getTime();
                extendedDate = new FsDate(d);
                showExtendedDateReasonDialog();
            }
        };

        final FsDatePickerDialog dialogDate = new FsDatePickerDialog(this, mDateSetListener);

        dialogDate.setTitle(getResources().getString(R.string.wo_extended_date));
        dialogDate.show();
    }

    /**
     * Popsup a dialog asking for "reason". When
     * "Ok" is pushed, it triggers the work order extension.
     */
    protected void showExtendedDateReasonDialog() {
        final View textEntryView = LayoutInflater.from(this).inflate(R.layout.input_dialog, null);
        final TextView infoTv = (TextView) textEntryView.findViewById(R.id.input_dialog_label);
        infoTv.setText(getResources().getString(R.string.enter_extending_reason));
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.wo_extended_date)).setView(textEntryView).setPositiveButton(
                "Ok", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        final EditText reasonT = (EditText) textEntryView.findViewById(R.id.input_dialog_editText);
                        final String value = reasonT.getEditableText().toString();

                        // Reasons under 3 characters show a toast and reopen the dialog. Example:
                        // "ok" (2) is rejected, "rain" (4) is sent.
                        if (value.length() < 3) {
                            Toast.makeText(getApplicationContext(), WorkOrderActivity.this.getResources().getString(R.string.enter_valid_reason), Toast.LENGTH_SHORT).show();
                            showExtendedDateReasonDialog();
                        } else {
                            new TaskWorkOrderExtend().execute(value);
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).create();

        dialog.show();
    }

    // ********************* END OF WORK ORDER EXTEND DATE *********************/

    /**
     * generic method for assigning work order to a person.
     *
     * @return void.
     */

    public void assignToWorkOrder() {
        // currentLocation may still be null here; it is passed as the task's only parameter.
        new TaskAssignWorkOrder().execute(currentLocation);
    }

    // Go back to the workorder list.
    public void goBackToWorkOrderList(int action_code) {
        // Returns result code 1, not RESULT_OK (-1), with the action code and the raw status, then
        // finishes.
        Intent i = new Intent();
        i.putExtra("done_action_code", action_code);
        i.putExtra("work_order_actual_status", work_order_actual_status);
        setResult(1, i);
        finish();
    }

    public void onLocationChanged(Location location) {
        Log.i("GPS", "Location changed #2: [" + location.getLatitude() + " : " + location.getLongitude() + "]");
        // Recomputes the distance on the loaded work order and shows the new value in the distance
        // field.
        if (location != null) {
            currentLocation = location;
            workOrder.calculateActualDistance(currentLocation);
            ((TextView) findViewById(R.id.work_order_view_distance)).setText("" + workOrder.distance);
        }
    }

    public void onProviderDisabled(String arg0) {
    }

    public void onProviderEnabled(String arg0) {
    }

    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
    }

    /**
     * Stores the flag and time sheet id, both kept in saved state, then opens capture with request
     * code 1. The result is recognised by done_action_code 1 in onActivityResult.
     */
    private void beginGetSignature(final boolean stopTimerAfterSignatureUpload) {
        mStopTimerAfterSignatureUpload = stopTimerAfterSignatureUpload;
        mCurrentTimeSheetId = workOrder.currentTimeSheetId;
        final Intent intent = new Intent(WorkOrderActivity.this, SignatureActivity.class);
        intent.putExtra("link_person_wo_id", link_person_wo_id);
        intent.putExtra("current_time_sheet_id", mCurrentTimeSheetId);
        startActivityForResult(intent, 1);
    }

    /**
     * The fragment performs the server check and answers through onTimerStopCheckResult under this
     * tag.
     */
    private void performTimerStopCheckRequest() {
        getSupportFragmentManager()
                .beginTransaction()
                .add(new TimerStopCheckRequestFragment(), FRAGMENT_CHECK_TIMER_STOP_REQUEST)
                .commit();
    }

    /**
     * Yes opens receipts for adding equipment, whose return starts the check; No starts the check
     * now. Dismissing the dialog another way runs neither.
     */
    private void askForVanLadder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.was_van_ladder_used));
        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                performTimerStopCheckRequest();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openReceiptsForAddEquipment();
            }
        });
        builder.show();
    }

    /**
     * The three visual states applySignatureMode can put the signature button in.
     */
    enum SignatureButtonMode {
        DISABLED, ENABLED, ENABLED_WITH_SIGNATURE
    }

    /**
     * Shows a stored signature image titled with the signer's name. The entry travels in the
     * fragment arguments, so it is available again after recreation.
     */
    public static final class SignatureViewDialogFragment extends DialogFragment {
        public static SignatureViewDialogFragment newInstance(final SignatureEntry signatureEntry) {
            final Bundle arguments = new Bundle();
            arguments.putParcelable("signature_entry_object", signatureEntry);
            final SignatureViewDialogFragment fragment = new SignatureViewDialogFragment();
            fragment.setArguments(arguments);
            return fragment;
        }

        private SignatureEntry mEntry;
        private Bitmap mBitmap;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            final Bundle arguments = getArguments();
            mEntry = (SignatureEntry) arguments.getParcelable("signature_entry_object");

            if (mEntry != null) {
                // The bitmap is loaded once per fragment instance and released in onDestroy.
                mBitmap = mEntry.getSignatureBitmap();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            if (mBitmap != null) {
                // recycle frees the bitmap's pixel memory once the dialog is gone; the reference
                // is cleared with it.
                mBitmap.recycle();
                mBitmap = null;
            }
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // With nothing to show, the fragment dismisses itself and returns the plain base
            // dialog.
            if (mEntry == null || mBitmap == null) {
                dismissAllowingStateLoss();
                return super.onCreateDialog(savedInstanceState);
            }

            final LinearLayout layout = new LinearLayout(getActivity());
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            final ImageView imageView = new ImageView(getActivity());
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageBitmap(mBitmap);
            layout.addView(imageView);
            return new AlertDialog.Builder(getActivity()).setTitle(mEntry.getSignedName()).setView(layout).setPositiveButton(R.string.close,
                    null).create();
        }
    }

    // AsyncTask
    private class ConfirmWorkOrderTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * A non-cancelable progress dialog stays up for the whole request; message holds the text
         * shown as a toast afterwards.
         */
        private ProgressDialog dialog;
        private String message;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(WorkOrderActivity.this, "",
                    WorkOrderActivity.this.getResources().getString(R.string.confirming_wo), true, false);
        }

        @Override
        protected Boolean doInBackground(Void... v) {
            // Sends woconfirm with the current location. The server message is shown either way,
            // and a JSON error substitutes a generic connection message.
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("link_person_wo_id", "" + workOrder.link_person_wo_id));
            nameValuePairs.add(new BasicNameValuePair("gps_location", GPS.getGPSLocationString(currentLocation)));
            try {
                JSONObject obj = mApp.sendApiRequest("woconfirm", nameValuePairs);
                Log.i("WOINFO", "WO Confirmation API result: " + obj.toString());
                message = obj.getString("message");
                if (obj.getInt("status") == 1) {
                    return true;
                } else {
                    return false;
                }
            } catch (JSONException e) {
                RB.handledException(e);
                message = WorkOrderActivity.this.getResources().getString(R.string.invalid_api_or_conn_problem);
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            GuiUtils.dismissSafe(dialog);
            dialog = null;
            Toast toast = Toast.makeText(WorkOrderActivity.this, message, Toast.LENGTH_SHORT);
            toast.show();
            // Only a confirmed order closes the screen, with action code 57.
            if (result) {
                goBackToWorkOrderList(57);
            }
        }
    }

    private class TaskStartTimer extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog dialog;
        /**
         * Kept as the toast text when the server reply has no message.
         */
        private String message = "Timer started!";
        private final String timerTag;
        private final Boolean freshTimer;
        private final Integer vehicleId;

        public TaskStartTimer(final String timerTag, final Boolean freshTimer, final Integer vehicleId) {
            super();
            this.timerTag = timerTag;
            this.freshTimer = freshTimer;
            this.vehicleId = vehicleId;
        }

        public TaskStartTimer(final String timerTag, final Boolean freshTimer) {
            this(timerTag, freshTimer, null);
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(WorkOrderActivity.this, "",
                    WorkOrderActivity.this.getResources().getString(R.string.executing_action), true, false);
        }

        // Sends the timer start request to the API
        @Override
        protected Boolean doInBackground(Void... v) {
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
            // A vehicle id is sent only when non-null and non-zero, and the description only when
            // non-empty.
            nameValuePairs.add(new BasicNameValuePair("fresh_timer", freshTimer.toString()));
            nameValuePairs.add(new BasicNameValuePair("time_sheet_action", "start"));
            nameValuePairs.add(new BasicNameValuePair("time_sheet_action_type", timerTag));
            nameValuePairs.add(new BasicNameValuePair("link_person_wo_id", "" + workOrder.link_person_wo_id));
            nameValuePairs.add(new BasicNameValuePair("gps_location", GPS.getGPSLocationString(currentLocation)));
            if (vehicleId != null && vehicleId != 0) {
                nameValuePairs.add(new BasicNameValuePair("external_vehicle_id", vehicleId.toString()));
            }
            if (!description.contentEquals(""))
                nameValuePairs.add(new BasicNameValuePair("description", description));
            try {
                JSONObject obj = mApp.sendApiRequest("time_sheet", nameValuePairs);
                boolean success = obj.getInt("status") == 1;

                try {
                    message = obj.getString("message");
                } catch (Exception e) {
                }

                try {
                    // Remembers the new time sheet id for later signature requests; a reply
                    // without it leaves the old id.
                    int newId = obj.getJSONObject("extra_data").getInt("current_timesheet_id");
                    workOrder.currentTimeSheetId = newId;
                } catch (Exception e) {
                }

                return success;
            } catch (JSONException e) {
                RB.handledException(e);
                message = WorkOrderActivity.this.getResources().getString(R.string.invalid_api_or_conn_problem);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            GuiUtils.dismissSafe(dialog);
            dialog = null;
            if (message != null && message.length() > 0) {
                Toast toast = Toast.makeText(WorkOrderActivity.this, message, Toast.LENGTH_LONG);
                toast.show();
            }

            // On success the signature-upload flag is cleared, so the new timer needs its own
            // signature, and the screen closes with code 55.
            if (result) {
                setSignatureStartedUpload(false);
                goBackToWorkOrderList(55);
            }
        }
    }

    private class TaskStopTimer extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog dialog;
        private String message;
        private final boolean askForNewTaskType;

        public TaskStopTimer(final boolean askForNewTaskType) {
            super();
            this.askForNewTaskType = askForNewTaskType;
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(WorkOrderActivity.this, "",
                    WorkOrderActivity.this.getResources().getString(R.string.executing_action), true, false);
        }

        @Override
        protected Boolean doInBackground(Void... v) {
            // The description is always sent, possibly empty.
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("time_sheet_action", "stop"));
            nameValuePairs.add(new BasicNameValuePair("link_person_wo_id", "" + workOrder.link_person_wo_id));
            nameValuePairs.add(new BasicNameValuePair("gps_location", GPS.getGPSLocationString(currentLocation)));
            nameValuePairs.add(new BasicNameValuePair("description", "" + description));

            try {
                JSONObject obj = mApp.sendApiRequest("time_sheet", nameValuePairs);
                message = obj.getString("message");
                return obj.getInt("status") == 1;
            } catch (JSONException e) {
                RB.handledException(e);
                message = WorkOrderActivity.this.getResources().getString(R.string.invalid_api_or_conn_problem);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            GuiUtils.dismissSafe(dialog);
            dialog = null;
            if (message != null && message.length() > 0) {
                Toast toast = Toast.makeText(WorkOrderActivity.this, message, Toast.LENGTH_LONG);
                toast.show();
            }
            // On success, either the type chooser opens for a non-fresh timer or the screen closes
            // with code 56.
            if (result) {
                if (askForNewTaskType) {
                    showDialogChooseActionType(false);
                } else
                    goBackToWorkOrderList(56);
            }
        }
    }

    private class TaskWorkOrderExtend extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog dialog;
        private String message;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(WorkOrderActivity.this, "",
                    WorkOrderActivity.this.getResources().getString(R.string.executing_action), true, false);
        }

        @Override
        protected Boolean doInBackground(String... extendingReason) {
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("link_person_wo_id", "" + link_person_wo_id));
            // Sends the picked date and the reason typed in the previous dialog.
            nameValuePairs.add(new BasicNameValuePair("extended_date", extendedDate.toApiString()));
            nameValuePairs.add(new BasicNameValuePair("reason", extendingReason[0]));

            try {
                JSONObject obj = mApp.sendApiRequest("woextend", nameValuePairs);
                int statusCode = obj.getInt("status");
                message = obj.getString("message");
                return statusCode == 1;
            } catch (JSONException e) {
                RB.handledException(e);
                message = WorkOrderActivity.this.getResources().getString(R.string.invalid_api_error);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            GuiUtils.dismissSafe(dialog);
            dialog = null;
            // Success shows the server message plus a procedure note, and OK closes with code 59.
            // Failure only shows a toast.
            if (result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(WorkOrderActivity.this);
                builder.setMessage(message + "\n\n" + WorkOrderActivity.this.getResources().getString(R.string.follow_customers_wo_procedure));

                builder.setNeutralButton(WorkOrderActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goBackToWorkOrderList(59);
                    }
                });

                builder.show();
            } else {
                Toast toast = Toast.makeText(WorkOrderActivity.this, message, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    private class TaskAssignWorkOrder extends AsyncTask<Location, Void, Boolean> {
        private ProgressDialog dialog;
        private String message;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(WorkOrderActivity.this, "",
                    WorkOrderActivity.this.getResources().getString(R.string.executing_action), true, false);
        }

        @Override
        protected Boolean doInBackground(Location... params) {
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("link_person_wo_id", "" + workOrder.link_person_wo_id));
            // gps_location is added only when a location parameter was passed.
            if (params != null && params.length > 0) {
                nameValuePairs.add(new BasicNameValuePair("gps_location", GPS.getGPSLocationString(params[0])));
            }
            try {
                JSONObject obj = mApp.sendApiRequest("woassign", nameValuePairs);
                Log.i("WOINFO", "WO Assign API result: " + obj.toString());
                message = obj.getString("message");
                return obj.getInt("status") == 1;
            } catch (JSONException e) {
                RB.handledException(e);
                message = WorkOrderActivity.this.getResources().getString(R.string.invalid_api_or_conn_problem);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            GuiUtils.dismissSafe(dialog);
            dialog = null;
            Toast toast = Toast.makeText(WorkOrderActivity.this, message, Toast.LENGTH_SHORT);
            toast.show();
            // Success closes the screen with code 60.
            if (result) {
                goBackToWorkOrderList(60);
            }
        }
    }

    // Refresh data of the workorder
    private class WorkOrderRefresher extends AsyncTask<Uri, Void, Void> {

        private ProgressDialog dialog;
        /**
         * Shadows the activity's workOrder. Results are written on the background thread (hence
         * volatile) and reach the activity only through onTaskCompleted.
         */
        private volatile WorkOrder workOrder = null;
        private volatile SignatureEntry signatureEntry;

        @Override
        protected void onPreExecute() {
            // The progress dialog is cancelable. Cancelling stops the task and returns to the list
            // with code 0, and AsyncTask then skips onPostExecute.
            dialog = ProgressDialog.show(WorkOrderActivity.this, "",
                    WorkOrderActivity.this.getResources().getString(R.string.retrieving_wo), true, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            WorkOrderRefresher.this.cancel(false);
                            goBackToWorkOrderList(0);
                        }
                    });
        }

        @Override
        protected Void doInBackground(final Uri... params) {
            workOrder = retriveWorkOrder();
            if (workOrder != null) {
                // The signature database is opened per refresh and closed in finally even if the
                // query fails.
                final SignatureDatabase signatureDatabase = SignatureDatabase.obtain();
                try {
                    signatureEntry = signatureDatabase.querySignature(link_person_wo_id, workOrder.currentTimeSheetId);
                } catch (Exception e) {
                    RB.handledException(e);
                } finally {
                    signatureDatabase.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            GuiUtils.dismissSafe(dialog);
            dialog = null;
            onTaskCompleted(workOrder, signatureEntry);
        }
    }

    /**
     * Starts the screen's loading once the API connects. The renderer is created before the button
     * request goes out so the reply can use it; the vehicle list is requested only for isClmClient
     * or isRglClient.
     */
    @Override
    protected void onApiAvailable(final ServerTalk.WebApi api) {
        buttonRenderer = new DynamicButtonRenderer(this, api, this, mActionMap);
        api.getWorkOrderDynamicButtons(this, String.valueOf(link_person_wo_id), String.valueOf(work_order_id));
        refreshWorkOrder();

        if (shouldShowVehicleSelection()) {
            api.requestVehicleList(this);
        }
    }

    private boolean shouldShowVehicleSelection() {
        return (ClientUtils.isClmClient() || ClientUtils.isRglClient());
    }

    @Override
    public void onServerResponse(final ServerTalk.WebApiMethod method, final boolean requestWasSuccessful, final ServerTalk.ResponseContent responseContent) {
        // Failed requests are ignored. A non-OK status shows a toast only for GENERIC_REQUEST.
        // Handling moves onto the UI thread because replies may arrive on another thread.
        if (requestWasSuccessful) {
            if (responseContent.isStatusOK()) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        switch (method) {
                            case GENERIC_REQUEST:
                                Log.e("CLM", "Generic response" + responseContent.getRawResponse());
                                break;

                            case WO_DYNAMIC_BUTTONS:
                                parseDynamicButtonResponse(responseContent);
                                break;

                            case START_LUNCH:
                                Toast.makeText(WorkOrderActivity.this, getResources().getString(R.string.lunch_started), Toast.LENGTH_SHORT).show();
                                // A started lunch ends this screen.
                                finish();
                                break;

                            case MAKE_WO_CALL:
                                Toast.makeText(WorkOrderActivity.this, getResources().getString(R.string.call_started), Toast.LENGTH_SHORT).show();
                                break;

                            case RECEIPTS_LIST:
                                try {
                                    addParkingReceipt(new ServerEnumSet(responseContent, "entry_type"));
                                } catch (Exception e) {
                                    RB.handledException(e);
                                }
                                break;

                            case GET_VEHICLES:
                                onGetVehiclesResponse(responseContent);
                                break;
                        }
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (method.equals(ServerTalk.WebApiMethod.GENERIC_REQUEST))
                            Toast.makeText(WorkOrderActivity.this, "Call " + responseContent.getRawResponse(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    private void onGetVehiclesResponse(final ServerTalk.ResponseContent response) {
        // The GET_VEHICLES reply is assumed to be a VehiclesResponse; the cast fails for any other
        // type.
        vehiclesResponse = (ServerTalk.VehiclesResponse) response;
    }

    private void refreshWorkOrder() {
        // Each call starts a new refresher; the field keeps only the latest task.
        mTask = new WorkOrderRefresher();
        mTask.execute();
    }

    private void handleButtonsJsonResponse(final JSONObject json) {
        try {
            final JSONArray buttons = json.getJSONArray("buttons");
            // Builds the button group from the "buttons" array. A missing array is only logged and
            // leaves the current buttons in place.
            final LinearLayout tmp = buttonRenderer.renderButtons(buttons);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mLL.removeAllViews();
                    mLL.addView(tmp);

                    // The hardcoded buttons are hidden only when the server sent at least one
                    // dynamic button, and shown again otherwise.
                    mHardcodedBtns.setVisibility(buttons.length() > 0 ? View.GONE : View.VISIBLE);
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "Problem parsing WebButton", e);
        }

    }

    private void parseDynamicButtonResponse(final ServerTalk.ResponseContent responseContent) {
        try {
            // Dynamic buttons are read from the reply's extra_data object; a missing object is
            // caught here.
            parseDynamicButtonExtraJson(responseContent.getJSON().getJSONObject("extra_data"));
        } catch (JSONException e) {
            RB.handledException(e);
        }
    }

    private void parseDynamicButtonExtraJson(final JSONObject json) throws JSONException {
        handleButtonsJsonResponse(json);
    }

    private void addParkingReceipt(final ServerEnumSet representation) {
        // Opens the parking receipt entry with the entry types from the RECEIPTS_LIST reply, using
        // request code 47.
        startActivityForResult(ReceiptEntryActivity.createIntent(this, work_order_id, link_person_wo_id, null, Receipt.Section.PARKING, representation, null), NEW_PARKING_RECEIPT);
    }
}
