/*
 * Drives the activity-notes screens against StubServer. Each test signs in and opens the list from
 * the main menu through openList, opens an event by its row, acts on it, and checks both the
 * screens and the calls and events the server recorded. The helpers read Robolectric's global
 * dialog and toast records, so shownMessage sees the last alert any activity of the test showed.
 * Tests that change an event read the server's copy back through event(id), which scans while
 * holding the server's monitor.
 */
package com.quabelix.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quabelix.android.AppTestSupport;
import com.quabelix.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Activity notes (calendar events): the list, an event's details, done, reply and links. */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest extends AppTestSupport {

    /** Main menu "activity notes": calendarevents, one row per event of the user, newest first. */
    @Test
    public void notesFromTheMainMenuListTheUsersEvents() throws Exception {
        // Rows keep the order the adapter holds them in; an empty string is what rows returns when
        // a cell or its parent is hidden, as for the third event here.
        ListCalendarEventsActivity list = openList("tech1", "secret1");

        assertEquals(List.of("Please help Bea with the freezer alarm", "Bill 801 is missing the supplier invoice",
                "Team meeting on Friday"), rows(list, R.id.li_textview_description));
        assertEquals(List.of("#WO-1005", "#801", ""), rows(list, R.id.li_textview_related_wo));
        assertEquals("tech1", server.lastCall("calendarevents").login);
    }

    /** Ticking "done" and saving: change_event_status, the stand-in flips the event, the list reloads. */
    @Test
    public void markingAnEventDoneChangesItOnTheServerAndReloadsTheList() throws Exception {
        ListCalendarEventsActivity list = openList("tech1", "secret1");
        CalendarEventActivity event = openEvent(list, 0);
        View save = event.findViewById(R.id.CalengarEventSaveChanges);
        // The save button stays gone until something on the event changes; ticking done is what
        // shows it.
        assertEquals(View.GONE, save.getVisibility());

        event.findViewById(R.id.CalendarEventDone).performClick();
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        // The save completes asynchronously, so the test idles the looper until the screen
        // finishes itself after the reply.
        waitFor(event::isFinishing);

        assertEquals("3001", server.lastCall("change_event_status").param("event_id"));
        assertEquals(1, event(3001).get("is_completed"));
        assertEquals(app.getString(R.string.event_status_changed), ShadowToast.getTextOfLatestToast());
        Intent result = shadowOf(event).getResultIntent();
        assertTrue(result.getBooleanExtra("shouldReload", false));
        // Robolectric doesn't deliver the event screen's result to the list; feeding it back by
        // hand makes the list act on shouldReload, which finishes it and starts a new list, as
        // follow then checks.
        shadowOf(list).receiveResult(new Intent(list, CalendarEventActivity.class), Activity.RESULT_OK, result);
        assertTrue(list.isFinishing());
        follow(list, ListCalendarEventsActivity.class);
    }

    /** An event about a work order opens that order and its activity list. */
    @Test
    public void eventOpensItsWorkOrderAndItsActivities() throws Exception {
        CalendarEventActivity event = openEvent(openList("tech1", "secret1"), 0);

        // The related-order text and the work-order button start different screens, but both carry
        // the same order id and link id, 1005 and 5005 for the first event.
        event.findViewById(R.id.li_textview_related_wo).performClick();
        Intent wo = shadowOf(event).getNextStartedActivity();
        assertEquals(WorkOrderActivity.class.getName(), wo.getComponent().getClassName());
        assertEquals(1005, wo.getIntExtra(WorkOrderActivity.KEY_INT_WO_ID, 0));
        assertEquals(5005, wo.getIntExtra(WorkOrderActivity.KEY_INT_LINK_PERSON_WO_ID, 0));

        event.findViewById(R.id.CalendarEventWorkOrder).performClick();
        Intent activities = shadowOf(event).getNextStartedActivity();
        assertEquals(ListDataActivitiesActivity.class.getName(), activities.getComponent().getClassName());
        assertEquals(1005, activities.getIntExtra("wo_id", 0));
        assertEquals(5005, activities.getIntExtra("link_person_id", 0));
    }

    /** Reply: the note form opens addressed to the event's creator; the note reaches his calendar. */
    @Test
    public void replyToAnEventSendsANoteToItsCreator() throws Exception {
        CalendarEventActivity event = openEvent(openList("tech1", "secret1"), 0);
        event.findViewById(R.id.CalendarEventReply).performClick();
        // follow fails if the reply button started anything but the note form.
        WorkOrderActivityAddActivity reply = follow(event, WorkOrderActivityAddActivity.class);
        Spinner to = reply.findViewById(R.id.work_order_activity_add_employee);
        // The recipient list fills asynchronously; the wait for more than one entry comes before
        // the preselected recipient is read.
        waitFor(() -> to.getAdapter() != null && to.getAdapter().getCount() > 1);
        assertEquals("Carl Office", to.getSelectedItem());

        ((TextView) reply.findViewById(R.id.work_order_activity_add_message)).setText("Alarm fixed, sensor replaced");
        reply.findViewById(R.id.work_order_activity_add_btn_save).performClick();
        waitFor(() -> server.lastCall("activityadd") != null);

        assertEquals("3001", server.lastCall("activityadd").param("as_reply_to_event_id"));
        assertEquals("103", server.lastCall("activityadd").param("employeeID"));
        // The note is the last entry in the server's events, addressed to user 103, the same id
        // the form posted as employeeID.
        Map<String, Object> note = server.events.get(server.events.size() - 1);
        assertEquals(103, note.get("user_id"));
        assertEquals("Alarm fixed, sensor replaced", note.get("description"));
    }

    /** A user without notes is told so. */
    @Test
    public void userWithoutNotesIsToldSo() throws Exception {
        // tech2 has no events on the server, so the list stays empty and the alert carries the
        // no-notes message.
        ListCalendarEventsActivity list = openList("tech2", "secret2");

        assertEquals(0, list.getListView().getAdapter().getCount());
        assertEquals(app.getString(R.string.no_activity_notes), shownMessage());
    }

    /** Saving while the server can't be reached shows the connection problem and keeps the screen. */
    @Test
    public void savingWithoutAServerShowsTheConnectionProblem() throws Exception {
        // Position 2 is the third event; since the save below never reaches the server, its
        // is_completed of 1 at the end can only be the server's earlier value.
        CalendarEventActivity event = openEvent(openList("tech1", "secret1"), 2);
        // Stopping the server before the clicks makes the save request fail to connect.
        server.stop();

        event.findViewById(R.id.CalendarEventDone).performClick();
        event.findViewById(R.id.CalengarEventSaveChanges).performClick();
        waitFor(() -> shownMessage() != null);

        assertEquals(app.getString(R.string.connection_problem), shownMessage());
        assertFalse(event.isFinishing());
        assertEquals(1, event(3003).get("is_completed"));
    }

    /** The popup shows the description its intent carries; the exit button closes it. */
    @Test
    public void popupShowsItsDescriptionAndCloses() {
        signIn("tech1", "secret1", "FS");
        CalendarEventPopup popup = start(CalendarEventPopup.class,
                CalendarEventPopup.addDescription(new Intent(app, CalendarEventPopup.class), "Call the store back"));

        assertEquals("Call the store back", text(popup, R.id.popup_description));
        popup.findViewById(R.id.popup_exit).performClick();
        assertTrue(popup.isFinishing());
    }

    // ---- helpers ----

    private ListCalendarEventsActivity openList(String login, String password) throws Exception {
        signIn(login, password, "FS");
        MainMenuActivity menu = start(MainMenuActivity.class, new Intent());
        ListView rows = menu.getListView();
        // Menu rows are maps and the notes row is found by its icon resource, not by position; the
        // click queues the next activity for follow.
        for (int k = 0; k < rows.getAdapter().getCount(); k++)
            if (rows.getAdapter().getItem(k) instanceof Map<?, ?> row && row.get("icon").equals(R.drawable.mainmenu_activity_notes))
                shadowOf(rows).performItemClick(k);
        ListCalendarEventsActivity list = follow(menu, ListCalendarEventsActivity.class);
        // The list counts as ready when it has rows or an alert has appeared, which also covers a
        // user with no notes.
        waitFor(() -> list.getListView().getAdapter().getCount() > 0 || shownMessage() != null);
        return list;
    }

    /** The message of the last alert shown (progress dialogs aside), or null. */
    static String shownMessage() {
        // ProgressDialog extends AlertDialog, so it is excluded by hand; otherwise a progress
        // dialog still showing could be reported as the message.
        AlertDialog last = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) last = (AlertDialog) d;
        return last == null ? null : String.valueOf(shadowOf(last).getMessage());
    }

    private CalendarEventActivity openEvent(ListCalendarEventsActivity list, int position) {
        shadowOf(list.getListView()).performItemClick(position);
        return follow(list, CalendarEventActivity.class);
    }

    private Map<String, Object> event(int id) {
        // Scanning under the server's monitor keeps the read from overlapping any code that also
        // synchronizes on the server.
        synchronized (server) {
            for (Map<String, Object> e : server.events)
                if (Integer.valueOf(id).equals(e.get("calendar_event_id"))) return e;
        }
        return null;
    }

    private static List<String> rows(ListCalendarEventsActivity list, int id) {
        List<String> l = new ArrayList<>();
        ListView rows = list.getListView();
        for (int k = 0; k < rows.getAdapter().getCount(); k++) {
            // Each row view is built by the adapter with no recycled view, so rows reads what the
            // adapter would bind whether or not the row is on screen.
            TextView t = rows.getAdapter().getView(k, null, rows).findViewById(id);
            // A cell reads as an empty string when it or its direct parent isn't visible, so
            // hidden cells never report the text they hold.
            l.add(t.getVisibility() == View.VISIBLE && ((View) t.getParent()).getVisibility() == View.VISIBLE ? t.getText().toString() : "");
        }
        return l;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
