/*
 * Robolectric tests that drive the time sheet screen against a stub server and check both what its
 * lists render and which time_sheet calls the stub recorded. Each test signs in, opens the sheet
 * from the main menu and waits for its first "check" call before acting. Helpers flatten each list
 * row into its visible texts, read whether a menu item is enabled, start a timer through the
 * menu's type dialog and pick the latest call with a given time_sheet_action. Server work is
 * asynchronous, so steps wait on the stub's running-timer record or on menu state before
 * asserting, and stop tests answer the confirmation and description dialogs in order.
 */
package com.quabelix.android.activities.timesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quabelix.android.AppTestSupport;
import com.quabelix.android.R;
import com.quabelix.android.activities.MainMenuActivity;
import com.quabelix.android.activities.WorkOrderActivity;
import com.quabelix.android.activities.WorkOrderListActivity;
import com.quabelix.android.activities.stoptimer.WorkOrderTimerStopActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TimeSheetJobsTest extends AppTestSupport {

    @Before
    public void grantLocation() {
        // Runs before every test, so each test starts with both location permissions already
        // granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Signs in, opens the main menu and taps its time sheet row. */
    private TimeSheetActivity openTimeSheet() throws InterruptedException {
        signIn("tech1", "secret1", "FS");
        MainMenuActivity menu = start(MainMenuActivity.class, new Intent(app, MainMenuActivity.class));
        ListView rows = menu.getListView();
        // Stays -1 if no row matches; a later match overwrites an earlier one, so the last
        // matching row is clicked.
        int position = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            // Rows that are not maps are skipped; the drawable id is boxed so equals compares it
            // with the Integer stored under "icon".
            if (row instanceof Map && Integer.valueOf(R.drawable.mainmenu_activity_list).equals(((Map<?, ?>) row).get("icon"))) {
                position = i;
            }
        }
        shadowOf(rows).performItemClick(position);
        TimeSheetActivity sheet = follow(menu, TimeSheetActivity.class);
        // Returning only after the sheet's first "check" call keeps tests from acting before that
        // server round trip has happened.
        waitFor(() -> lastTimeSheet("check") != null);
        return sheet;
    }

    /**
     * Finds the tab's fragment by its tag ("DAY" or "WEEK"); gives null if no fragment has that
     * tag, and the cast fails if it is another kind.
     */
    private static TimeSheetFragment tab(TimeSheetActivity sheet, String tag) {
        return (TimeSheetFragment) sheet.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Waits for the tab's list and returns each row's texts, as rendered by the list. */
    private List<String> rows(TimeSheetFragment tab) throws InterruptedException {
        ListView list = tab.getView().findViewById(R.id.frg_listview_timesheet);
        // Rows are read only once the list is visible, so a list that has not been shown yet is
        // not read as empty.
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position; the
            // trailing space left by texts is trimmed off.
            rows.add(texts(adapter.getView(i, null, list)).trim());
        }
        return rows;
    }

    /**
     * Walks the view tree depth first: a view that is not VISIBLE adds nothing, children included;
     * each TextView adds its text plus one space. For a row whose TextViews read "Travel" and
     * "WO-1003", the result is "Travel WO-1003 ".
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    private boolean menuEnabled(TimeSheetActivity sheet, int item) {
        // Throws if the options menu has not been created yet or has no item with that id.
        Menu menu = shadowOf(sheet).getOptionsMenu();
        return menu.findItem(item).isEnabled();
    }

    /** Starts a timer of the given type (index in timer_types) from the time sheet's menu. */
    private void startTimer(TimeSheetActivity sheet, int typeIndex) throws InterruptedException {
        // Start must be enabled first; idling the main looper afterwards lets the type dialog
        // appear before an item is clicked by index.
        waitFor(() -> menuEnabled(sheet, R.id.mi_timesheet_start_timer));
        shadowOf(sheet).clickMenuItem(R.id.mi_timesheet_start_timer);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(typeIndex);
        // Done only when the stub holds a running timer for tech1 and the screen has enabled its
        // stop item.
        waitFor(() -> server.runningTimer(server.user("tech1")) != null);
        waitFor(() -> menuEnabled(sheet, R.id.mi_timesheet_stop_timer));
    }

    /** The last time_sheet call with this time_sheet_action. */
    private StubServer.Call lastTimeSheet(String action) {
        List<StubServer.Call> calls = server.calls("time_sheet");
        // A call without a time_sheet_action param is dropped too, since equals with null is
        // false.
        calls.removeIf(c -> !action.equals(c.param("time_sheet_action")));
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    private Map<String, Object> lastTimer() {
        // Holds the server's monitor while reading its timers list, and throws if the list is
        // empty.
        synchronized (server) {
            return server.timers.get(server.timers.size() - 1);
        }
    }

    @Test
    public void showsTheDayWithItsEntriesAndSummaries() throws Exception {
        TimeSheetActivity sheet = openTimeSheet();
        TimeSheetFragment day = tab(sheet, "DAY");
        String today = LocalDate.now().toString();
        // Today has no entries, so the day tab shows its header row and nothing else.
        assertEquals(List.of("Timer history for " + today), rows(day));
        assertEquals("day", lastTimeSheet("list").param("view_period"));

        day.getView().findViewById(R.id.stub_button_previous).performClick();
        List<String> yesterday = rows(day);

        // The previous button asks for the day one back from today.
        assertEquals("-1", lastTimeSheet("list").param("current_date_offset"));
        assertEquals("Timer history for " + LocalDate.now().minusDays(1), yesterday.get(0));
        assertTrue(yesterday.get(1), yesterday.get(1).startsWith("Travel WO-1003"));
        assertTrue(yesterday.get(2), yesterday.get(2).startsWith("Work WO-1003"));
        // Yesterday has entries for one work order only, so its summary row and the total row
        // carry the same durations.
        String durations = "Travel: 00:40:00 00:45:00 Work: 02:30:00 02:30:00 03:10:00 03:15:00 00:05:00";
        assertEquals("Work order: WO-1003 " + durations, yesterday.get(3));
        assertEquals("Total " + durations, yesterday.get(4));

        day.getView().findViewById(R.id.stub_button_current).performClick();
        assertEquals(List.of("Timer history for " + today), rows(day));
        // The current button sets the offset back to zero.
        assertEquals("0", lastTimeSheet("list").param("current_date_offset"));
    }

    @Test
    public void showsTheWeekAndMovesBetweenWeeks() throws Exception {
        TimeSheetActivity sheet = openTimeSheet();
        // Tab index 1 is the week tab; idling the looper lets its fragment attach before it is
        // looked up.
        sheet.getSupportActionBar().selectTab(sheet.getSupportActionBar().getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        TimeSheetFragment week = tab(sheet, "WEEK");
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        // Yesterday's entries fall in this week only when today is not Monday; on a Monday
        // yesterday is the previous Sunday, so these checks are skipped.
        if (!LocalDate.now().minusDays(1).isBefore(monday)) {
            assertEquals(header(monday), rows(week).get(0));
            assertEquals(5, rows(week).size()); // header, two entries, WO-1003, total
        }

        // The next week has no entries, so only its header is listed, and the request carries
        // offset 1.
        week.getView().findViewById(R.id.stub_button_next).performClick();
        assertEquals(List.of(header(monday.plusWeeks(1))), rows(week));
        assertEquals("week", lastTimeSheet("list").param("view_period"));
        assertEquals("1", lastTimeSheet("list").param("current_date_offset"));
    }

    /**
     * Builds the week header from the ISO week number and the span from Monday to the Sunday six
     * days later; a Monday in ISO week 10 gives "Week #10: <that Monday> - <that Sunday>".
     */
    private static String header(LocalDate monday) {
        return "Week #" + monday.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) + ": " + monday + " - " + monday.plusDays(6);
    }

    @Test
    public void startsATimerFromTheMenuAndListsIt() throws Exception {
        TimeSheetActivity sheet = openTimeSheet();
        // With no timer running, stop is disabled from the start.
        assertFalse(menuEnabled(sheet, R.id.mi_timesheet_stop_timer));

        startTimer(sheet, 2); // Office

        assertEquals("office", lastTimeSheet("start").param("time_sheet_action_type"));
        // An office timer is tied to no work order: the start call has no link id and the stub
        // stores lpwo_id 0.
        assertNull(lastTimeSheet("start").param("link_person_wo_id"));
        Map<String, Object> running = server.runningTimer(server.user("tech1"));
        assertEquals("office", running.get("type"));
        assertEquals(0, running.get("lpwo_id"));
        assertEquals("Office timer started", ShadowToast.getTextOfLatestToast());
        // Start stays disabled while a timer runs.
        assertFalse(menuEnabled(sheet, R.id.mi_timesheet_start_timer));
        List<String> day = rows(tab(sheet, "DAY"));
        // Row 0 is the day header, so the new timer is the first entry after it.
        assertTrue(day.toString(), day.get(1).startsWith("Office"));
    }

    @Test
    public void stopsTheTimerWithAComment() throws Exception {
        TimeSheetActivity sheet = openTimeSheet();
        startTimer(sheet, 2); // Office

        // Stop asks for confirmation first, then whether to add a description; answering yes to
        // both opens the stop screen.
        shadowOf(sheet).clickMenuItem(R.id.mi_timesheet_stop_timer);
        click(waitForDialog(R.string.want_to_stop_timer), DialogInterface.BUTTON_POSITIVE);
        click(waitForDialog(R.string.want_to_add_description), DialogInterface.BUTTON_POSITIVE);

        WorkOrderTimerStopActivity comment = follow(sheet, WorkOrderTimerStopActivity.class);
        // The service code spinner showing is the sign that the stop screen has loaded before text
        // is entered.
        waitFor(() -> comment.findViewById(R.id.frg_spinner_service_codes).getVisibility() == View.VISIBLE);
        ((EditText) comment.findViewById(R.id.frg_edittext_timer_description)).setText("Team meeting");
        shadowOf(comment).clickMenuItem(R.id.mi_frg_save_changes);
        waitFor(comment::isFinishing);

        assertNull(lastTimeSheet("stop").param("link_person_wo_id"));
        // The stub stores the typed text with the "<<REPAIR>>" prefix in front of it.
        assertEquals("<<REPAIR>>Team meeting", lastTimer().get("description"));
        assertNull(server.runningTimer(server.user("tech1")));
    }

    @Test
    public void stopsTheTimerWithoutAComment() throws Exception {
        TimeSheetActivity sheet = openTimeSheet();
        startTimer(sheet, 2); // Office

        shadowOf(sheet).clickMenuItem(R.id.mi_timesheet_stop_timer);
        click(waitForDialog(R.string.want_to_stop_timer), DialogInterface.BUTTON_POSITIVE);
        // Declining the description stops the timer at once, with an empty description and a toast
        // that begins with the timer type.
        click(waitForDialog(R.string.want_to_add_description), DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> server.runningTimer(server.user("tech1")) == null);

        assertEquals("", lastTimeSheet("stop").param("description"));
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Office timer stopped after "));
        waitFor(() -> menuEnabled(sheet, R.id.mi_timesheet_start_timer));
    }

    @Test
    public void aStopTheServerRefusesShowsItsMessage() throws Exception {
        TimeSheetActivity sheet = openTimeSheet();
        startTimer(sheet, 2); // Office
        synchronized (server) {
            // Setting a stop time on the stub's record makes the server refuse the stop request
            // that follows.
            server.runningTimer(server.user("tech1")).put("stop", "2020-01-01 00:00:00"); // stopped elsewhere meanwhile
        }

        shadowOf(sheet).clickMenuItem(R.id.mi_timesheet_stop_timer);
        click(waitForDialog(R.string.want_to_stop_timer), DialogInterface.BUTTON_POSITIVE);
        click(waitForDialog(R.string.want_to_add_description), DialogInterface.BUTTON_NEGATIVE);

        // The refusal shows the server's own message in a dialog titled with operation_failed.
        AlertDialog error = waitForDialog("No timer is running");
        assertEquals(app.getString(R.string.operation_failed), shadowOf(error).getTitle().toString());
    }

    @Test
    public void aTimerOnAWorkOrderIsStoppedThroughTheWorkOrderList() throws Exception {
        signIn("tech1", "secret1", "FS");
        WorkOrderActivity wo = start(WorkOrderActivity.class, WorkOrderActivity.createIntent(app, 1002, 5002));
        // The timer start button is clicked only after the work order screen has enabled it.
        waitFor(() -> wo.findViewById(R.id.work_order_view_timer_start).isEnabled());
        wo.findViewById(R.id.work_order_view_timer_start).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0); // Work
        // The work order screen finishes once the Work timer has been started.
        waitFor(wo::isFinishing);

        TimeSheetActivity sheet = openTimeSheet();
        // The sheet sees the running work order timer, so stop is enabled and start is not.
        waitFor(() -> menuEnabled(sheet, R.id.mi_timesheet_stop_timer));
        assertFalse(menuEnabled(sheet, R.id.mi_timesheet_start_timer));
        shadowOf(sheet).clickMenuItem(R.id.mi_timesheet_stop_timer);
        // A work order timer is not stopped from the sheet: confirming opens the work order list,
        // and no stop call is sent.
        click(waitForDialog(R.string.stop_timer_open_work_orders), DialogInterface.BUTTON_POSITIVE);

        assertEquals(WorkOrderListActivity.class.getName(), shadowOf(sheet).getNextStartedActivity().getComponent().getClassName());
        assertNull(lastTimeSheet("stop"));
    }
}
