/*
 * Shared steps for the work-order tests, built on AppTestSupport's signIn, start, follow and
 * waitFor. openList and openOrder walk from sign-in through the main menu's first row to the list
 * and then into an order, each waiting until its screen shows loaded data. numbers, tap and icon
 * find list rows by their displayed order number. button, pick and pickHoldDate drive the latest
 * dialog and idle the main looper, so each click's follow-up exists before the next check.
 */
package com.quabelix.android.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quabelix.android.AppTestSupport;
import com.quabelix.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the work-order tests share: the way to the list and to an order, and reading the screens. */
abstract class WorkOrderTestSupport extends AppTestSupport {

    /**
     * Grants fine location before each test, so screens that ask for it do not stop at a
     * permission request.
     */
    @Before
    public void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Always signs in with FS as the third argument; tests needing another value call signIn and
     * start themselves.
     */
    WorkOrderListActivity openList(String login, String password) throws Exception {
        signIn(login, password, "FS");
        MainMenuActivity menu = start(MainMenuActivity.class, new Intent());
        // The main menu's first row opens the work order list.
        shadowOf(menu.getListView()).performItemClick(0);
        WorkOrderListActivity list = follow(menu, WorkOrderListActivity.class);
        // Waits for at least one row, so an empty reply would leave this wait unsatisfied.
        waitFor(() -> list.getListView().getAdapter().getCount() > 0);
        return list;
    }

    /**
     * Builds each row with getView and no recycled view and reads its number text; the result
     * follows adapter positions, so indexOf gives the position to click.
     */
    static List<String> numbers(WorkOrderListActivity list) {
        List<String> l = new ArrayList<>();
        ListView rows = list.getListView();
        for (int k = 0; k < rows.getAdapter().getCount(); k++) {
            View row = rows.getAdapter().getView(k, null, rows);
            l.add(((TextView) row.findViewById(R.id.wo_list_work_order_number)).getText().toString());
        }
        return l;
    }

    static void tap(WorkOrderListActivity list, String number) {
        int k = numbers(list).indexOf(number);
        // A number not shown fails here with its own message instead of clicking a wrong row.
        assertTrue(number + " not listed", k >= 0);
        shadowOf(list.getListView()).performItemClick(k);
    }

    WorkOrderActivity openOrder(WorkOrderListActivity list, String number) throws Exception {
        tap(list, number);
        WorkOrderActivity wo = follow(list, WorkOrderActivity.class);
        // A filled order number marks the order's details as shown.
        waitFor(() -> text(wo, R.id.work_order_view_work_order_number).length() > 0);
        return wo;
    }

    /** Hands the finished activity's result to the one that started it, as the system does. */
    static void returnTo(Activity caller, Activity finished) {
        // The intent is a copy of the finished activity's start intent; the result code and data
        // are what it set before finishing.
        shadowOf(caller).receiveResult(new Intent(finished.getIntent()), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Idling runs the caller's reaction to the result before any check.
        ShadowLooper.idleMainLooper();
    }

    static int icon(WorkOrderListActivity list, String number) {
        ListView rows = list.getListView();
        View row = rows.getAdapter().getView(numbers(list).indexOf(number), null, rows);
        // getCreatedFromResId gives the drawable resource the row image was built from.
        return shadowOf(((android.widget.ImageView) row.findViewById(R.id.wo_list_image)).getDrawable()).getCreatedFromResId();
    }

    static void button(int which) {
        // Idling after the click lets its follow-up, often another dialog, exist before the caller
        // reads it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the entry with this label in the list dialog shown last (a progress dialog before it has no list). */
    void pick(String label) throws Exception {
        // All four conditions must hold: a progress dialog shown before the list dialog has no
        // list and no items.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        CharSequence[] items = d.getItems();
        for (int k = 0; k < items.length; k++) {
            if (items[k].toString().equals(label)) {
                // Clicks the first entry whose text matches, then idles so the choice is handled.
                d.clickOnItem(k);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // The failure lists the entries that were shown.
        throw new AssertionError(label + " not among " + java.util.Arrays.toString(items));
    }

    static String text(Activity a, int id) {
        // The view must be a TextView; any other view type makes the cast fail.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Picks the hold's wake-up day in the screen's date picker. */
    protected void pickHoldDate(WorkOrderSleepActivity sleep, java.time.LocalDate day) {
        sleep.findViewById(R.id.button_date_picker).performClick();
        ShadowLooper.idleMainLooper();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // DatePickerDialog months run from 0, so LocalDate's month is lowered by one: March (3) is
        // passed as 2.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the screen handle the chosen date before the caller goes on.
        ShadowLooper.idleMainLooper();
    }
}
