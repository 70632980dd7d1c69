/*
 * Robolectric tests of work order timers against the stub server. They cover starting a timer
 * (work, travel with a vehicle, or one the server refuses) and the stop funnel with its van-ladder
 * question, issue check, confirmation dialogs and the receipts, description and why-not-completed
 * steps. They also cover signature capture and upload, call logging, a server-defined lunch
 * button, and the validation on the description screens. The overridden start keeps each
 * activity's controller in a map; returnResult needs that map to pause a screen, hand it the
 * finished screen's result and resume it, the way the system chains results back through the
 * funnel. The tests change the stub server's maps and lists while holding its monitor and read
 * back the calls it recorded.
 */
package com.quabelix.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.quabelix.android.AppTestSupport;
import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.activities.receipts.ReceiptsActivity;
import com.quabelix.android.activities.stoptimer.WorkOrderTimerStopActivity;
import com.quabelix.android.data.signatures.SignatureDatabase;
import com.quabelix.android.data.signatures.SignatureEntry;
import com.quabelix.android.services.FileUploader;
import com.quabelix.android.services.UploadQueue;
import com.quabelix.android.widgets.SpinnerEx;
import com.squareup.timessquare.CalendarPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TimerJobsTest extends AppTestSupport {
    /** The screens' controllers, to pause and resume a screen around the result it gets back. */
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /**
     * Each test starts with both location permissions granted.
     */
    @Before
    public void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Override
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume. The controller is kept so
        // returnResult can later pause and resume this activity.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Opens a work order with the intent its list row builds and waits until it is loaded. */
    private WorkOrderActivity openWorkOrder(int workOrderId, int lpwoId) throws InterruptedException {
        WorkOrderActivity activity = start(WorkOrderActivity.class, WorkOrderActivity.createIntent(app, workOrderId, lpwoId));
        // The screen counts as loaded once its workOrder field has been set.
        waitFor(() -> activity.workOrder != null);
        return activity;
    }

    /** Starts a timer of the given type (its index in timer_types) with the order's start button. */
    private void startTimer(int workOrderId, int lpwoId, int typeIndex) throws InterruptedException {
        WorkOrderActivity wo = openWorkOrder(workOrderId, lpwoId);
        wo.btn_timer_start.performClick();
        // The start button opens a list of timer types, and the index picks one (0 Work, 1
        // Travel). Starting a timer closes the order screen.
        shadowOf(latestDialog()).clickOnItem(typeIndex);
        waitFor(wo::isFinishing);
    }

    /** Once the order's vehicles are loaded: the start button, "Travel", and the vehicle dialog it opens. */
    private AlertDialog chooseTravelTimer(WorkOrderActivity wo) throws InterruptedException {
        // The vehicle list arrives separately from the order, so the private field is read by
        // reflection until it is set; only then does the Travel choice open a filled vehicle
        // dialog.
        waitFor(() -> ReflectionHelpers.getField(wo, "vehiclesResponse") != null);
        wo.btn_timer_start.performClick();
        shadowOf(latestDialog()).clickOnItem(1); // Travel
        return latestDialog();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Searches the tree depth-first and returns the first match in pre-order, which may be the
     * root itself, or null when nothing matches.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Hands the result of a finished screen back to the screen that asked for it, which is paused
     * meanwhile and resumed after the result, as the system does. (The request code is taken from
     * the start itself: ShadowActivity.receiveResult matches requests by intent filter only, which
     * mixes up the funnel's screens.)
     */
    private void returnResult(Activity from, Activity to) {
        // Taking the request code removes that start from the queue, so each started-for-result
        // screen can be answered only once, and only in the order the screens were started.
        int requestCode = shadowOf(to).getNextStartedActivityForResult().requestCode;
        controllers.get(to).pause();
        // onActivityResult is protected, so it is called through reflection with the request code
        // and the finished screen's result code and intent.
        ReflectionHelpers.callInstanceMethod(Activity.class, to, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, shadowOf(from).getResultCode()),
                ReflectionHelpers.ClassParameter.from(Intent.class, shadowOf(from).getResultIntent()));
        controllers.get(to).resume();
        // Runs the work the result posted to the main thread, such as dialogs or finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One stroke: down at (20,30) at time 0, a move to (120,90) at 10 ms, and up at (200,60) at 20
     * ms.
     */
    private static void draw(View panel) {
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 30, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 90, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 200, 60, 0));
    }

    private Map<String, Object> lastTimer() {
        synchronized (server) {
            // The newest timer entry, read while holding the server's monitor.
            return server.timers.get(server.timers.size() - 1);
        }
    }

    @Test
    public void startsAWorkTimerOnAConfirmedWorkOrder() throws Exception {
        signIn("tech1", "secret1", "FS");
        WorkOrderActivity wo = openWorkOrder(1002, 5002);
        assertTrue(wo.btn_timer_start.isEnabled());

        wo.btn_timer_start.performClick();
        shadowOf(latestDialog()).clickOnItem(0); // Work
        waitFor(wo::isFinishing);

        // The start request names the action and the person-order link id, and the server now has
        // a running work timer on that link.
        assertEquals("start", server.lastCall("time_sheet").param("time_sheet_action"));
        assertEquals("5002", server.lastCall("time_sheet").param("link_person_wo_id"));
        Map<String, Object> running = server.runningTimer(server.user("tech1"));
        assertEquals("work", running.get("type"));
        assertEquals(5002, running.get("lpwo_id"));
        assertEquals("Work timer started", ShadowToast.getTextOfLatestToast());
        // A start returns done_action_code 55, while the stop paths below return 59.
        assertEquals(55, shadowOf(wo).getResultIntent().getIntExtra("done_action_code", 0));

        WorkOrderActivity again = openWorkOrder(1002, 5002);
        // Reopened with the timer running, the order shows IN PROGRESS with only the stop button
        // enabled.
        assertEquals("IN PROGRESS", ((TextView) again.findViewById(R.id.work_order_view_status)).getText().toString());
        assertTrue(again.btn_timer_stop.isEnabled());
        assertFalse(again.btn_timer_start.isEnabled());
    }

    @Test
    public void travelTimerOnAClmServerAsksForTheVehicle() throws Exception {
        signIn("tech1", "secret1", "CLM");
        WorkOrderActivity wo = openWorkOrder(1002, 5002);
        AlertDialog vehicles = chooseTravelTimer(wo);
        SpinnerEx spinner = vehicles.findViewById(R.id.start_travel_vehicle);
        assertEquals(3, spinner.getCount()); // "not selected", Van 1, Van 2
        // Position 2 is the second van, whose id 92 appears in the request, on the timer, and as
        // the remembered default.
        spinner.setSelection(2);
        click(vehicles, DialogInterface.BUTTON_POSITIVE);
        waitFor(wo::isFinishing);

        assertEquals("travel", server.lastCall("time_sheet").param("time_sheet_action_type"));
        assertEquals("92", server.lastCall("time_sheet").param("external_vehicle_id"));
        assertEquals(92, server.runningTimer(server.user("tech1")).get("vehicle_id"));
        assertEquals(Integer.valueOf(92), VehicleDialogFactory.getDefaultChosenVehicle());
    }

    @Test
    public void travelTimerNeedsAVehicle() throws Exception {
        signIn("tech1", "secret1", "CLM");
        WorkOrderActivity wo = openWorkOrder(1002, 5002);
        AlertDialog vehicles = chooseTravelTimer(wo);
        click(vehicles, DialogInterface.BUTTON_POSITIVE); // still "not selected"

        // Positive with no vehicle chosen leaves the dialog open, starts no timer and keeps the
        // order screen open.
        assertTrue(vehicles.isShowing());
        assertNull(server.runningTimer(server.user("tech1")));
        assertFalse(wo.isFinishing());
    }

    @Test
    public void aTimerRunningOnAnotherOrderKeepsStartOff() throws Exception {
        signIn("tech1", "secret1", "FS");
        startTimer(1002, 5002, 0);

        WorkOrderActivity other = openWorkOrder(1006, 5006);
        // A running timer on order 1002 disables both timer buttons on another order.
        assertFalse(other.btn_timer_start.isEnabled());
        assertFalse(other.btn_timer_stop.isEnabled());
    }

    @Test
    public void aStartTheServerRefusesShowsItsMessageAndStays() throws Exception {
        signIn("tech1", "secret1", "FS");
        WorkOrderActivity wo = openWorkOrder(1002, 5002);
        synchronized (server) { // a timer started meanwhile on another device
            // An office timer with an empty stop is added straight into the server's list; the
            // final assertion shows the server reports it as tech1's running timer.
            Map<String, Object> office = new HashMap<>(Map.of("time_sheet_id", 777, "user_id", 101, "lpwo_id", 0,
                    "type", "office", "start", "2020-01-01 08:00:00", "stop", "", "description", ""));
            server.timers.add(office);
        }

        wo.btn_timer_start.performClick();
        shadowOf(latestDialog()).clickOnItem(0); // Work
        // The server's refusal message is shown as a toast, and the screen stays open.
        waitFor(() -> "Another timer is running (Office); stop it first".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(wo.isFinishing());
        assertEquals("office", server.runningTimer(server.user("tech1")).get("type"));
    }

    @Test
    public void stopsAWorkTimerThroughReceiptsDescriptionAndWhyNotCompleted() throws Exception {
        signIn("tech1", "secret1", "FS");
        startTimer(1004, 5004, 0);
        synchronized (server) {
            // Turned on before the order is reopened, so the freshly loaded order sees it.
            server.settings.put("comment_required", 1);
        }

        WorkOrderActivity wo = openWorkOrder(1004, 5004);
        wo.btn_timer_stop.performClick();
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE); // van ladder: no
        // No issues; the order has no signature: leave it out, then confirm the stop.
        click(waitForDialog(R.string.no_sign_captured), DialogInterface.BUTTON_NEGATIVE);
        click(waitForDialog(R.string.dont_want_to_capture_sign), DialogInterface.BUTTON_POSITIVE);
        click(waitForDialog(R.string.want_to_stop_timer), DialogInterface.BUTTON_POSITIVE);

        // Receipts step: the order's bills, then both "no more" boxes and Save.
        WorkOrderTimerStopActivity receipts = follow(wo, WorkOrderTimerStopActivity.class);
        // The checkbox becomes enabled once the receipts step has loaded the order's bills with a
        // bill "get" request.
        waitFor(() -> receipts.findViewById(R.id.rcpt_checkbox_no_more_materials).isEnabled());
        assertEquals("get", server.lastCall("bill").param("bill_action"));
        ((CheckBox) receipts.findViewById(R.id.rcpt_checkbox_no_more_equipment)).setChecked(true);
        ((CheckBox) receipts.findViewById(R.id.rcpt_checkbox_no_more_materials)).setChecked(true);
        shadowOf(receipts).clickMenuItem(R.id.mi_frg_save_changes);

        // Description step with the service codes.
        WorkOrderTimerStopActivity description = follow(receipts, WorkOrderTimerStopActivity.class);
        Spinner codes = description.findViewById(R.id.frg_spinner_service_codes);
        waitFor(() -> codes.getVisibility() == View.VISIBLE);
        // Three service codes with INSPECT at position 1.
        assertEquals(3, codes.getCount());
        codes.setSelection(1); // INSPECT
        type(description, R.id.frg_edittext_timer_description, "Cleared the drain");
        shadowOf(description).clickMenuItem(R.id.mi_frg_save_changes);

        // Why-not-completed step with the resume date.
        WorkOrderTimerStopActivity why = follow(description, WorkOrderTimerStopActivity.class);
        type(why, R.id.frg_edittext_why_not_completed_description, "Waiting for parts");
        why.findViewById(R.id.frg_button_select_new_date).performClick();
        // The date picker opens after a delay, so the main looper's clock is moved forward by 400
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AlertDialog picker = latestDialog();
        Calendar resume = Calendar.getInstance();
        // Three days ahead, so the resume date is in the future. It is sent formatted as
        // yyyy-MM-dd.
        resume.add(Calendar.DAY_OF_MONTH, 3);
        ((CalendarPickerView) picker.findViewById(R.id.calendar_view)).selectDate(resume.getTime());
        click(picker, DialogInterface.BUTTON_POSITIVE);
        shadowOf(why).clickMenuItem(R.id.mi_frg_save_changes);
        assertTrue(why.isFinishing());

        // Results go back up the chain one screen at a time (why to description, description to
        // receipts, receipts to the order), and each step must be answered before the one above
        // it.
        returnResult(why, description);
        waitFor(description::isFinishing);
        String newDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(resume.getTime());
        // The stop description joins the parts as "<<CODE>>DESCRIPTION: text WHY_NOT_COMPLETED:
        // reason NEW_DATE: date", for example "<<INSPECT>>DESCRIPTION: Cleared the drain
        // WHY_NOT_COMPLETED: Waiting for parts NEW_DATE: 2024-05-03".
        String sent = "<<INSPECT>>DESCRIPTION: Cleared the drain WHY_NOT_COMPLETED: Waiting for parts NEW_DATE: " + newDate;
        assertEquals("stop", server.lastCall("time_sheet").param("time_sheet_action"));
        assertEquals(sent, server.lastCall("time_sheet").param("description"));
        assertEquals(sent, lastTimer().get("description"));
        // A stopped timer has a non-empty stop value, and the order's vendor_status has been set
        // to 5.
        assertFalse(((String) lastTimer().get("stop")).isEmpty());
        assertEquals(5, server.workOrder(1004).get("vendor_status"));

        returnResult(description, receipts);
        assertTrue(receipts.isFinishing());
        returnResult(receipts, wo);
        // After the whole chain the order screen ends with done_action_code 59.
        assertEquals(59, shadowOf(wo).getResultIntent().getIntExtra("done_action_code", 0));
    }

    @Test
    public void afterAStopWithADescriptionNoToANewTimerReturnsToTheList() throws Exception {
        signIn("tech1", "secret1", "FS");
        startTimer(1004, 5004, 1); // Travel: no van ladder question, no signature demand
        WorkOrderActivity wo = openWorkOrder(1004, 5004);
        wo.btn_timer_stop.performClick();
        click(waitForDialog(R.string.want_to_stop_timer), DialogInterface.BUTTON_POSITIVE);
        // Yes to adding a description opens only the description step, with no receipts or
        // why-not-completed steps.
        click(waitForDialog(R.string.want_to_add_description), DialogInterface.BUTTON_POSITIVE);

        WorkOrderTimerStopActivity description = follow(wo, WorkOrderTimerStopActivity.class);
        waitFor(() -> description.findViewById(R.id.frg_spinner_service_codes).getVisibility() == View.VISIBLE);
        type(description, R.id.frg_edittext_timer_description, "Drove to the store");
        shadowOf(description).clickMenuItem(R.id.mi_frg_save_changes);
        waitFor(description::isFinishing);
        // With no reason or date the description is just the code prefix and the text:
        // "<<REPAIR>>Drove to the store". No code was picked, yet the prefix still names one.
        assertEquals("<<REPAIR>>Drove to the store", lastTimer().get("description"));

        returnResult(description, wo);
        // Saying no to a new timer closes the order screen with code 59.
        click(waitForDialog(R.string.want_to_start_timer), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(wo.isFinishing());
        assertEquals(59, shadowOf(wo).getResultIntent().getIntExtra("done_action_code", 0));
    }

    @Test
    public void stopCheckIssuesLeadToSignaturePhotosAndBills() throws Exception {
        signIn("tech1", "secret1", "FS");
        startTimer(1002, 5002, 0);
        synchronized (server) {
            // Requiring photos and bills on a work order with no signature gives the stop check
            // three issues.
            server.workOrder(1002).put("require_photo", 1);
            server.workOrder(1002).put("require_bill", 1);
        }

        WorkOrderActivity wo = openWorkOrder(1002, 5002);
        wo.btn_timer_stop.performClick();
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE); // van ladder: no
        waitFor(() -> wo.getSupportFragmentManager().findFragmentByTag("fragment_timer_issue_list") != null);
        DialogFragment issues = (DialogFragment) wo.getSupportFragmentManager().findFragmentByTag("fragment_timer_issue_list");
        ListView list = find(issues.getDialog().getWindow().getDecorView(), ListView.class);
        // Makes the shadow list create its rows, so getChildAt can reach them without a layout
        // pass.
        shadowOf(list).populateItems();
        assertEquals(3, list.getChildCount());
        // Issue rows come in the order signature, photos, bills. Each Resolve button starts the
        // matching screen, which is checked and consumed one by one.
        assertEquals("The customer's signature is missing", ((TextView) list.getChildAt(0).findViewById(R.id.text_view_issue)).getText().toString());

        list.getChildAt(0).findViewById(R.id.button_resolve_issue).performClick();
        assertEquals(SignatureActivity.class.getName(), shadowOf(wo).getNextStartedActivity().getComponent().getClassName());
        list.getChildAt(1).findViewById(R.id.button_resolve_issue).performClick();
        assertEquals(GridPhotosActivity.class.getName(), shadowOf(wo).getNextStartedActivity().getComponent().getClassName());
        list.getChildAt(2).findViewById(R.id.button_resolve_issue).performClick();
        assertEquals(ReceiptsActivity.class.getName(), shadowOf(wo).getNextStartedActivity().getComponent().getClassName());

        // "Check again" asks once more and goes on to the stop even though issues remain.
        click((AlertDialog) issues.getDialog(), DialogInterface.BUTTON_POSITIVE);
        waitForDialog(R.string.no_sign_captured);
        // One check_stop_timer call for the first check and one for "Check again".
        assertEquals(2, server.calls("time_sheet").stream().filter(c -> "check_stop_timer".equals(c.param("time_sheet_action"))).count());
    }

    @Test
    public void vanLadderYesOpensEquipmentReceiptsBeforeTheCheck() throws Exception {
        signIn("tech1", "secret1", "FS");
        startTimer(1004, 5004, 0);

        WorkOrderActivity wo = openWorkOrder(1004, 5004);
        wo.btn_timer_stop.performClick();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE); // van ladder: yes

        // Yes to the van ladder opens receipts for result before any stop check is sent.
        Intent receipts = shadowOf(wo).getNextStartedActivityForResult().intent;
        assertEquals(ReceiptsActivity.class.getName(), receipts.getComponent().getClassName());
        assertEquals(1, receipts.getIntExtra(MyApplication.APP_PACKAGE + ".action", 0)); // add equipment
        assertTrue(server.calls("time_sheet").stream().noneMatch(c -> "check_stop_timer".equals(c.param("time_sheet_action"))));
    }

    private SignatureActivity openSignature(WorkOrderActivity wo) {
        assertTrue(wo.btn_get_signature.isEnabled());
        wo.btn_get_signature.performClick();
        SignatureActivity sign = follow(wo, SignatureActivity.class);
        return sign;
    }

    /** Taps Save and, when the name dialog opens, enters the signer's name and taps OK. */
    private static void save(SignatureActivity sign, String signer) {
        // The first Button found under the content view is taken as Save.
        Button save = find(sign.findViewById(android.R.id.content), Button.class);
        save.performClick();
        // Save with strokes opens a name dialog, which the next lines fill in and confirm.
        AlertDialog name = latestDialog();
        ((EditText) name.findViewById(R.id.input_dialog_editText)).setText(signer);
        click(name, DialogInterface.BUTTON_POSITIVE);
    }

    /** Does what the system does with the started upload services: runs them. */
    private void runUploads() throws InterruptedException {
        Intent queued = shadowOf(app).getNextStartedService();
        // Skips other started services until the UploadQueue intent turns up. The assert fails if
        // none was started.
        while (queued != null && !UploadQueue.class.getName().equals(queued.getComponent().getClassName())) {
            queued = shadowOf(app).getNextStartedService();
        }
        assertNotNull("no upload queued", queued);
        // Runs the queue's intent handling synchronously on this thread, then destroys the
        // service.
        Robolectric.buildIntentService(UploadQueue.class, queued).create().handleIntent().destroy();
        // The uploader leaves a file alone until it is 15 s old (by the wall clock).
        Thread.sleep(15500);
        // The uploader is started with a plain intent of its own class after the wait, so the file
        // is old enough to be sent.
        Robolectric.buildIntentService(FileUploader.class, new Intent(app, FileUploader.class)).create().handleIntent().destroy();
    }

    @Test
    public void capturesASignatureStoresAndUploadsIt() throws Exception {
        signIn("tech1", "secret1", "FS");
        startTimer(1002, 5002, 0);
        WorkOrderActivity wo = openWorkOrder(1002, 5002);
        // The running timer's id, used both to find the stored signature and to check the upload.
        int timeSheetId = (Integer) server.runningTimer(server.user("tech1")).get("time_sheet_id");

        SignatureActivity sign = openSignature(wo);
        draw(sign.findViewById(SignatureActivity.DrawingPanelID));
        save(sign, "Ed Stone");

        assertTrue(sign.isFinishing());
        assertEquals(app.getString(R.string.sign_saved), ShadowToast.getTextOfLatestToast());
        // Polls the signature database until the entry for this link and timer carries the
        // signer's name. A query error counts as not yet, and the database is closed after every
        // attempt.
        waitFor(() -> {
            SignatureDatabase db = SignatureDatabase.obtain();
            try {
                SignatureEntry stored = db.querySignature(5002, timeSheetId);
                return stored != null && "Ed Stone".equals(stored.getSignedName());
            } catch (Exception e) {
                return false;
            } finally {
                db.close();
            }
        });
        runUploads();
        // The newest upload record must name the file upload action, the link and the timer, and
        // the order is then marked as having a signature.
        Map<String, Object> upload = server.uploads.get(server.uploads.size() - 1);
        assertEquals("upload_file", upload.get("action"));
        assertEquals("5002", upload.get("link_person_wo_id"));
        assertEquals(String.valueOf(timeSheetId), upload.get("time_sheet_id"));
        assertEquals(1, server.workOrder(1002).get("has_signature"));

        returnResult(sign, wo);
        // Once the result is back, the button offers to show the signature instead of capturing
        // one.
        assertEquals(app.getString(R.string.show_signature), wo.btn_get_signature.getText().toString());
    }

    @Test
    public void signatureNeedsStrokesAndASignerNameOfThreeCharacters() throws Exception {
        signIn("tech1", "secret1", "FS");
        startTimer(1002, 5002, 0);
        SignatureActivity sign = openSignature(openWorkOrder(1002, 5002));

        // Save before any stroke only gives a toast.
        find(sign.findViewById(android.R.id.content), Button.class).performClick();
        assertEquals(app.getString(R.string.sign_in_first), ShadowToast.getTextOfLatestToast());

        draw(sign.findViewById(SignatureActivity.DrawingPanelID));
        // A two-character name is rejected while a three-character one passes, and the screen
        // stays open.
        save(sign, "Ed");
        assertEquals(app.getString(R.string.enter_valid_name), ShadowToast.getTextOfLatestToast());
        assertFalse(sign.isFinishing());
    }

    @Test
    public void callIsLoggedOnTheWorkOrder() throws Exception {
        signIn("tech1", "secret1", "FS");
        WorkOrderActivity wo = openWorkOrder(1002, 5002);

        wo.btn_call.performClick();
        waitFor(() -> app.getString(R.string.call_started).equals(ShadowToast.getTextOfLatestToast()));

        // A call is logged through time_sheet with an empty action and shows up as a call entry on
        // the link.
        assertEquals("", server.lastCall("time_sheet").param("time_sheet_action"));
        assertEquals("5002", server.lastCall("time_sheet").param("link_person_wo_id"));
        assertEquals("call", lastTimer().get("type"));
        assertEquals(5002, lastTimer().get("lpwo_id"));
    }

    @Test
    public void lunchFromTheServersButtonStartsTheBreakAndClosesTheOrder() throws Exception {
        signIn("tech1", "secret1", "FS");
        synchronized (server) {
            // The buttons value is a list of rows of button objects. Here it is one row with one
            // active predefined start_lunch button.
            server.workOrder(1002).put("buttons", stubserver.Json.parse("[[{\"text\": \"Lunch\", \"active\": 1, \"action_type\": \"predefined\","
                    + " \"action\": \"start_lunch\", \"webview\": 0, \"action_parameters\": []}]]"));
        }
        WorkOrderActivity wo = openWorkOrder(1002, 5002);
        android.view.ViewGroup buttons = wo.findViewById(R.id.work_order_dynamic_btns);
        // The dynamic buttons are added after the order loads, so the test waits for the first
        // Button inside their container.
        waitFor(() -> find(buttons, Button.class) != null);

        Button lunch = find(buttons, Button.class);
        assertEquals("Lunch", lunch.getText().toString());
        lunch.performClick();
        waitFor(wo::isFinishing);

        assertEquals("lunch_break_start", server.lastCall("time_sheet").param("time_sheet_action"));
        assertEquals("5002", server.lastCall("time_sheet").param("link_person_wo_id"));
        assertEquals("lunch", server.runningTimer(server.user("tech1")).get("type"));
        assertEquals(app.getString(R.string.lunch_started), ShadowToast.getTextOfLatestToast());
    }

    private WorkOrderTimerDescriptionActivity openTimerDescription() throws InterruptedException {
        signIn("tech1", "secret1", "FS");
        // Mimics a stopped but not completed work timer whose comment is required, so the screen
        // asks for a description, a reason and a resume date.
        Intent intent = new Intent(app, WorkOrderTimerDescriptionActivity.class)
                .putExtra("link_person_wo_id", 5004)
                .putExtra("comment_required", true)
                .putExtra(WorkOrderTimerDescriptionActivity.KEY_COMPLETED, false)
                .putExtra("has_work_timer_started", true);
        WorkOrderTimerDescriptionActivity screen = start(WorkOrderTimerDescriptionActivity.class, intent);
        Spinner codes = screen.findViewById(R.id.work_order_timer_add_description_add_service_code);
        waitFor(() -> codes.getCount() == 4); // "Select service tag" and the three codes
        return screen;
    }

    @Test
    public void timerDescriptionReturnsTheDescriptionWithCodeReasonAndDate() throws Exception {
        WorkOrderTimerDescriptionActivity screen = openTimerDescription();
        // Opening the screen fetched the service codes from the server.
        assertNotNull(server.lastCall("getservicecodes"));

        ((Spinner) screen.findViewById(R.id.work_order_timer_add_description_add_service_code)).setSelection(3); // INSTALL
        type(screen, R.id.work_order_timer_description, "Fitted the closer");
        type(screen, R.id.work_order_timer_description_why_not_completed, "Store closed early");
        screen.findViewById(R.id.work_order_timer_new_date).performClick();
        Calendar resume = Calendar.getInstance();
        resume.add(Calendar.DAY_OF_MONTH, 2);
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) latestDialog();
        // Calendar months are zero-based, as DatePickerDialog expects, so the date is passed over
        // unchanged.
        picker.updateDate(resume.get(Calendar.YEAR), resume.get(Calendar.MONTH), resume.get(Calendar.DAY_OF_MONTH));
        click(picker, DialogInterface.BUTTON_POSITIVE);
        screen.findViewById(R.id.work_order_timer_btn_save).performClick();

        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        // The screen returns its description in the result with done_action_code 44, in the same
        // format as the stop funnel.
        assertEquals(44, result.getIntExtra("done_action_code", 0));
        assertEquals("<<INSTALL>>DESCRIPTION: Fitted the closer WHY_NOT_COMPLETED: Store closed early NEW_DATE: "
                + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(resume.getTime()), result.getStringExtra("description"));
    }

    @Test
    public void timerDescriptionChecksDescriptionReasonAndDate() throws Exception {
        WorkOrderTimerDescriptionActivity screen = openTimerDescription();
        View save = screen.findViewById(R.id.work_order_timer_btn_save);

        // Checks run in order (description, then reason, then date), and each failure shows its
        // own toast: "ab" is too short for a description.
        type(screen, R.id.work_order_timer_description, "ab");
        save.performClick();
        assertEquals(app.getString(R.string.description_required), ShadowToast.getTextOfLatestToast());

        type(screen, R.id.work_order_timer_description, "Fitted the closer");
        // "no" is too short for a reason once the description passes.
        type(screen, R.id.work_order_timer_description_why_not_completed, "no");
        save.performClick();
        assertEquals(app.getString(R.string.why_stopped_timer), ShadowToast.getTextOfLatestToast());

        type(screen, R.id.work_order_timer_description_why_not_completed, "Store closed early");
        // With valid text but no resume date, the date message is shown and the screen stays open.
        save.performClick();
        assertEquals(app.getString(R.string.select_when_you_will_resume_work), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void stopFunnelDescriptionNeedsThreeCharactersAndTheReasonADate() throws Exception {
        signIn("tech1", "secret1", "FS");
        startTimer(1004, 5004, 0);
        // Opens the description step directly in DESCRIPTION mode for order 1004 and link 5004,
        // without going through the stop dialogs.
        WorkOrderTimerStopActivity description = start(WorkOrderTimerStopActivity.class, WorkOrderTimerStopActivity.createIntent(
                app, WorkOrderTimerStopActivity.ActionMode.DESCRIPTION, 1004, 5004, true));
        type(description, R.id.frg_edittext_timer_description, "ab");
        shadowOf(description).clickMenuItem(R.id.mi_frg_save_changes);
        // This screen reports a too-short description as the field's error, not as a toast.
        assertEquals(app.getString(R.string.description_required),
                String.valueOf(((EditText) description.findViewById(R.id.frg_edittext_timer_description)).getError()));

        type(description, R.id.frg_edittext_timer_description, "Cleared the drain");
        shadowOf(description).clickMenuItem(R.id.mi_frg_save_changes);
        WorkOrderTimerStopActivity why = follow(description, WorkOrderTimerStopActivity.class);
        type(why, R.id.frg_edittext_why_not_completed_description, "Waiting for parts");
        // A reason without a resume date stops the funnel here.
        shadowOf(why).clickMenuItem(R.id.mi_frg_save_changes);

        assertEquals(app.getString(R.string.select_when_you_will_resume_work), ShadowToast.getTextOfLatestToast());
        assertFalse(why.isFinishing());
        // No stop request was sent, so the timer started above is still running.
        assertTrue(server.calls("time_sheet").stream().noneMatch(c -> "stop".equals(c.param("time_sheet_action"))));
    }
}
