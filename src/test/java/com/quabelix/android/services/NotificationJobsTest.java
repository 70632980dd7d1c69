package com.quabelix.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quabelix.android.R;
import com.quabelix.android.activities.CalendarEventActivity;
import com.quabelix.android.activities.ListCalendarEventsActivity;
import com.quabelix.android.activities.ServerDump;
import com.quabelix.android.activities.Suggestion;
import com.quabelix.android.activities.receipts.EntryListActivity;
import com.quabelix.android.gcm.CrmMessagingService;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest extends ServiceJobsSupport {

    @Test
    public void pushAboutACalendarEventOpensThatEventAndItsBill() throws Exception {
        signIn("tech1", "secret1", "FS");

        push(new Intent(app, CrmMessagingService.class).putExtra("title", "New note").putExtra("body", "Supplier invoice")
                .putExtra("payload", "{\"b\":{\"details\":{\"calendar_event_id\":3002}}}"));
        waitFor(() -> shadowOf(notificationManager()).getNotification(3002) != null);

        Notification shown = shadowOf(notificationManager()).getNotification(3002);
        assertEquals("New note", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Supplier invoice", shown.extras.getString(Notification.EXTRA_TEXT));
        ListCalendarEventsActivity list = start(ListCalendarEventsActivity.class,
                shadowOf(shown.contentIntent).getSavedIntent());
        waitFor(list::isFinishing);
        CalendarEventActivity event = follow(list, CalendarEventActivity.class);
        assertEquals("Bill 801 is missing the supplier invoice",
                ((TextView) event.findViewById(R.id.li_textview_description)).getText().toString());
        event.findViewById(R.id.li_textview_related_wo).performClick();
        Intent bill = shadowOf(event).getNextStartedActivity();
        Intent expected = EntryListActivity.createIntent(event, 801);
        assertEquals(expected.getComponent(), bill.getComponent());
        assertEquals(expected.getExtras().toString(), bill.getExtras().toString());
    }

    @Test
    public void pushWithoutPayloadOpensTheListOfNotes() throws Exception {
        signIn("tech1", "secret1", "FS");

        push(new Intent(app, CrmMessagingService.class).putExtra("title", "Reminder").putExtra("body", "Check your notes"));
        waitFor(() -> shadowOf(notificationManager()).getNotification(1000) != null);

        Intent tap = shadowOf(shadowOf(notificationManager()).getNotification(1000).contentIntent).getSavedIntent();
        assertEquals(ListCalendarEventsActivity.class.getName(), tap.getComponent().getClassName());
        assertFalse(tap.hasExtra("EVENT_ID"));
    }

    @Test
    public void failureReplyOffersTheServersMessageAndReportsIt() throws Exception {
        logIn("tech1", "secret1", "FS");
        Suggestion screen = start(Suggestion.class, new Intent(app, Suggestion.class));

        // Blank text passes the screen's check; the server refuses it.
        ((EditText) screen.findViewById(R.id.suggestion_edittext_suggestion)).setText("   ");
        screen.findViewById(R.id.suggestion_button_ok).performClick();
        waitFor(() -> failureDialog() != null);

        AlertDialog dialog = failureDialog();
        assertEquals(app.getString(R.string.unexpected_content_in_response), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        ServerDump dump = follow(screen, ServerDump.class);
        TextView text = (TextView) ((ViewGroup) dump.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("The suggestion is empty", text.getText().toString());
        waitFor(() -> !server.errorReports.isEmpty());
        Map<String, Object> report = server.errorReports.get(0);
        assertEquals(Suggestion.class.getName(), report.get("source"));
        assertEquals("tech1", report.get("login"));
        assertTrue(String.valueOf(report.get("description")).contains("The suggestion is empty"));
        assertTrue(server.suggestions.isEmpty());
    }

    @Test
    public void failureReplyIsNotReportedWhenTheLoginLeftTheIssueTrackerOff() throws Exception {
        synchronized (server) {
            server.settings.put("issue_tracker", 0);
        }
        logIn("tech1", "secret1", "FS");
        Suggestion screen = start(Suggestion.class, new Intent(app, Suggestion.class));

        ((EditText) screen.findViewById(R.id.suggestion_edittext_suggestion)).setText(" ");
        screen.findViewById(R.id.suggestion_button_ok).performClick();
        waitFor(() -> failureDialog() != null);
        failureDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Thread.sleep(500);

        assertNull(server.lastCall("logerror"));
        assertFalse(screen.isFinishing());
    }

    private void push(Intent message) {
        Robolectric.buildService(CrmMessagingService.class, message).create().startCommand(0, 1);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The showing dialog that is not the progress dialog, or null. */
    private static AlertDialog failureDialog() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest == null || latest instanceof ProgressDialog || !latest.isShowing() ? null : latest;
    }
}
