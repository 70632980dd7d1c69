/*
 * Checks the bills of a work order, the entries of one bill, and the misc expenses list against
 * the test server fixture. Most tests open a work order, wait for it to load, tap its receipts
 * button and follow into the bills screen. They then read tab labels, list rows and totals by
 * flattening view trees into strings, and check which bill requests reached the server. The static
 * helpers for finding a section's list, tapping a row and reading texts are also used by
 * ReceiptEntryJobsTest.
 */
package com.quabelix.android.activities.receipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.quabelix.android.AppTestSupport;
import com.quabelix.android.R;
import com.quabelix.android.activities.MiscExpensesListActivity;
import com.quabelix.android.activities.WorkOrderActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The bills of a work order (ReceiptsActivity) and the entries of one bill (EntryListActivity). */
@RunWith(RobolectricTestRunner.class)
public class BillJobsTest extends AppTestSupport {

    @Before
    public void signInAsTech1() {
        // Location permission is granted before each test, and sign-in passes the "FS" variant to
        // signIn.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signIn("tech1", "secret1", "FS");
    }

    /** The order's "receipts" button: bill get by order, then each bill with its entries; sections as tabs with totals. */
    @Test
    public void billsOfAWorkOrderShowTheSectionsWithTheirTotals() throws Exception {
        ReceiptsActivity bills = openBills(1003, 5003);

        TabHost tabs = bills.findViewById(android.R.id.tabhost);
        // tab reads each tab's indicator text through the tab's tag string.
        assertEquals(List.of("ALL COSTS", "MATERIALS", "EQUIPMENT", "TOOLS"), List.of(tab(tabs, R.string.all),
                tab(tabs, R.string.materials), tab(tabs, R.string.equipment), tab(tabs, R.string.tools)));
        // No purchase orders tab is added for this sign-in.
        assertNull(shadowOf(tabs).getSpecByTag(app.getString(R.string.purchase_orders)));
        // Rows 0 to 3 of ALL COSTS are the section header, the bill, its entry and the section
        // total.
        List<String> all = rowTexts(bills, R.id.rcpt_list_all, 0, 1, 2, 3);
        assertEquals("Materials", all.get(0));
        assertTrue(all.get(1), all.get(1).startsWith("801 ") && all.get(1).endsWith(" $49.00"));
        // The entry row reads description, line total, quantity and unit price: 2.0 × $24.50 =
        // $49.00.
        assertEquals("Ballast 32W $49.00 2.0 $24.50", all.get(2));
        assertEquals("$49.00", all.get(3));
        assertEquals("$49.00", text(bills, R.id.rcpt_textview_all_total));
        assertEquals(1, list(bills, R.id.rcpt_list_materials).getAdapter().getCount());
        assertEquals(0, list(bills, R.id.rcpt_list_tools).getAdapter().getCount());
        // The first bill call asks for the order's bills by lpwo_id, and the last one fetches bill
        // 801 itself.
        assertEquals("5003", server.calls("bill").get(0).param("lpwo_id"));
        assertEquals("801", server.lastCall("bill").param("bill_id"));
    }

    /** The first time the bills open, a tooltip points at the add buttons; a tap removes it and it is not shown again. */
    @Test
    public void firstUseShowsTheTooltipOnce() throws Exception {
        ReceiptsActivity first = openBills(1003, 5003);
        ToolTipRelativeLayout layout = first.findViewById(R.id.activity_main_tooltipRelativeLayout);
        ToolTipView tip = (ToolTipView) layout.getChildAt(0);
        // texts collects every non-empty TextView text inside the tooltip view.
        assertTrue(texts(tip).contains(app.getString(R.string.click_to_add_po)));

        tip.performClick();
        // A tap on the tooltip hides its whole container.
        assertEquals(View.GONE, layout.getVisibility());

        ReceiptsActivity second = openBills(1003, 5003);
        // The second open adds no tooltip, so the shown state outlives the first activity.
        assertEquals(0, ((ViewGroup) second.findViewById(R.id.activity_main_tooltipRelativeLayout)).getChildCount());
    }

