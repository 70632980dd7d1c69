/*
 * Drives the work-order screens under Robolectric. Most tests sign in, open the main menu's order
 * list through the shared helpers, tap into an order and press a button or menu item, then wait on
 * the main looper until the screen or the server has reacted. Each outcome is checked on two
 * sides: what the activities show (texts, visibility, toasts, dialogs, started intents) and what
 * the server object recorded in its request log (lastCall, calls) and in its per-order maps. Where
 * a finished screen's result must reach its caller, returnTo hands it back so the caller's
 * reaction can be checked.
 */
package com.quabelix.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quabelix.android.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Extends the shared support so openList, openOrder, follow, waitFor and the server object are at
 * hand; the Robolectric runner gives each test its own application and shadow state.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderJobsTest extends WorkOrderTestSupport {

    /** Main menu, first row: the list of the signed-in user's open orders; a tap opens one. */
    @Test
    public void workOrderListShowsTheOrdersAndATapOpensOne() throws Exception {
        // openList returns only after the list adapter holds at least one row, so the rows read
        // below are loaded.
        WorkOrderListActivity list = openList("tech1", "secret1");

        // Rows are compared in adapter order, which is not numeric order: WO-1003 comes before
        // WO-1001, and the Q-1006 entry sits in the same list.
        assertEquals(List.of("# WO-1003", "# WO-1001", "# WO-1002", "# Q-1006"), numbers(list));
        // lastCall gives the most recent wolist request; its parameters are compared as strings,
        // so the check is against "1", not 1.
        assertEquals("1", server.lastCall("wolist").param("put_on_hold"));

        // tap finds the row by its displayed number, so a change in the row text would fail the
        // lookup before any intent is checked.
        tap(list, "# WO-1001");
        // getNextStartedActivity returns the intent the list fired; the started screen is not
        // built here, so only the intent's target and extras are checked.
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(WorkOrderActivity.class.getName(), open.getComponent().getClassName());
        // Both ids come from the tapped row: 1001 for the order and 5001 for its link record; 0 is
        // the default when an extra is absent, so a missing key fails the check.
        assertEquals(1001, open.getIntExtra(WorkOrderActivity.KEY_INT_WO_ID, 0));
        assertEquals(5001, open.getIntExtra(WorkOrderActivity.KEY_INT_LINK_PERSON_WO_ID, 0));
        // The status extra is read by its literal key rather than a constant.
        assertEquals(2, open.getIntExtra("work_order_actual_status", 0));
    }

    /** The order's screen shows what woinfo returns. */
    @Test
    public void workOrderDetailsShowTheOrder() throws Exception {
        // openOrder waits until the order number text is filled, which marks woinfo's reply as
        // shown; the fields are read right after that.
        WorkOrderActivity wo = openOrder(openList("tech1", "secret1"), "# WO-1003");

        assertEquals("WO-1003", text(wo, R.id.work_order_view_work_order_number));
        assertEquals("IN PROGRESS", text(wo, R.id.work_order_view_status));
        assertEquals("Acme Stores", text(wo, R.id.work_order_view_customer));
        assertEquals("S-14", text(wo, R.id.work_order_view_store_number));
        assertEquals("Dana Miles", text(wo, R.id.work_order_view_store_contact));
        assertEquals("555-0101", text(wo, R.id.work_order_view_store_phone));
        assertEquals("3 Elm Rd", text(wo, R.id.work_order_view_address));
        assertEquals("Springfield, IL 62704", text(wo, R.id.work_order_view_location));
        assertEquals("Lights out in the stock room", text(wo, R.id.work_order_view_work_order_description));
        assertEquals("Four fixtures, ballast suspected", text(wo, R.id.work_order_view_description));
        assertEquals("Key at the service desk", text(wo, R.id.work_order_view_instruction));
        // Time spent is shown exactly as hours, minutes and seconds, with no padding on the hour.
        assertEquals("3:10:00", text(wo, R.id.work_order_view_time_spent));
        // Dates are not compared with fixed strings: shortDateTime renders the server's stored
        // value in the current locale's short style, so the check holds in any locale the test
        // runs in.
        assertEquals(shortDateTime(server.workOrder(1003).get("expected_completion_date")), text(wo, R.id.work_order_view_expected_completion_date));
        assertEquals(shortDateTime(server.workOrder(1003).get("received_date")), text(wo, R.id.work_order_view_received_date));
        // woinfo is asked for the order by its id, sent as a string.
        assertEquals("1003", server.lastCall("woinfo").param("work_order_id"));
    }

    /** CLM servers also load the vehicle list (for the travel timer) and hide the date rows. */
    @Test
    public void workOrderDetailsOnAClmServerLoadTheVehicleList() throws Exception {
        // Signs in with CLM as the third argument, where openList uses FS, and opens order 1002
        // with link 5002 straight from createIntent, skipping the list.
        signIn("tech1", "secret1", "CLM");
        WorkOrderActivity wo = start(WorkOrderActivity.class, WorkOrderActivity.createIntent(app, 1002, 5002));
        // The details and the vehicle list load separately, so the wait needs both; waiting on the
        // text alone could check before getvehiclelist_external was sent.
        waitFor(() -> text(wo, R.id.work_order_view_work_order_number).length() > 0 && server.lastCall("getvehiclelist_external") != null);

        assertEquals("WO-1002", text(wo, R.id.work_order_view_work_order_number));
        // Only the expected completion date container is checked as hidden on this server type.
        assertEquals(View.GONE, wo.findViewById(R.id.work_order_expected_completion_date_container).getVisibility());
    }

    /** Confirming an issued order: woconfirm, the stand-in marks it confirmed, the list row follows. */
    @Test
    public void confirmWorkOrder() throws Exception {
        WorkOrderListActivity list = openList("tech1", "secret1");
        WorkOrderActivity wo = openOrder(list, "# WO-1001");

        // Confirm ends by finishing the order screen; waitFor keeps idling until isFinishing turns
        // true.
        wo.findViewById(R.id.work_order_view_confirm).performClick();
        waitFor(wo::isFinishing);

        assertEquals("WO-1001 confirmed", ShadowToast.getTextOfLatestToast());
        // The server's record for the order must now hold vendor_status 3.
        assertEquals(3, server.workOrder(1001).get("vendor_status"));
        // returnTo delivers the finished order screen's result to the list, and the row icon is
        // read only after that.
        returnTo(list, wo);
        assertEquals(R.drawable.wo_status_confirmed, icon(list, "# WO-1001"));
    }

    /** Viewing another user's list, "assign me" on one of their orders: woassign, the list reloads. */
    @Test
    public void assignMeToAnotherUsersOrder() throws Exception {
        WorkOrderListActivity list = openList("tech1", "secret1");
        // Switch user opens a dialog of users; pick waits for a dialog that has list items, since
        // a progress dialog can show first.
        shadowOf(list).clickMenuItem(WorkOrderListActivity.OPTION_MENU_SWITCH_USER);
        pick("Bea Field");
        // The reload for Bea Field is done once WO-1005 appears among the rows.
        waitFor(() -> numbers(list).contains("# WO-1005"));
        WorkOrderActivity wo = openOrder(list, "# WO-1005");

        View assign = wo.findViewById(R.id.work_order_view_assign_me);
        // On another user's order the screen offers assign me and hides confirm.
        assertEquals(View.VISIBLE, assign.getVisibility());
        assertEquals(View.GONE, wo.findViewById(R.id.work_order_view_confirm).getVisibility());
        assign.performClick();
        // Assigning asks for confirmation first; button presses the positive button of the latest
        // dialog and idles the looper.
        button(AlertDialog.BUTTON_POSITIVE);
        waitFor(wo::isFinishing);

        assertEquals("WO-1005 is now assigned to you", ShadowToast.getTextOfLatestToast());
        // lpwo comes out of the record as an untyped Map, hence the cast; the assignment is proven
        // by the key "101" now being present.
        assertTrue(((java.util.Map<?, ?>) server.workOrder(1005).get("lpwo")).containsKey("101"));
        // Requests are counted before returning, so the wait below proves a new wolist fetch and
        // not the earlier load.
        int fetches = server.calls("wolist").size();
        returnTo(list, wo);
        waitFor(() -> server.calls("wolist").size() > fetches);
    }

    /** Completing an order in progress: the completion screen (dated today), wocompletion, the row completed. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "en-rCA")
    public void completeWorkOrder() throws Exception {
        // This test runs with the en-rCA qualifier, and the completion date is compared with
        // LocalDate.now().toString(), the ISO yyyy-MM-dd form.
        WorkOrderListActivity list = openList("tech1", "secret1");
        WorkOrderActivity wo = openOrder(list, "# WO-1003");
        wo.findViewById(R.id.work_order_view_complete).performClick();
        // follow gives the activity the order screen started, here the completion form.
        WorkOrderCompletionActivity complete = follow(wo, WorkOrderCompletionActivity.class);

        assertEquals("# WO-1003", text(complete, R.id.work_order_completion_work_order_number));
        assertEquals(java.time.LocalDate.now().toString(), text(complete, R.id.work_order_completion_completion_date));
        // No completion code is asked for on this order, so its area stays hidden.
        assertEquals(View.GONE, complete.findViewById(R.id.work_order_completion_completion_code_area).getVisibility());
        complete.findViewById(R.id.work_order_completion_submit).performClick();
        // Submitting asks for confirmation before wocompletion is sent.
        button(AlertDialog.BUTTON_POSITIVE);
        // The finish and the toast are awaited together, so neither check below runs before its
        // event.
        waitFor(() -> complete.isFinishing() && ShadowToast.getTextOfLatestToast() != null);

        assertEquals("WO-1003 completed", ShadowToast.getTextOfLatestToast());
        // The server's record for the order must now hold vendor_status 6.
        assertEquals(6, server.workOrder(1003).get("vendor_status"));
        // Results are handed back in back-stack order: the completion form's result goes to the
        // order screen, which must then finish; only then does the order screen's result go to the
        // list.
        returnTo(wo, complete);
        assertTrue(wo.isFinishing());
        returnTo(list, wo);
        assertEquals(R.drawable.wo_status_completed, icon(list, "# WO-1003"));
    }

    /** Option menu "extend date": a date, a reason, woextend; the stand-in moves the due date. */
    @Test
    public void extendTheDueDate() throws Exception {
        WorkOrderListActivity list = openList("tech1", "secret1");
        WorkOrderActivity wo = openOrder(list, "# WO-1002");
        // The extend-date item opens a calendar dialog.
        shadowOf(wo).clickMenuItem(WorkOrderActivity.OPTION_MENU_EXTEND_DATE);
        // Advancing the main looper by one second lets the dialog be built and shown before
        // getLatestAlertDialog reads it.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        AlertDialog calendar = ShadowAlertDialog.getLatestAlertDialog();
        // The new due date is seven days ahead; selectDate takes a java.util.Date, so the day is
        // turned into its start in the system time zone.
        java.time.LocalDate day = java.time.LocalDate.now().plusDays(7);
        ((com.squareup.timessquare.CalendarPickerView) calendar.findViewById(R.id.calendar_view))
                .selectDate(java.util.Date.from(day.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant()));
        // Accepting the calendar opens a second dialog for the reason, which getLatestAlertDialog
        // then returns.
        button(AlertDialog.BUTTON_POSITIVE);
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) reason.findViewById(R.id.input_dialog_editText)).setText("Parts on back order");
        button(AlertDialog.BUTTON_POSITIVE);
        // The wait skips past the reason dialog and any ProgressDialog shown while woextend runs,
        // and stops at the result dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != reason
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));

        String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Only the start of the message is compared, with the day in ISO form from
        // LocalDate.toString; the full message is the failure text.
        assertTrue(shown, shown.startsWith("Due date of WO-1002 extended to " + day));
        // The server stores the new due date with a fixed time: for a day D it holds D followed by
        // 12:00:00.
        assertEquals(day + " 12:00:00", server.workOrder(1002).get("expected_completion_date"));
        assertEquals("Parts on back order", server.lastCall("woextend").param("reason"));
        // The result dialog's neutral button closes it and finishes the order screen.
        button(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(wo.isFinishing());
        // Requests are counted before returning so the wait proves the list fetched again.
        int fetches = server.calls("wolist").size();
        returnTo(list, wo);
        waitFor(() -> server.calls("wolist").size() > fetches);
    }

    /** "Put on hold": WorkOrderSleepActivity with a later date and a reason, wo_putsleep. */
    @Test
    public void putWorkOrderOnHold() throws Exception {
        WorkOrderActivity wo = openOrder(openList("tech1", "secret1"), "# WO-1002");
        wo.findViewById(R.id.work_order_view_put_to_sleep).performClick();
        // The put-on-hold button starts the hold screen, which follow returns.
        WorkOrderSleepActivity sleep = follow(wo, WorkOrderSleepActivity.class);

        // The hold ends three days from today, picked through the screen's date picker.
        java.time.LocalDate day = java.time.LocalDate.now().plusDays(3);
        pickHoldDate(sleep, day);
        ((TextView) sleep.findViewById(R.id.edittext_reason)).setText("Store closed for inventory");
        // Saving is an options menu item on this screen, clicked through its shadow by resource
        // id.
        shadowOf(sleep).clickMenuItem(R.id.mi_save);
        waitFor(sleep::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(sleep).getResultCode());
        // The hold date is stored as the ISO day alone, without a time of day.
        assertEquals(day.toString(), server.workOrder(1002).get("wo_put_on_hold"));
        assertEquals("Store closed for inventory", server.workOrder(1002).get("hold_reason"));
    }

    /** Option menu "add activity": employee, hot flag and message, activityadd. */
    @Test
    public void addAnActivityToTheOrder() throws Exception {
        WorkOrderActivity wo = openOrder(openList("tech1", "secret1"), "# WO-1003");
        shadowOf(wo).clickMenuItem(WorkOrderActivity.OPTION_MENU_ADD_ACTIVITY);
        WorkOrderActivityAddActivity add = follow(wo, WorkOrderActivityAddActivity.class);
        android.widget.Spinner employees = add.findViewById(R.id.work_order_activity_add_employee);
        // The employee spinner fills asynchronously, so it is empty until the server's list
        // arrives.
        waitFor(() -> employees.getCount() > 0);

        // Position 0 is the None entry, so position 3 is the third listed employee.
        assertEquals("None", employees.getItemAtPosition(0));
        employees.setSelection(3);
        assertEquals("Carl Office", employees.getSelectedItem());
        ((android.widget.CheckBox) add.findViewById(R.id.work_order_activity_add_hot_chkbx)).setChecked(true);
        ((TextView) add.findViewById(R.id.work_order_activity_add_message)).setText("Need a second ladder");
        // saveNote waits for activityadd to be answered and closes the confirmation dialog.
        saveNote(add);

        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The newest note is the last entry in the server's activities list.
        java.util.Map<String, Object> note = server.activities.get(server.activities.size() - 1);
        assertEquals("Need a second ladder", note.get("description"));
        // No subject is typed in the form; with the hot box checked, the recorded subject is Hot
        // note.
        assertEquals("Hot note", note.get("subject"));
        // 103 is the employee id the server records for Carl Office.
        assertEquals(103, note.get("employee_id"));
        assertEquals(1003, note.get("work_order_id"));
    }

    /**
     * "Activities" button: woactivities, newest first, system rows apart from people's notes; its
     * menu adds a note with "quote needed" allowed while no quote is asked for.
     */
    @Test
    public void listTheOrdersActivities() throws Exception {
        WorkOrderActivity wo = openOrder(openList("tech1", "secret1"), "# WO-1003");
        wo.findViewById(R.id.work_order_view_show_activities).performClick();
        ListDataActivitiesActivity activities = follow(wo, ListDataActivitiesActivity.class);
        ListView rows = activities.getListView();
        // Waits for exactly two rows, so the checks see the whole list and not a partial fill.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);

        // getView with no recycled view builds fresh rows to read.
        View first = rows.getAdapter().getView(0, null, rows), second = rows.getAdapter().getView(1, null, rows);
        // Newest first: Carl Office's note sits above the System row.
        assertEquals("Carl Office", ((TextView) first.findViewById(R.id.li_textview_issuer)).getText().toString());
        assertEquals("Customer asks to finish before 6 pm", ((TextView) first.findViewById(R.id.li_textview_subject)).getText().toString());
        assertEquals("System", ((TextView) second.findViewById(R.id.li_textview_issuer)).getText().toString());
        assertEquals("Work order confirmed", ((TextView) second.findViewById(R.id.li_textview_subject)).getText().toString());
        assertEquals("1003", server.lastCall("woactivities").param("work_order_id"));

        // Menu item id 1 is clicked directly, bypassing any inflated menu.
        shadowOf(activities).clickMenuItem(1); // "add new activity", its only item
        WorkOrderActivityAddActivity add = follow(activities, WorkOrderActivityAddActivity.class);
        android.widget.Spinner employees = add.findViewById(R.id.work_order_activity_add_employee);
        waitFor(() -> employees.getCount() > 0);
        android.widget.CheckBox quote = add.findViewById(R.id.work_order_activity_quote_needed);
        // The quote-needed box must be enabled while the order has no quote asked for.
        assertTrue(quote.isEnabled());
        quote.setChecked(true);
        ((TextView) add.findViewById(R.id.work_order_activity_add_message)).setText("Customer wants a price for shelving");
        saveNote(add);
        // Asking for a quote moves the order's quote_status_type_id to 2 on the server.
        assertEquals(2, server.workOrder(1003).get("quote_status_type_id"));
        assertEquals("1", server.lastCall("activityadd").param("quote_needed"));
        // Once the add form's result arrives, the activities screen starts another
        // ListDataActivitiesActivity.
        returnTo(activities, add);
        assertEquals(ListDataActivitiesActivity.class.getName(), shadowOf(activities).getNextStartedActivity().getComponent().getClassName());
    }

    /** "E-mail" button: the customer's contact info, edited and sent with send_message. */
    @Test
    public void emailTheCustomer() throws Exception {
        WorkOrderActivity wo = openOrder(openList("tech1", "secret1"), "# WO-1001");
        wo.findViewById(R.id.work_order_send_email).performClick();
        com.quabelix.android.EmailActivity email = follow(wo, com.quabelix.android.EmailActivity.class);
        // The contact fields are filled by a server call, so the wait ends when the e-mail address
        // appears.
        waitFor(() -> text(email, R.id.email_address_value).length() > 0);

        assertEquals("Acme Stores", text(email, R.id.company_name_value));
        assertEquals("555-0100", text(email, R.id.phone_number_value));
        // The address shown first is the customer's own; the fields are then overwritten before
        // sending.
        assertEquals("service@acme.example", text(email, R.id.email_address_value));
        ((TextView) email.findViewById(R.id.email_address_value)).setText("dana@acme.example");
        ((TextView) email.findViewById(R.id.title_value)).setText("Door closer");
        ((TextView) email.findViewById(R.id.message_value)).setText("We will replace it tomorrow.");
        // Sending posts the edited address, title and message with the company's id.
        email.findViewById(R.id.send_email).performClick();
        // The send flow counts as done once the server holds a message and a fragment tagged ERROR
        // has been added.
        waitFor(() -> !server.messages.isEmpty() && email.getSupportFragmentManager().findFragmentByTag("ERROR") != null);

        // The server's message list starts empty, so index 0 is the message this test sent.
        java.util.Map<String, Object> sent = server.messages.get(0);
        // The company id comes from the order's customer and is not shown on the form.
        assertEquals(201, sent.get("company_id"));
        assertEquals("dana@acme.example", sent.get("email_address"));
        assertEquals("Door closer", sent.get("subject"));
        assertEquals("We will replace it tomorrow.", sent.get("body_plain"));
    }

    /** Saves the note form and confirms the "created" message once activityadd is answered. */
    private void saveNote(WorkOrderActivityAddActivity add) throws Exception {
        add.findViewById(R.id.work_order_activity_add_btn_save).performClick();
        // The latest dialog's message must equal the activity_created string, so a progress dialog
        // or any other dialog does not end the wait.
        waitFor(() -> server.lastCall("activityadd") != null && ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.activity_created).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // Closes the confirmation dialog, letting the form finish with its result.
        button(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Parses the server's yyyy-MM-dd HH:mm:ss text and formats it in the default locale's SHORT
     * date and SHORT time styles; any other layout throws ParseException and fails the test.
     */
    private static String shortDateTime(Object serverDate) throws Exception {
        return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT)
                .format(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(serverDate.toString()));
    }
}
