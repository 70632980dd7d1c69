/*
 * Robolectric tests that drive login, the summary screen, the main menu, logout and the suggestion
 * form against the stub server. Each test picks a login, password and server tag with signIn and
 * starts a screen. It then waits with waitFor for the background work and uses follow to open the
 * activity that the previous screen started. openMainMenu chains LoginActivity, SummaryActivity
 * and its OK button to reach MainMenuActivity, where most menu, logout and suggestion tests begin.
 * Assertions read the server's recorded calls and read its settings and suggestions only inside
 * synchronized (server) blocks. Dialog taps go through click, which idles the main looper so the
 * button's listener has run before anything is checked.
 */
package com.quabelix.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quabelix.android.AppTestSupport;
import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.activities.timesheet.TimeSheetActivity;
import com.quabelix.android.services.DeviceIdService;
import com.quabelix.android.services.UploadQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Logging in, the summary, the main menu, logging out and the suggestion form. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends AppTestSupport {

    // ---- log in ----

    @Test
    public void loginShowsTheSummaryWithTheLastTimerAndTheNotesThenTheMainMenu() throws Exception {
        // The third argument is the server tag; the menu tests show it decides rows such as
        // Routes.
        signIn("tech1", "secret1", "FS");
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        // Login runs in the background, so the first queued activity start marks the end of the
        // login and types calls; peek leaves that intent in place for follow to take.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        // A successful login records the plain login, then the app asks for the wo_pictures types,
        // and their answer fills the picture tag list checked next.
        assertEquals("tech1", server.lastCall("login").login);
        assertEquals("wo_pictures", server.lastCall("types").param("type"));
        assertTrue(MyApplication.appPreferences.getPictureTagList().contains(new PictureTag("Before_Work", "Before Work")));
        // follow takes the intent that login queued and asserts it targets SummaryActivity.
        SummaryActivity summary = follow(login, SummaryActivity.class);
        assertEquals("tech1", text(summary, R.id.start_textview_imei));
        assertTrue(text(summary, R.id.start_textview_timers).startsWith("Previous timer: work, 02:30:00\nended "));
        assertTrue(text(summary, R.id.start_textview_notes).startsWith("Welcome, Alex Tech. You have "));
        assertEquals("later requests still send the encoded login",
                StubServer.encode("tech1"), DeviceIdService.getInstance().getCredentials()[0]);

        // The summary's OK button is the only way on to the main menu.
        summary.findViewById(R.id.start_button_ok).performClick();
        follow(summary, MainMenuActivity.class);
    }

    @Test
    public void wrongPasswordShowsTheLoginQuestion() throws Exception {
        signIn("tech1", "wrong", "FS");
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        // A refused password starts no activity; a dialog fragment under this tag appears instead,
        // so waiting for the tag is the only completion signal.
        waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("DIALOG_LOGIN_FORM_QUESTION") != null);

        // The rejected login call carries no login, and no types call follows, so picture tags are
        // fetched only after a successful login.
        assertNull(server.lastCall("login").login);
        assertNull(server.lastCall("types"));
        androidx.fragment.app.DialogFragment question = (androidx.fragment.app.DialogFragment)
                login.getSupportFragmentManager().findFragmentByTag("DIALOG_LOGIN_FORM_QUESTION");
        // The question's positive button opens the login form for a result, so the entered
        // credentials come back to LoginActivity.
        click(question.getDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(LoginFormActivity.class.getName(),
                shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void newerReleaseOffersTheUpdateFromTheStore() throws Exception {
        signIn("tech1", "secret1", "FS");
        // The setting is changed under the server's lock so that the server reads a consistent
        // map; one above APP_VERSION is the smallest release that counts as newer.
        synchronized (server) {
            server.settings.put("app_release", MyApplication.APP_VERSION + 1);
        }
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        // The update offer is a plain AlertDialog, so the test waits for it to be showing rather
        // than for a started activity.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        assertEquals(app.getString(R.string.new_version_is_available),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Accepting the offer starts a store view of the app's own package and finishes the login
        // screen.
        click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.quabelix.android", store.getDataString());
        assertTrue(login.isFinishing());
        // No types call follows, so the update offer ends the login flow before picture tags are
        // loaded.
        assertNull(server.lastCall("types"));
    }

    // ---- main menu ----

    @Test
    public void mainMenuRowsOpenTheirScreens() throws Exception {
        MainMenuActivity menu = openMainMenu("tech2", "secret2", "FS");
        // For tech2 on an FS server the menu has eight rows; any footer is excluded by rowNames.
        ListView list = menu.getListView();

        assertEquals(Arrays.asList("Work orders", "Misc expenses", "Activity list", "Clients", "Notes",
                "Uploads", "Configuration", "Logout"), rowNames(list));
        // Rows 0 to 5 in order; Clients opens LetterFilter and Notes opens the calendar event
        // list.
        Class<?>[] screens = {WorkOrderListActivity.class, MiscExpensesListActivity.class, TimeSheetActivity.class,
                LetterFilter.class, ListCalendarEventsActivity.class, UploadQueueActivity.class};
        // Each getNextStartedActivity call consumes its intent, so every iteration checks only the
        // activity its own click started.
        for (int i = 0; i < screens.length; i++) {
            shadowOf(list).performItemClick(i);
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
        // The last list position is the footer, past the named rows, and opens the suggestion
        // form.
        shadowOf(list).performItemClick(list.getCount() - 1);
        assertEquals(Suggestion.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // Configuration is tried last because it finishes the menu and goes back to StartActivity
        // with force_server_selection set.
        shadowOf(list).performItemClick(6);
        Intent configuration = shadowOf(menu).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), configuration.getComponent().getClassName());
        assertTrue(configuration.getBooleanExtra("force_server_selection", false));
        assertTrue(menu.isFinishing());
    }

    @Test
    public void routesRowOnlyOnMgmServersAndClientsRowNeedsThePermission() throws Exception {
        // tech2 on an MGM server: Routes appears and Clients does not.
        MainMenuActivity menu = openMainMenu("tech2", "secret2", "MGM");

        List<String> rows = rowNames(menu.getListView());
        assertTrue(rows.contains("Routes"));
        assertFalse(rows.contains("Clients"));
        // The row is found by name because its position depends on which rows the server tag and
        // permissions add.
        shadowOf(menu.getListView()).performItemClick(rows.indexOf("Routes"));
        assertEquals(SearchRouteListActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clientsRowWithTheLabTechPermissionOnAnyServer() throws Exception {
        // tech1 on CLM gets Clients but no Routes, so Routes depends on the server tag and Clients
        // does not need FS.
        MainMenuActivity menu = openMainMenu("tech1", "secret1", "CLM");

        List<String> rows = rowNames(menu.getListView());
        assertTrue(rows.contains("Clients"));
        assertFalse(rows.contains("Routes"));
    }

    @Test
    public void sendDbQueuesTheDatabaseUploadAndOpensNothingElse() throws Exception {
        MainMenuActivity menu = openMainMenu("tech2", "secret2", "FS");

        // The senddb entry sits in a submenu of the options menu, so menuItem searches by title
        // and its id is clicked.
        shadowOf(menu).clickMenuItem(menuItem(menu, app.getString(R.string.senddb)).getItemId());

        // nextService drains started services until an UploadQueue start is found, which must
        // carry the database upload action.
        assertEquals(UploadQueue.ACTION_UPLOAD_DATABASE, nextService(UploadQueue.class).getAction());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    // ---- log out ----

    @Test
    public void logoutClearsTheLoginAndReturnsToTheServerChoice() throws Exception {
        MainMenuActivity menu = openMainMenu("tech1", "secret1", "FS");
        List<String> rows = rowNames(menu.getListView());

        // Logout is found by name, not by position.
        shadowOf(menu.getListView()).performItemClick(rows.indexOf("Logout"));

        // Logging out removes the saved login data, then returns to StartActivity without
        // force_server_selection, so the server choice is not forced.
        assertFalse(DeviceIdService.getInstance().getDeviceCredentialStore().isLoginDataSaved());
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("force_server_selection"));
        assertTrue(menu.isFinishing());
    }

    // ---- suggestion ----

    @Test
    public void suggestionFromTheMenuFooterIsPostedAndAcknowledged() throws Exception {
        MainMenuActivity menu = openMainMenu("tech2", "secret2", "FS");
        // The footer click opens the suggestion form.
        shadowOf(menu.getListView()).performItemClick(menu.getListView().getCount() - 1);
        Suggestion suggestion = follow(menu, Suggestion.class);

        ((EditText) suggestion.findViewById(R.id.suggestion_edittext_suggestion)).setText("Bigger buttons, please");
        ((EditText) suggestion.findViewById(R.id.suggestion_edittext_email)).setText("bea@field.example");
        suggestion.findViewById(R.id.suggestion_button_ok).performClick();
        // The form finishes only after the server accepts the post, so finishing marks the end of
        // the round trip.
        waitFor(suggestion::isFinishing);

        assertEquals(app.getString(R.string.suggestion_sent_successfully), ShadowToast.getTextOfLatestToast());
        // The suggestion the server stored carries the text, the email field and the login of the
        // signed-in user.
        synchronized (server) {
            Map<String, Object> sent = server.suggestions.get(0);
            assertEquals("Bigger buttons, please", sent.get("suggestion"));
            assertEquals("bea@field.example", sent.get("email"));
            assertEquals("tech2", sent.get("login"));
        }
    }

    @Test
    public void emptySuggestionIsNotSent() throws Exception {
        // The form is started directly, without going through the menu.
        signIn("tech2", "secret2", "FS");
        Suggestion suggestion = start(Suggestion.class, new Intent(app, Suggestion.class));
        EditText text = suggestion.findViewById(R.id.suggestion_edittext_suggestion);

        // With an empty field the click sets an error on the field, keeps the form open and sends
        // no suggestion call.
        suggestion.findViewById(R.id.suggestion_button_ok).performClick();

        assertEquals(app.getString(R.string.suggestion_cannot_be_empty), String.valueOf(text.getError()));
        assertFalse(suggestion.isFinishing());
        assertTrue(server.calls("suggestion").isEmpty());
    }

    @Test
    public void refusedSuggestionShowsTheServersMessage() throws Exception {
        signIn("tech2", "secret2", "FS");
        Suggestion suggestion = start(Suggestion.class, new Intent(app, Suggestion.class));
        ((EditText) suggestion.findViewById(R.id.suggestion_edittext_suggestion)).setText("   ");

        suggestion.findViewById(R.id.suggestion_button_ok).performClick();
        // The server call is recorded first; the test then waits for the apology dialog that shows
        // the refusal.
        waitFor(() -> !server.calls("suggestion").isEmpty() && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && app.getString(R.string.we_are_sorry).equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));

        // The neutral button opens ServerDump with the server's message as its text.
        click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEUTRAL);
        Intent dump = shadowOf(suggestion).getNextStartedActivity();
        assertEquals(ServerDump.class.getName(), dump.getComponent().getClassName());
        assertEquals("The suggestion is empty", dump.getStringExtra(ServerDump.KEY_STRING_DUMP));
        // A refused suggestion is never stored.
        synchronized (server) {
            assertTrue(server.suggestions.isEmpty());
        }
    }

    // ---- helpers ----

    /** Logs in through LoginActivity and the summary, as StartActivity hands over after the server choice. */
    private MainMenuActivity openMainMenu(String login, String password, String tag) throws Exception {
        // Opens the main menu by the same path the first login test takes.
        signIn(login, password, tag);
        LoginActivity loginScreen = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        waitFor(() -> shadowOf(loginScreen).peekNextStartedActivity() != null);
        SummaryActivity summary = follow(loginScreen, SummaryActivity.class);
        summary.findViewById(R.id.start_button_ok).performClick();
        return follow(summary, MainMenuActivity.class);
    }

    private static String text(Activity activity, int id) {
        // The id must belong to a TextView, or the cast throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static List<String> rowNames(ListView list) {
        List<String> names = new ArrayList<>();
        // Footer views are counted by getCount but are not data rows; each data row is a HashMap
        // whose "name" entry is the row label.
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            names.add((String) ((HashMap<String, Object>) list.getItemAtPosition(i)).get("name"));
        }
        return names;
    }

    /**
     * Only submenu entries are searched; a top-level item with a matching title is never returned,
     * and no match throws AssertionError.
     */
    private static MenuItem menuItem(Activity activity, String title) {
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.hasSubMenu()) {
                for (int j = 0; j < item.getSubMenu().size(); j++) {
                    if (title.equals(String.valueOf(item.getSubMenu().getItem(j).getTitle()))) {
                        return item.getSubMenu().getItem(j);
                    }
                }
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** A tap on a dialog button; the dialog hands it to its listener through the main looper. */
    private static void click(android.app.Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // The button listener runs through a message on the main looper, so the looper is idled
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes started services from the queue one by one; non-matching ones and those without a
     * component are consumed and lost, and running out throws AssertionError.
     */
    private Intent nextService(Class<?> type) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }
}