    /** A tap on a bill, "show entries": bill get by bill_id, the entries, the bill total and its photo. */
    @Test
    public void entriesOfABillShowTheEntriesTotalAndPhoto() throws Exception {
        ReceiptsActivity bills = openBills(1003, 5003);
        tapRow(bills, R.id.rcpt_list_materials, 0);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the dialog opened from a bill row shows the entries; item 1, used in
        // ReceiptEntryJobsTest, appends an entry.
        shadowOf(choice).clickOnItem(0);
        EntryListActivity entries = follow(bills, EntryListActivity.class);
        // The total and the bill photo both load asynchronously, so the wait covers both of them.
        waitFor(() -> text(entries, R.id.rcpt_entries_textview_total).length() > 0
                && ((android.widget.ImageView) entries.findViewById(R.id.image)).getDrawable() != null);

        assertEquals("$49.00", text(entries, R.id.rcpt_entries_textview_total));
        // The row view is built straight from the adapter rather than taken from the ListView's
        // laid-out children.
        View row = entries.getListView().getAdapter().getView(0, null, entries.getListView());
        assertEquals(List.of("Ballast 32W", "2.0", "$24.50", "$49.00", "Receipt"), List.of(text(row, R.id.li_rcpt_entry_textview_description),
                text(row, R.id.li_rcpt_entry_textview_qty), text(row, R.id.li_rcpt_entry_textview_price),
                text(row, R.id.li_rcpt_entry_textview_total), text(row, R.id.li_rcpt_entry_textview_type)));
        // rcpt_entries_imageview stays GONE, while the photo appears in R.id.image.
        assertEquals(View.GONE, entries.findViewById(R.id.rcpt_entries_imageview).getVisibility());
        // The last bill call is the fetch of bill 801 by id, and getphotos asks for the photo of
        // that same record.
        assertEquals("801", server.calls("bill").get(server.calls("bill").size() - 1).param("bill_id"));
        assertEquals("801", server.lastCall("getphotos").param("record_id"));
    }

    /** Misc expenses (main menu): bill get misc_expenses=1 by page, newest first; the end of the list asks for the next page. */
    @Test
    public void miscExpensesListTheUsersExpensesPageByPage() throws Exception {
        MiscExpensesListActivity misc = start(MiscExpensesListActivity.class, new Intent(app, MiscExpensesListActivity.class));
        ListView rows = misc.findViewById(R.id.list);
        waitFor(() -> rows.getAdapter() != null);

        // Page 1 holds two expenses; the request for the next page follows without any user
        // action.
        assertEquals(2, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("$61.20", text(first, R.id.expense_row_price));
        assertEquals("$12.90", text(rows.getAdapter().getView(1, null, rows), R.id.expense_row_price));
        assertEquals("1", server.calls("bill").get(0).param("misc_expenses"));
        assertEquals("1", server.calls("bill").get(0).param("page"));
        // The page 2 request is made asynchronously, so the test waits until the second bill call
        // is recorded.
        waitFor(() -> server.calls("bill").size() == 2);
        assertEquals("2", server.lastCall("bill").param("page"));

        rows.performItemClick(first, 0, 0);
        Intent entries = shadowOf(misc).getNextStartedActivity();
        // The extras are compared through their string forms, because Bundle has no value
        // equality.
        assertEquals(EntryListActivity.createIntent(misc, 812).getExtras().toString(), entries.getExtras().toString());
    }

    // ---- helpers ----

    private ReceiptsActivity openBills(int woId, int lpwoId) throws Exception {
        WorkOrderActivity wo = start(WorkOrderActivity.class, WorkOrderActivity.createIntent(app, woId, lpwoId));
        // Waits until the order number is shown, meaning the order has loaded, before using the
        // order's buttons.
        waitFor(() -> text(wo, R.id.work_order_view_work_order_number).length() > 0);
        wo.findViewById(R.id.work_order_view_receipts).performClick();
        ReceiptsActivity bills = follow(wo, ReceiptsActivity.class);
        // The bills screen has finished loading once the all-costs total is filled in.
        waitFor(() -> text(bills, R.id.rcpt_textview_all_total).length() > 0);
        return bills;
    }

    private String tab(TabHost tabs, int tag) {
        // shadowOf is applied twice: first to get the tab spec by tag, then to read that spec's
        // indicator view, whose texts are joined with spaces.
        return String.join(" ", texts(shadowOf(shadowOf(tabs).getSpecByTag(app.getString(tag))).getIndicatorAsView()));
    }

    static ListView list(Activity a, int wrapperId) {
        // Every section's wrapper holds its own list with the same id, R.id.list, so the search
        // starts from the wrapper.
        return a.findViewById(wrapperId).findViewById(R.id.list);
    }

    static void tapRow(Activity a, int wrapperId, int position) {
        ListView l = list(a, wrapperId);
        // performItemClick needs a view, so one is built from the adapter for that position.
        l.performItemClick(l.getAdapter().getView(position, null, l), position, 0);
    }

    static List<String> rowTexts(Activity a, int wrapperId, int... positions) {
        ListView l = list(a, wrapperId);
        Adapter adapter = l.getAdapter();
        List<String> out = new ArrayList<>();
        // Each position becomes one string made of its row's texts joined with spaces.
        for (int p : positions) out.add(String.join(" ", texts(adapter.getView(p, null, l))));
        return out;
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Buttons and EditTexts are TextViews too, so their texts count; empty texts are skipped,
        // so blank views leave no gap in the joined string.
        if (v instanceof TextView t) {
            if (t.getText().length() > 0) out.add(t.getText().toString());
        } else if (v instanceof ViewGroup g) {
            // Groups are walked depth-first in child order, so the strings come out in layout
            // order.
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(texts(g.getChildAt(i)));
        }
        return out;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
