/*
 * Exercises the client, route, warehouse-work and dashboard screens against StubServer, reaching
 * them through the main menu or a direct start and checking each against the calls and records the
 * server kept. Client tests go through openClients, which signs in on an FS server, taps the menu
 * row with the client icon, presses a letter button and waits for rows or an alert; action then
 * picks an entry from a client's managed dialog. Web pages are checked through WebPages, which
 * records what a page's WebView posts and fetches the page the server serves for it.
 */
package com.quabelix.android.activities;

import static com.quabelix.android.activities.CalendarJobsTest.shownMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.quabelix.android.AppTestSupport;
import com.quabelix.android.R;
import com.quabelix.android.activities.web.RouteEditActivity;
import com.quabelix.android.activities.web.WarehouseEditActivity;
import com.quabelix.android.services.PhotoType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** LabTech clients (computers, devices, a new work order), routes and warehouse work, the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class ClientRouteJobsTest extends AppTestSupport {

    /** Main menu "clients" → a letter: labtechclients for it, one row per client with its location. */
    @Test
    public void clientsOfALetterFromTheMainMenu() throws Exception {
        ListClientsActivity clients = openClients("A");

        assertEquals("A", server.lastCall("labtechclients").param("starting_with"));
        // The name cell holds two lines joined by a newline, as the address cell below does; the
        // letter A yields a single client.
        assertEquals(List.of("Acme Stores\nAnn Acme"), column(clients, R.id.li_textview_client_name));
        assertEquals(List.of("Acme Main St"), column(clients, R.id.li_textview_location));
        assertEquals(List.of("555-0100"), column(clients, R.id.li_textview_phone_number));
        assertEquals(List.of("12 Main St\nSpringfield, IL 62701"), column(clients, R.id.li_textview_address));
    }

    /** A client's actions: dial, navigate, store photos; no new work order for a client without an id. */
    @Test
    public void clientActionsCallNavigateAndStorePhotos() throws Exception {
        // The all-letters label is read from resources so it matches the button's text; choosing
        // it sends an empty starting_with and three clients come back.
        ListClientsActivity clients = openClients(app.getString(R.string.all));
        assertEquals("", server.lastCall("labtechclients").param("starting_with"));
        assertEquals(3, clients.getListView().getAdapter().getCount());

        // The dial action's label includes the client's number, so the exact label must too; the
        // started intent only opens the dialer with a tel: URI.
        action(clients, 1, app.getString(R.string.dial) + " 555-0200");
        Intent dial = shadowOf(clients).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0200", dial.getDataString());
        action(clients, 1, app.getString(R.string.directions_to_address));
        // Only the start of the navigation URI is compared, so the coordinate text after it can
        // change without breaking the test.
        assertTrue(shadowOf(clients).getNextStartedActivity().getDataString().startsWith("google.navigation:q=40"));
        action(clients, 1, app.getString(R.string.store_photos));
        Intent photos = shadowOf(clients).getNextStartedActivity();
        assertEquals(GridPhotosActivity.class.getName(), photos.getComponent().getClassName());
        // Photos are keyed by the record id 302 and the ADDRESS photo type, both carried as extras
        // to GridPhotosActivity.
        assertEquals(302, photos.getIntExtra("record_id", 0));
        assertEquals(PhotoType.ADDRESS, photos.getParcelableExtra("photo_type"));

        // actions reads the dialog after onPrepareDialog has run, so an entry dropped there for
        // the third client is missing from the list.
        assertFalse(actions(clients, 2).contains(app.getString(R.string.create_new_wo)));
    }

    /** A client's computers (labtechcomputers) and devices (labtechdevices); a computer opens its photos. */
    @Test
    public void computersAndDevicesOfAClient() throws Exception {
        ListClientsActivity clients = openClients("A");

        action(clients, 0, app.getString(R.string.show_computers));
        // The clients screen stays usable after follow, so the devices action below reuses it;
        // each follow takes only the next started intent.
        ListComputersActivity computers = follow(clients, ListComputersActivity.class);
        waitFor(() -> computers.getListView().getAdapter().getCount() > 0);
        // Location id 21 belongs to the first client's row and is sent as location_id for both
        // computers and devices.
        assertEquals("21", server.lastCall("labtechcomputers").param("location_id"));
        assertEquals(List.of("FRONT-PC", "OFFICE-PC"), column(computers, R.id.li_textview_name));
        assertEquals(List.of("Windows 10\n22H2", "Windows 11\n23H2"), column(computers, R.id.li_textview_os_version));
        // Tapping the second computer opens photos for record 32 with the COMPUTERS type.
        shadowOf(computers.getListView()).performItemClick(1);
        Intent photos = shadowOf(computers).getNextStartedActivity();
        assertEquals(32, photos.getIntExtra("record_id", 0));
        assertEquals(PhotoType.COMPUTERS, photos.getParcelableExtra("photo_type"));

        action(clients, 0, app.getString(R.string.show_devices));
        ListDevicesActivity devices = follow(clients, ListDevicesActivity.class);
        waitFor(() -> devices.getListView().getAdapter().getCount() > 0);
        assertEquals("21", server.lastCall("labtechdevices").param("location_id"));
        assertEquals(List.of("Router", "Printer"), column(devices, R.id.li_textview_name));
        assertEquals(List.of("72h 0m", "0h 0m"), column(devices, R.id.li_textview_up_time));
        // Status is shown as a resource string per device: ok for the first, problems for the
        // second.
        assertEquals(List.of(app.getString(R.string.ok), app.getString(R.string.problems)), column(devices, R.id.li_textview_status));
    }

    /** A letter without clients, and a location without computers: the screens say so. */
    @Test
    public void emptyListsAreExplained() throws Exception {
        // Z has no clients, so the screen shows the no-clients alert instead of rows.
        openClients("Z");
        waitFor(() -> shownMessage() != null);
        assertEquals(app.getString(R.string.no_clients), shownMessage());

        ListClientsActivity clients = openClients("C");
        // Robolectric still lists the alert from Z as showing, so waiting for a message alone
        // would pass at once; the wait is on rows instead.
        waitFor(() -> clients.getListView().getAdapter().getCount() > 0); // Z's message is still showing
        action(clients, 0, app.getString(R.string.show_computers));
        ListComputersActivity computers = follow(clients, ListComputersActivity.class);
        // The message alone could be met too early, so the wait also requires that the computers
        // request has been recorded.
        waitFor(() -> server.lastCall("labtechcomputers") != null && app.getString(R.string.no_computers_selected).equals(shownMessage()));
        // Confirming the alert finishes the computers screen; idling the looper lets the click's
        // posted work run before the check.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(computers.isFinishing());
    }

    /** New work order from a client's actions: the form, the pickers, wocreate; the order is on the server. */
    @Test
    public void newWorkOrderForAClient() throws Exception {
        // setSelection(3) on the priority spinner ends up as priority 5 on the server, as the
        // assertion further down shows.
        NewWorkOrderActivity form = openNewWorkOrder();
        ((Spinner) form.findViewById(R.id.n_wo_spinner_priority)).setSelection(3); // "High"
        pick(form, R.id.n_wo_button_assign, 0); // Alex Tech
        pick(form, R.id.n_wo_button_notify_people, 2); // Carl Office
        ((TextView) form.findViewById(R.id.n_wo_edit_description)).setText("Card reader at the front desk fails");
        form.findViewById(R.id.n_wo_button_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so updateDate(2031, 4, 7) is 7 May 2031, shown as
        // 05/07/2031 and sent as 2031-05-07.
        date.updateDate(2031, 4, 7);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        form.findViewById(R.id.n_wo_button_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 14:30 shows in twelve-hour form as 02:30 PM and is sent as 14:30:00 inside the
        // completion date.
        time.updateTime(14, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("05/07/2031", ((Button) form.findViewById(R.id.n_wo_button_date)).getText().toString());
        assertEquals("02:30 PM", ((Button) form.findViewById(R.id.n_wo_button_time)).getText().toString());
        ((Spinner) form.findViewById(R.id.n_wo_spinner_estimated_time)).setSelection(3); // 01:30
        // pickAssets returns the ids the list hands back: rows 0 and 1 of the computers give 31
        // and 32, row 1 of the devices gives 42.
        assertArrayEquals(new int[]{31, 32}, pickAssets(form, 0, ListComputersActivity.class));
        assertArrayEquals(new int[]{42}, pickAssets(form, 1, ListDevicesActivity.class));

        // The new order is located by the list size before saving, so orders the server already
        // holds don't shift its index.
        int before = server.workOrders.size();
        form.findViewById(R.id.n_wo_button_save).performClick();
        waitFor(form::isFinishing);

        assertEquals(app.getString(R.string.new_wo_created), ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, server.workOrders.size());
        Map<String, Object> wo = server.workOrders.get(before);
        assertEquals(201, wo.get("company_person_id"));
        assertEquals("Card reader at the front desk fails", wo.get("wo_description"));
        assertEquals("2031-05-07 14:30:00", wo.get("expected_completion_date"));
        assertEquals(5, wo.get("priority"));
        // The 01:30 estimate is sent in minutes: 1 × 60 + 30 = 90.
        assertEquals(90, wo.get("estimated_time"));
        assertEquals(301, wo.get("shop_address_id"));
        // Computer, device and notify ids arrive as lists of strings, while the single-valued
        // fields above are numbers.
        assertEquals(List.of("31", "32"), wo.get("computers"));
        assertEquals(List.of("42"), wo.get("devices"));
        assertEquals(List.of("103"), wo.get("notify_people"));
        // lpwo is a map keyed by the assigned person's id, 101 for the entry picked at position 0.
        assertEquals(List.of("101"), new ArrayList<>(((Map<?, ?>) wo.get("lpwo")).keySet()));
    }

    /** Save checks the description, then an assignee, then the priority; nothing is sent before. */
    @Test
    public void newWorkOrderNeedsDescriptionAssigneeAndPriority() throws Exception {
        NewWorkOrderActivity form = openNewWorkOrder();
        TextView description = form.findViewById(R.id.n_wo_edit_description);
        View save = form.findViewById(R.id.n_wo_button_save);

        // Each click stops at the first failing check: an empty description sets an error on the
        // field before the assignee or priority is looked at.
        save.performClick();
        assertEquals(app.getString(R.string.description_blank_error), description.getError().toString());
        description.setText("Card reader fails");
        save.performClick();
        assertEquals(app.getString(R.string.assign_one_person), ShadowToast.getTextOfLatestToast());
        pick(form, R.id.n_wo_button_assign, 1);
        save.performClick();
        assertEquals(app.getString(R.string.select_importance_of_wo), ShadowToast.getTextOfLatestToast());
        // None of the three refused saves produced a wocreate call.
        assertNull(server.lastCall("wocreate"));
    }

    /** MGM servers: the routes row opens the search; a search runs routelist, a row opens its warehouse page. */
    @Test
    public void routeSearchOpensTheWarehouseWorkPage() throws Exception {
        signIn("tech1", "secret1", "MGM");
        // On an MGM server the route-list row of the menu opens the search screen, which makes no
        // routelist call until a query is submitted.
        SearchRouteListActivity search = follow(menuRow(R.drawable.mainmenu_route_list), SearchRouteListActivity.class);
        ListView rows = search.getListView();
        assertNull(server.lastCall("routelist"));

        submit(search, "w-2");
        // The query is sent as number exactly as typed, and the single match is labelled as
        // warehouse work.
        assertEquals("w-2", server.lastCall("routelist").param("number"));
        assertEquals(List.of("W-200 (Warehouse)"), column(search, android.R.id.text1));
        assertEquals(List.of("Name: Restock"), column(search, android.R.id.text2));

        shadowOf(rows).performItemClick(0);
        WarehouseEditActivity page = follow(search, WarehouseEditActivity.class);
        // served refreshes the page and returns what the server serves for its single post, so the
        // heading identifies which record the page shows.
        assertTrue(served(page).contains("<h1>Warehouse work W-200</h1>"));
        page.findViewById(R.id.button_upload).performClick();
        // Position 1 of the photo-type dialog gives a capture intent for record 81 with the fixed
        // description Delivery.
        Intent capture = choosePhotoAction(page, 1);
        assertEquals(81, capture.getIntExtra("record_id", 0));
        assertEquals(PhotoType.WAREHOUSE, capture.getParcelableExtra("photo_type"));
        assertEquals("Delivery", capture.getStringExtra("fixed_description"));

        // Closing the search empties the list without a new request, so the count stays at the one
        // call the submit made.
        search.findViewById(R.id.search_close_btn).performClick();
        waitFor(() -> rows.getAdapter().getCount() == 0);
        assertEquals(1, server.calls("routelist").size());
    }

    /** A route found by the search is a route, not warehouse work: its route page opens. */
    @Test
    public void routeFoundByTheSearchOpensItsRoutePage() throws Exception {
        signIn("tech1", "secret1", "MGM");
        // The search screen is started directly with createIntent's intent, skipping the main
        // menu.
        SearchRouteListActivity search = start(SearchRouteListActivity.class, RouteListActivity.createIntent(app));
        submit(search, "R-1");
        shadowOf(search.getListView()).performItemClick(0);
        WarehouseEditActivity page = follow(search, WarehouseEditActivity.class);

        assertTrue(served(page).contains("<h1>Route R-100</h1>"));
        // For a route found by the search the upload button is disabled, while the same page type
        // allows upload for warehouse work.
        assertFalse(page.findViewById(R.id.button_upload).isEnabled());
    }

    /** Other servers: createIntent picks the plain list; routelist, the filter box, a route's edit page. */
    @Test
    public void routeListOpensTheRouteEditPage() throws Exception {
        signIn("tech1", "secret1", "FS");
        RouteListActivity list = start(RouteListActivity.class, RouteListActivity.createIntent(app));
        // Both routes load before filtering, and opening the list without a search sends no
        // number.
        waitFor(() -> list.getListView().getAdapter().getCount() == 2);
        assertNull(server.lastCall("routelist").param("number"));

        ((TextView) list.findViewById(R.id.filterBoxField)).setText("R");
        // Typing R in the filter box narrows the list from two rows to one.
        waitFor(() -> list.getListView().getAdapter().getCount() == 1);
        // The detail cell puts status and places on separate lines; an empty second origin still
        // prints its label and comma.
        assertEquals(List.of("Status: Open\nFrom: Springfield, IL\nFrom2: , \nTo: Riverton, IL"), column(list, android.R.id.text2));
        shadowOf(list.getListView()).performItemClick(0);
        RouteEditActivity page = follow(list, RouteEditActivity.class);

        assertTrue(served(page).contains("<h1>Route R-100</h1>"));
        page.findViewById(R.id.button_upload).performClick();
        // Position 0 of the photo-type dialog gives a capture for record 71 with the ROUTE type.
        Intent capture = choosePhotoAction(page, 0);
        assertEquals(71, capture.getIntExtra("record_id", 0));
        assertEquals(PhotoType.ROUTE, capture.getParcelableExtra("photo_type"));
    }

    /** The dashboard shows the groups of dashboard_groups; its menu item closes and reopens it. */
    @Test
    public void dashboardShowsTheGroupsAndOpensAndCloses() throws Exception {
        signIn("tech1", "secret1", "FS");
        DashboardActivity dashboard = start(DashboardActivity.class, new Intent(app, DashboardActivity.class));
        ListView groups = dashboard.findViewById(R.id.dashboard_groups);
        // The groups view shows only once its data has arrived, so the wait checks both its
        // visibility and the two rows.
        waitFor(() -> groups.getVisibility() == View.VISIBLE && groups.getAdapter().getCount() == 2);

        TextView open = (TextView) groups.getAdapter().getView(0, null, groups);
        assertEquals("Open", open.getText().toString());
        assertEquals("Late", ((TextView) groups.getAdapter().getView(1, null, groups)).getText().toString());
        View panel = dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_dashboard_groups).getView();
        // clickMenuItem returns whether the item was handled; the hide is waited for, while the
        // reopen is checked right after the second click.
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.mi_open_close_dashboard));
        waitFor(() -> panel.getVisibility() == View.GONE);
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.mi_open_close_dashboard));
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    // ---- helpers ----

    private Activity menuRow(int icon) {
        // Builds a fresh main menu on each call and clicks the rows whose icon matches; the caller
        // follows the activity that starts.
        MainMenuActivity menu = start(MainMenuActivity.class, new Intent());
        ListView rows = menu.getListView();
        // Rows that aren't maps are skipped by the pattern match, and the loop doesn't stop at a
        // match.
        for (int k = 0; k < rows.getAdapter().getCount(); k++)
            if (rows.getAdapter().getItem(k) instanceof Map<?, ?> row && row.get("icon").equals(icon))
                shadowOf(rows).performItemClick(k);
        return menu;
    }

    private ListClientsActivity openClients(String letter) throws Exception {
        signIn("tech1", "secret1", "FS");
        // Client lists are reached through LetterFilter, whose letter buttons are found by their
        // text.
        LetterFilter filter = follow(menuRow(R.drawable.client_icon), LetterFilter.class);
        button(filter.getWindow().getDecorView(), letter).performClick();
        ListClientsActivity clients = follow(filter, ListClientsActivity.class);
        // Either rows or an alert ends the wait, so an empty letter returns a list with no rows.
        waitFor(() -> clients.getListView().getAdapter().getCount() > 0 || shownMessage() != null);
        return clients;
    }

    /**
     * Searches the view tree depth first for the first Button whose text equals the label,
     * returning null when none matches.
     */
    private static Button button(View v, String text) {
        if (v instanceof Button b && b.getText().toString().equals(text)) return b;
        if (v instanceof ViewGroup g)
            for (int k = 0; k < g.getChildCount(); k++) {
                Button b = button(g.getChildAt(k), text);
                if (b != null) return b;
            }
        return null;
    }

    private static AlertDialog latestAlert() {
        // Robolectric keeps the latest alert across activities, so this is whichever alert showed
        // last in the test.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> actions(ListClientsActivity clients, int position) {
        shadowOf(clients.getListView()).performItemClick(position);
        // Android prepares a managed dialog after creating it, on every show; Robolectric only
        // once, before creating it. The host's part: prepare it as Android does.
        int id = shadowOf(clients).getLastShownDialogId();
        // The id and dialog come from Robolectric's record of the last managed dialog shown, so
        // the prepare step acts on the same dialog read below.
        clients.onPrepareDialog(id, shadowOf(clients).getDialogById(id));
        ListView items = latestAlert().getListView();
        List<String> l = new ArrayList<>();
        // Items are collected by toString, so labels compare as plain strings.
        for (int k = 0; k < items.getAdapter().getCount(); k++) l.add(items.getAdapter().getItem(k).toString());
        return l;
    }

    /** Taps the client at the position and the action with this label in its dialog. */
    private static void action(ListClientsActivity clients, int position, String label) {
        // indexOf gives -1 for a missing label, which the assertion turns into a named failure
        // instead of a click on a wrong row.
        int k = actions(clients, position).indexOf(label);
        assertTrue(label + " not offered", k >= 0);
        shadowOf(latestAlert().getListView()).performItemClick(k);
    }

    private NewWorkOrderActivity openNewWorkOrder() throws Exception {
        // New work orders start from the first client of A, whose customer id 201 the form-data
        // request carries.
        ListClientsActivity clients = openClients("A");
        action(clients, 0, app.getString(R.string.create_new_wo));
        NewWorkOrderActivity form = follow(clients, NewWorkOrderActivity.class);
        Spinner priority = form.findViewById(R.id.n_wo_spinner_priority);
        // The wait on the priority adapter comes before the check that newwoformdata was called
        // with the client's id.
        waitFor(() -> priority.getAdapter() != null);
        assertEquals("201", server.lastCall("newwoformdata").param("customer_id"));
        return form;
    }

    /** Opens a people picker and ticks the entry at the position. */
    private static void pick(Activity form, int button, int position) {
        // Clicking the entry ticks it and the dialog is dismissed by hand, without pressing any of
        // its buttons.
        form.findViewById(button).performClick();
        AlertDialog dialog = latestAlert();
        shadowOf(dialog.getListView()).performItemClick(position);
        dialog.dismiss();
    }

    /** Device select → computers (0) or devices (1) in choice mode; ticks the rows with the given ids. */
    private int[] pickAssets(NewWorkOrderActivity form, int which, Class<? extends ResponseListActivity<?>> type) throws Exception {
        form.findViewById(R.id.n_wo_button_device_select).performClick();
        shadowOf(latestAlert().getListView()).performItemClick(which);
        // peek leaves the intent queued for follow to take, and the same intent is later passed as
        // the request when the result is fed back.
        Intent request = shadowOf(form).peekNextStartedActivity();
        ResponseListActivity<?> list = follow(form, type);
        ListView rows = list.getListView();
        waitFor(() -> rows.getAdapter().getCount() > 0);
        // Computers tick rows 0 and 1, devices only row 1, which yields the ids the caller
        // expects.
        if (which == 0) {
            shadowOf(rows).performItemClick(0);
            shadowOf(rows).performItemClick(1);
        } else {
            shadowOf(rows).performItemClick(1);
        }
        list.findViewById(R.id.li_button_ok).performClick();
        assertTrue(list.isFinishing());
        Intent result = shadowOf(list).getResultIntent();
        // Robolectric doesn't route the finished list's result to the form; receiveResult hands it
        // the list's code and intent as Android would.
        shadowOf(form).receiveResult(request, shadowOf(list).getResultCode(), result);
        return result.getIntArrayExtra("key_selected_items");
    }

    private void submit(SearchRouteListActivity search, String query) throws Exception {
        // The count is taken before the query so the wait can tell the new routelist call from
        // earlier ones.
        int calls = server.calls("routelist").size();
        ((SearchView) search.findViewById(R.id.search_view)).setQuery(query, true);
        // The wait needs both the new call and at least one row, so a search with no matches would
        // run out the 30 s limit.
        waitFor(() -> server.calls("routelist").size() > calls && search.getListView().getAdapter().getCount() > 0);
    }

    /**
     * What the page's WebView posts (refreshed with the screen's button) and the page the stand-in
     * serves for it. Robolectric's WebView engine loads nothing and records no post: the host's
     * part is an engine that records them.
     */
    private String served(Activity page) throws Exception {
        // Recording has to start before the refresh click so the post it triggers is captured;
        // exactly one post is expected.
        List<Object[]> posts = WebPages.recordPosts(page.findViewById(R.id.web_view_screen));
        page.findViewById(R.id.button_refresh).performClick();
        assertEquals(1, posts.size());
        return WebPages.fetch(posts.get(0));
    }

    /** Picks the action at the position in the page's photo-type dialog; returns the capture intent. */
    private static Intent choosePhotoAction(Activity page, int position) {
        // Idling first lets the upload click's work show the photo-type dialog before it is read.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = latestAlert();
        shadowOf(dialog.getListView()).performItemClick(position);
        Intent capture = shadowOf(page).getNextStartedActivity();
        assertEquals(GridPhotosActivity.class.getName(), capture.getComponent().getClassName());
        return capture;
    }

    private static List<String> column(Activity list, int id) {
        // The cast limits column to ResponseListActivity screens; each row view is built by the
        // adapter with no recycled view.
        ListView rows = ((ResponseListActivity<?>) list).getListView();
        List<String> l = new ArrayList<>();
        for (int k = 0; k < rows.getAdapter().getCount(); k++)
            l.add(((TextView) rows.getAdapter().getView(k, null, rows).findViewById(id)).getText().toString());
        return l;
    }
}
