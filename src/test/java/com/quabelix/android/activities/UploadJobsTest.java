/*
 * Tests the upload queue from the main menu, signed in as tech1. Each test first opens and closes
 * the empty queue screen so the queue database exists. It then taps "Send DB" in the options menu
 * and calls letUploadsRun, which runs the started services and moves Robolectric's clock past the
 * upload delays. Results are checked in two places: the server's recorded uploads, and the rows of
 * the queue screen's list. openUploads finds the "Uploads" entry by its "name" value, and the row
 * helpers read only the list's first child view, since each test queues a single upload.
 */
package com.quabelix.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quabelix.android.R;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The upload queue screen (main menu "Uploads") and the main menu's "Send DB". */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest extends UploadTestSupport {
    private MainMenuActivity menu;

    /**
     * Runs before every test, so each test starts on a freshly started main menu held in the menu
     * field, which openUploads and clickOption use.
     */
    @Before
    public void openMainMenu() {
        signIn("tech1", "secret1", "FS");
        menu = start(MainMenuActivity.class, new Intent());
    }

    /** "Send DB": the queue database is copied, queued and uploaded with db_upload. */
    @Test
    public void sendDbUploadsTheQueueDatabase() throws Exception {
        closeUploads(); // the queue database exists once the queue has been used

        clickOption(menu, R.string.senddb);
        letUploadsRun();

        // The server records each accepted upload as a map of request fields, and the first entry
        // is the database upload just queued.
        Map<String, Object> upload = server.uploads.get(0);
        assertEquals("db_upload", upload.get("action"));
        assertEquals("tech1", upload.get("login"));
        assertEquals("[]", upload.get("signature_list"));
        byte[] db = (byte[]) upload.get("bytes");
        // A SQLite file begins with the 16-byte header "SQLite format 3" plus a NUL, so the first
        // 15 bytes show the sent bytes are a whole database file.
        assertEquals("SQLite format 3", new String(Arrays.copyOf(db, 15), StandardCharsets.US_ASCII));
    }

    /** A row per upload with its state; "Clear completed" removes the finished one. */
    @Test
    public void uploadQueueShowsTheUploadsAndClearsTheFinishedOnes() throws Exception {
        closeUploads();
        clickOption(menu, R.string.senddb);
        letUploadsRun();

        UploadQueueActivity queue = openUploads();
        // The queue screen loads its rows off the main thread, so the test waits for the single
        // row rather than reading the list at once.
        waitFor(() -> rowCount(queue) == 1);
        assertEquals("Internal database upload", rowText(queue, R.id.text_view_upload_description));
        assertEquals("None. Uploaded successfully.", rowText(queue, R.id.text_view_upload_error));
        assertEquals("1", rowText(queue, R.id.text_view_upload_attempts));
        View clearCompleted = queue.findViewById(R.id.button_clear_completed);
        assertTrue(clearCompleted.isEnabled());

        clearCompleted.performClick();
        // Clearing starts the queue service, which must run before the list can show its empty
        // view.
        runStartedServices();
        waitFor(() -> queue.findViewById(R.id.text_view_empty_upload).getVisibility() == View.VISIBLE);
        assertEquals(0, rowCount(queue));
    }

    /** An upload the server refuses shows as failed and goes through on the next try. */
    @Test
    public void refusedUploadShowsAsFailedAndIsSentOnTheNextTry() throws Exception {
        closeUploads();
        server.refuseUploads = true;
        clickOption(menu, R.string.senddb);
        letUploadsRun();

        UploadQueueActivity queue = openUploads();
        waitFor(() -> rowCount(queue) == 1);
        assertEquals(app.getString(R.string.disconneceted), rowText(queue, R.id.text_view_upload_error));
        // A refused upload never enters server.uploads, which holds only accepted ones.
        assertTrue(server.uploads.isEmpty());

        server.refuseUploads = false;
        letUploadsRun();
        waitFor(() -> "None. Uploaded successfully.".equals(rowText(queue, R.id.text_view_upload_error)));
        // Two attempts are expected: the refused first try, then the second one that goes through.
        assertEquals("2", rowText(queue, R.id.text_view_upload_attempts));
        assertEquals(1, server.uploads.size());
    }

    /** After 30 refused tries the row offers Retry, and the retried upload goes through. */
    @Test
    public void uploadOutOfTriesIsRetriedFromItsRow() throws Exception {
        closeUploads();
        server.refuseUploads = true;
        clickOption(menu, R.string.senddb);
        // The first round passes the 15 s wait after queuing, and each later round advances 46 s,
        // past the 45 s gap, so 31 rounds give exactly 31 tries.
        for (int i = 0; i < 31; i++) {
            letUploadsRun();
        }
        // server.calls counts every db_upload request, refused ones included, unlike
        // server.uploads.
        assertEquals(31, server.calls("db_upload").size());

        UploadQueueActivity queue = openUploads();
        waitFor(() -> rowCount(queue) == 1);
        View retry = row(queue).findViewById(R.id.button_retry_upload);
        assertTrue(retry.isEnabled());
        assertTrue(queue.findViewById(R.id.button_reset_failed).isEnabled());

        server.refuseUploads = false;
        retry.performClick();
        letUploadsRun();
        waitFor(() -> rowCount(queue) == 1
                && "None. Uploaded successfully.".equals(rowText(queue, R.id.text_view_upload_error)));
        // Once the upload has gone through, the row's Retry button is disabled again.
        assertFalse(row(queue).findViewById(R.id.button_retry_upload).isEnabled());
        assertEquals(1, server.uploads.size());
    }

    private UploadQueueActivity openUploads() {
        ListView rows = menu.getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // The main menu's adapter items are maps, and the visible label of each item is under
            // "name".
            if ("Uploads".equals(((Map<?, ?>) rows.getAdapter().getItem(i)).get("name"))) {
                shadowOf(rows).performItemClick(i);
                return follow(menu, UploadQueueActivity.class);
            }
        }
        throw new AssertionError("no Uploads row in the main menu");
    }

    /** Opens the (still empty) upload queue and goes back to the menu. */
    private void closeUploads() throws Exception {
        UploadQueueActivity queue = openUploads();
        // The progress view hides once loading ends, and only then can the empty view be trusted.
        waitFor(() -> queue.findViewById(R.id.progress_include).getVisibility() != View.VISIBLE);
        assertEquals(View.VISIBLE, queue.findViewById(R.id.text_view_empty_upload).getVisibility());
        queue.onBackPressed();
    }

    private static int rowCount(UploadQueueActivity queue) {
        // getChildCount counts the row views laid out, which equals the upload count for the
        // one-row queues used here.
        return ((ListView) queue.findViewById(R.id.list_view_uploads)).getChildCount();
    }

    private static View row(UploadQueueActivity queue) {
        return ((ListView) queue.findViewById(R.id.list_view_uploads)).getChildAt(0);
    }

    private static String rowText(UploadQueueActivity queue, int id) {
        View row = row(queue);
        // Gives null while the list has no row, so waitFor conditions written as
        // "literal".equals(rowText(...)) stay false instead of throwing.
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }
}
