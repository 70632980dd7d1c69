/*
 * Tests the work-order list's options menu and the checks that stop or fail a work-order action.
 * Each test opens the list as a technician, then either taps a menu item or drives a screen
 * reached through openOrder and follow. The outcome is read from three places: the rows shown, the
 * parameters of the last request recorded per action by server.lastCall, and toasts or the latest
 * dialog. Some tests change the server's work-order data before acting so that the server refuses
 * the request. Checks made on the device are shown to send no request at all, asserted as a null
 * lastCall.
 */
package com.quabelix.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quabelix.android.EmailActivity;
import com.quabelix.android.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The list's options and the rules and failure replies the work-order jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderActionsTest extends WorkOrderTestSupport {

    // ---- list options ----

    @Test
    public void sortingRefetchesInTheChosenOrder() throws Exception {
        WorkOrderListActivity list = openList("tech1", "secret1");
        shadowOf(list).clickMenuItem(WorkOrderListActivity.OPTION_MENU_SORTING);
        pick(app.getString(R.string.customer2));
        // Both conditions are needed because the request is recorded before the list refills; with
        // customer_asc the first row becomes WO-1001.
        waitFor(() -> "customer_asc".equals(server.lastCall("wolist").param("sort_by")) && numbers(list).get(0).equals("# WO-1001"));

        assertEquals(List.of("# WO-1001", "# WO-1003", "# WO-1002", "# Q-1006"), numbers(list));
    }

    @Test
    public void customerFilterShowsOnlyThatCustomersOrders() throws Exception {
        WorkOrderListActivity list = openList("tech1", "secret1");
        shadowOf(list).clickMenuItem(WorkOrderListActivity.OPTION_MENU_CUSTOMER_FILTER);
        // The picker label is the customer name, two spaces, then a count in parentheses, and that
        // count (3) need not equal the rows then shown (2).
        pick("Bolt Hardware  (3)");
        waitFor(() -> numbers(list).size() == 2);

        assertEquals(List.of("# WO-1002", "# Q-1006"), numbers(list));
        // The chosen customer goes out as company_person_id 202, and "All customers" sends 0,
        // bringing back all four rows.
        assertEquals("202", server.lastCall("wolist").param("company_person_id"));

        shadowOf(list).clickMenuItem(WorkOrderListActivity.OPTION_MENU_CUSTOMER_FILTER);
        pick(app.getString(R.string.all_customers));
        waitFor(() -> numbers(list).size() == 4);
        assertEquals("0", server.lastCall("wolist").param("company_person_id"));
    }

    @Test
    public void showOnHoldAddsTheOrdersOnHold() throws Exception {
        WorkOrderListActivity list = openList("tech1", "secret1");
        assertFalse(numbers(list).contains("# WO-1004"));
        shadowOf(list).clickMenuItem(WorkOrderListActivity.OPTION_MENU_SHOW_PUT_ON_HOLD);
        waitFor(() -> numbers(list).contains("# WO-1004"));

        // With on-hold orders shown, the refetch sends put_on_hold as "0".
        assertEquals("0", server.lastCall("wolist").param("put_on_hold"));
    }

    @Test
    public void searchAndNumberFiltersNarrowTheRows() throws Exception {
        WorkOrderListActivity list = openList("tech1", "secret1");
        shadowOf(list).clickMenuItem(WorkOrderListActivity.OPTION_MENU_ADD_FILTER);
        assertEquals(View.VISIBLE, list.findViewById(R.id.searchBox).getVisibility());
        ((TextView) list.findViewById(R.id.searchBoxField)).setText("riverton");
        // "riverton" leaves two rows, and the number filter below then applies on top of the
        // search, leaving one.
        waitFor(() -> numbers(list).size() == 2);
        assertEquals(List.of("# WO-1002", "# Q-1006"), numbers(list));

        ((TextView) list.findViewById(R.id.filterBoxField)).setText("Q-");
        waitFor(() -> numbers(list).size() == 1);
        assertEquals(List.of("# Q-1006"), numbers(list));
    }

    @Test
    public void switchUserIsRefusedWhenTheServerDoesNotAllowIt() throws Exception {
        // tech2 is the account that is not allowed to switch user, so a toast appears and the user
        // list is never requested.
        WorkOrderListActivity list = openList("tech2", "secret2");
        shadowOf(list).clickMenuItem(WorkOrderListActivity.OPTION_MENU_SWITCH_USER);

        assertEquals(app.getString(R.string.not_allowed_to_use_option), ShadowToast.getTextOfLatestToast());
        assertNull(server.lastCall("getusers"));
    }

    @Test
    public void refreshReopensTheList() throws Exception {
        WorkOrderListActivity list = openList("tech1", "secret1");
        shadowOf(list).clickMenuItem(WorkOrderListActivity.OPTION_MENU_REFRESH);

        // Refresh is done by finishing the screen and starting a new list screen.
        assertTrue(list.isFinishing());
        assertEquals(WorkOrderListActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void locationUpdatesRefreshTheDistancesWhileTheListIsShown() throws Exception {
        WorkOrderListActivity list = openList("tech1", "secret1");
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The list screen registers itself as the location listener while it is in front.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(list));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.7817);
        here.setLongitude(-89.5501);
        shadowOf(locations).simulateLocation(here);
        ShadowLooper.idleMainLooper();
        ListView rows = list.getListView();
        View row = rows.getAdapter().getView(numbers(list).indexOf("# WO-1001"), null, rows);
        // The distance text is the distance_with_space string followed by two decimals and "km";
        // from the point above to WO-1001 it reads 8.57km.
        assertEquals(app.getString(R.string.distance_with_space) + "8.57km", ((TextView) row.findViewById(R.id.wo_list_distance)).getText().toString());

        new android.app.Instrumentation().callActivityOnPause(list); // another screen comes on top
        // Pausing unregisters the listener, so a screen on top stops the updates.
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(list));
    }

    // ---- rules and failure replies ----

    @Test
    public void confirmRefusedByTheServerShowsItsMessageAndStays() throws Exception {
        WorkOrderActivity wo = openOrder(openList("tech1", "secret1"), "# WO-1001");
        // Every test here that edits the server's data does so while holding the server's monitor.
        synchronized (server) {
            server.workOrder(1001).put("vendor_status", 3); // confirmed meanwhile in the office
        }
        wo.findViewById(R.id.work_order_view_confirm).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        // The server's refusal text is shown as the toast unchanged, and the order screen stays
        // open.
        assertEquals("Only an issued work order can be confirmed", ShadowToast.getTextOfLatestToast());
        assertFalse(wo.isFinishing());
    }

    @Test
    public void requiredCompletionCodeIsAskedForAndABlankOneRefused() throws Exception {
        synchronized (server) {
            server.workOrder(1003).put("completion_code_required", 1);
        }
        WorkOrderActivity wo = openOrder(openList("tech1", "secret1"), "# WO-1003");
        wo.findViewById(R.id.work_order_view_complete).performClick();
        WorkOrderCompletionActivity complete = follow(wo, WorkOrderCompletionActivity.class);

        assertEquals(View.VISIBLE, complete.findViewById(R.id.work_order_completion_completion_code_area).getVisibility());
        complete.findViewById(R.id.work_order_completion_submit).performClick();
        button(AlertDialog.BUTTON_POSITIVE);
        // The completion screen closes even though the server refused, so the test checks the
        // toast and the unchanged status instead.
        waitFor(() -> complete.isFinishing() && ShadowToast.getTextOfLatestToast() != null);

        assertEquals("A completion code is required", ShadowToast.getTextOfLatestToast());
        // The status stays 4, as sent before the blank completion code was refused.
        assertEquals(4, server.workOrder(1003).get("vendor_status"));
        returnTo(wo, complete);
        assertFalse(wo.isFinishing());
    }

    @Test
    public void extendingNeedsAReasonOfThreeCharacters() throws Exception {
        WorkOrderActivity wo = openOrder(openList("tech1", "secret1"), "# WO-1002");
        shadowOf(wo).clickMenuItem(WorkOrderActivity.OPTION_MENU_EXTEND_DATE);
        // Lets the main looper run for one second so the first dialog is showing before its
        // positive button is pressed.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        button(AlertDialog.BUTTON_POSITIVE);
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) reason.findViewById(R.id.input_dialog_editText)).setText("no");
        // "no" has two characters, one short of the three required, so the reason is refused on
        // the device.
        button(AlertDialog.BUTTON_POSITIVE);

        assertEquals(app.getString(R.string.enter_valid_reason), ShadowToast.getTextOfLatestToast());
        // The refused reason dialog is replaced by a new one that is showing, so the user can type
        // again.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != reason && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(server.lastCall("woextend"));
    }

    @Test
    public void puttingOnHoldNeedsAReasonAndALaterDay() throws Exception {
        WorkOrderActivity wo = openOrder(openList("tech1", "secret1"), "# WO-1002");
        wo.findViewById(R.id.work_order_view_put_to_sleep).performClick();
        WorkOrderSleepActivity sleep = follow(wo, WorkOrderSleepActivity.class);
        TextView reason = sleep.findViewById(R.id.edittext_reason);

        shadowOf(sleep).clickMenuItem(R.id.mi_save);
        // An empty reason is rejected with an error set on the field itself, not with a toast.
        assertEquals(app.getString(R.string.field_cannot_be_empty), reason.getError().toString());

        reason.setText("Waiting for parts");
        shadowOf(sleep).clickMenuItem(R.id.mi_save); // the picker still shows today
        // With a reason given, the remaining check is the date: the picker still shows today, and
        // the order must be held until at least tomorrow.
        assertEquals(app.getString(R.string.put_wo_on_hold_till_tomorrow), ShadowToast.getTextOfLatestToast());
        assertFalse(sleep.isFinishing());
        assertNull(server.lastCall("wo_putsleep"));
    }

    @Test
    public void putOnHoldRefusedByTheServerShowsAFailureAndStays() throws Exception {
        WorkOrderActivity wo = openOrder(openList("tech1", "secret1"), "# WO-1002");
        wo.findViewById(R.id.work_order_view_put_to_sleep).performClick();
        WorkOrderSleepActivity sleep = follow(wo, WorkOrderSleepActivity.class);
        // Two days ahead passes the later-day check, so only the server's refusal can stop the
        // save.
        pickHoldDate(sleep, java.time.LocalDate.now().plusDays(2));
        ((TextView) sleep.findViewById(R.id.edittext_reason)).setText("Waiting for parts");
        synchronized (server) {
            ((Map<?, ?>) server.workOrder(1002).get("lpwo")).remove("101"); // unassigned meanwhile
        }
        shadowOf(sleep).clickMenuItem(R.id.mi_save);
        // The progress dialog comes first; the failure replaces it when the reply arrives.
        waitFor(() -> server.lastCall("wo_putsleep") != null && ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.operation_couldnot_be_completed).equals(
                        String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The sleep screen stays open after the failure dialog.
        assertFalse(sleep.isFinishing());
    }

    @Test
    public void aNoteNeedsFourCharactersAndAHotNoteAnEmployee() throws Exception {
        WorkOrderActivityAddActivity add = openAddActivity();
        TextView message = add.findViewById(R.id.work_order_activity_add_message);

        // Three characters fail the note's four-character minimum, and the dialog that appears is
        // dismissed before the next try.
        message.setText("abc");
        add.findViewById(R.id.work_order_activity_add_btn_save).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith(app.getString(R.string.msg_should_have_more_than)));
        button(AlertDialog.BUTTON_POSITIVE);

        message.setText("abcd");
        ((android.widget.CheckBox) add.findViewById(R.id.work_order_activity_add_hot_chkbx)).setChecked(true);
        add.findViewById(R.id.work_order_activity_add_btn_save).performClick();
        // Four characters pass, but a hot note with no employee picked is stopped with a
        // select_employee dialog, and nothing is sent.
        assertEquals(app.getString(R.string.select_employee), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(server.lastCall("activityadd"));
    }

    @Test
    public void aNoteRefusedByTheServerShowsTheErrorDialog() throws Exception {
        WorkOrderActivityAddActivity add = openAddActivity();
        ((TextView) add.findViewById(R.id.work_order_activity_add_message)).setText("   ok"); // too short once trimmed
        // The request does reach the server, and its refusal shows the creating_activity_error
        // dialog while the screen stays open.
        add.findViewById(R.id.work_order_activity_add_btn_save).performClick();
        waitFor(() -> server.lastCall("activityadd") != null && ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.creating_activity_error).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        assertFalse(add.isFinishing());
    }

    @Test
    public void anOrderWithoutActivitiesSaysSoAndCloses() throws Exception {
        WorkOrderActivity wo = openOrder(openList("tech1", "secret1"), "# WO-1001");
        wo.findViewById(R.id.work_order_view_show_activities).performClick();
        ListDataActivitiesActivity activities = follow(wo, ListDataActivitiesActivity.class);
        waitFor(() -> server.lastCall("woactivities") != null && ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_activities_for_wo), shadowOf(empty).getMessage().toString());
        // Dismissing the dialog and idling the looper is what closes the activities screen.
        empty.dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(activities.isFinishing());
    }

    @Test
    public void anEmailRefusedByTheServerShowsItsMessageAndStays() throws Exception {
        WorkOrderActivity wo = openOrder(openList("tech1", "secret1"), "# WO-1001");
        wo.findViewById(R.id.work_order_send_email).performClick();
        EmailActivity email = follow(wo, EmailActivity.class);
        // Waits for the screen to fill in the address so the edit below comes after that load.
        waitFor(() -> text(email, R.id.email_address_value).length() > 0);
        ((TextView) email.findViewById(R.id.email_address_value)).setText("not an address");
        email.findViewById(R.id.send_email).performClick();
        // The email screen shows its error as a DialogFragment tagged "ERROR", so the test waits
        // for that fragment.
        waitFor(() -> email.getSupportFragmentManager().findFragmentByTag("ERROR") != null);

        android.app.Dialog shown = ((androidx.fragment.app.DialogFragment) email.getSupportFragmentManager().findFragmentByTag("ERROR")).getDialog();
        assertEquals("Invalid e-mail address", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        // No message is recorded by the server, so nothing was sent.
        assertTrue(server.messages.isEmpty());
        assertFalse(email.isFinishing());
    }

    private WorkOrderActivityAddActivity openAddActivity() throws Exception {
        WorkOrderActivity wo = openOrder(openList("tech1", "secret1"), "# WO-1003");
        shadowOf(wo).clickMenuItem(WorkOrderActivity.OPTION_MENU_ADD_ACTIVITY);
        WorkOrderActivityAddActivity add = follow(wo, WorkOrderActivityAddActivity.class);
        // The employee spinner fills asynchronously, and the hot-note check needs it loaded before
        // save is pressed.
        waitFor(() -> ((android.widget.Spinner) add.findViewById(R.id.work_order_activity_add_employee)).getCount() > 0);
        return add;
    }
}
