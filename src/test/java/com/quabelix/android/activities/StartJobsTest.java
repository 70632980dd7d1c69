/*
 * Robolectric tests of the first-launch path and of the login form. On first launch the app
 * accepts the two policy dialogs and the permission answer, then picks a server from the stub
 * server's list and opens the login screen. Each test prepares shared state through AppTestSupport
 * before the screen starts: stored credentials via signIn, granted or denied permissions, the stub
 * server's lists, or global preferences. It then drives the screen through the private helpers at
 * the bottom and checks the chosen server, the push tokens and the requests the stub recorded. In
 * the policy tests the privacy dialog has to be answered before the phone-number dialog.
 * Permissions are answered only after both policies.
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
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quabelix.android.AppTestSupport;
import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.data.ApiServer;
import com.quabelix.android.helpers.ApiUrlService;
import com.quabelix.android.services.DeviceIdService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Choosing the server (policies, permissions, server list) and logging in with the login form. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest extends AppTestSupport {

    // ---- choose the server ----

    @Test
    public void launcherTakesTheOnlyServerAfterThePoliciesAndPermissions() throws Exception {
        // Login data is stored before launch, so after the policies and permissions the screen
        // goes straight to the server list instead of asking for the login form.
        DeviceIdService.getInstance().getDeviceCredentialStore().storeLoginData("tech1", "secret1");
        // The package's launch intent must resolve to StartActivity; every other test in this
        // class relies on that through launcher().
        assertEquals(StartActivity.class.getName(), launcher().getComponent().getClassName());
        StartActivity start = start(StartActivity.class, launcher());
        assertEquals(R.style.AppTheme, app.getApplicationInfo().theme);
        assertNotNull(start.getSupportActionBar());

        // The privacy dialog is a framework (android.app) fragment, so it is looked up in
        // getFragmentManager(), not the support manager.
        waitFor(() -> start.getFragmentManager().findFragmentByTag(PrivacyPolicyDialogDialog.PRIVACY_POLICY_DIALOG_TAG) != null);
        android.app.DialogFragment privacy = (android.app.DialogFragment) start.getFragmentManager()
                .findFragmentByTag(PrivacyPolicyDialogDialog.PRIVACY_POLICY_DIALOG_TAG);
        assertEquals(app.getString(R.string.agreement_message),
                ((TextView) privacy.getDialog().findViewById(android.R.id.message)).getText().toString());
        // Privacy first, then phone number: clickPolicy waits for each tag in turn, so this order
        // follows the order in which the dialogs appear.
        clickPolicy(start, PrivacyPolicyDialogDialog.PRIVACY_POLICY_DIALOG_TAG, AlertDialog.BUTTON_POSITIVE);
        clickPolicy(start, PhoneNumberPolicyDialogDialog.PHONE_POLICY_DIALOG_TAG, AlertDialog.BUTTON_POSITIVE);
        assertTrue(PrivacyPolicyDialogDialog.checkPrivacyPolicyAccepted());
        // Grants what the screen asked for and delivers an all-granted answer; only after that is
        // the next screen expected.
        grantRequestedPermissions(start);
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);

        // assertStarted consumes the started intent that the waitFor above only peeked at.
        assertStarted(start, LoginActivity.class);
        ApiServer chosen = new ApiUrlService(app).getServer();
        assertEquals("FS", chosen.getId());
        assertEquals(server.url(), chosen.getUrl());
        assertEquals("Field Service (stand-in)", chosen.getLabel());
        // Push registration runs in the background, so the test waits until the server holds a
        // token for tech1 before comparing it with the locally stored registration id.
        waitFor(() -> server.pushTokens.containsKey("tech1"));
        assertEquals(app.getSharedPreferences("PushRegister", Context.MODE_PRIVATE).getString("registration_id", null),
                server.pushTokens.get("tech1"));
    }

    @Test
    public void severalServersAreListedAndATapMovesThePushTokenToThePickedOne() throws Exception {
        signIn("tech1", "secret1", "FS");
        server.pushTokens.put("tech1", "old-token");
        // A second stub server; the finally block stops it even when an assertion fails.
        StubServer riverside = StubServer.start(0);
        try {
            server.addServer("MGM", "Riverside (stand-in)", riverside.url());
            shadowOf(app).grantPermissions(StartActivity.REQUIRED_PERMISSIONS);
            // force_server_selection makes the screen show the list although the user is already
            // signed in and a server is stored.
            StartActivity start = start(StartActivity.class, launcher().putExtra("force_server_selection", true));
            ListView list = start.getListView();
            // Two rows are expected, the FS server and the added one at position 1.
            waitFor(() -> list.getCount() == 2);
            assertEquals("Riverside (stand-in)", rowText(list, 1));

            shadowOf(list).performItemClick(1);
            // The switch is done only when both sides have run: the new server has received
            // tech1's token and the old one has had exactly one auth_helper call.
            waitFor(() -> riverside.pushTokens.containsKey("tech1") && server.calls("auth_helper").size() == 1);
            // Runs whatever the switch posted to the main thread, such as finishing the screen,
            // before the assertions.
            shadowOf(getMainLooper()).idle();

            // The single auth_helper call to the old server carries helper_action "remove", and
            // afterwards the old server no longer holds tech1's token.
            assertEquals("remove", server.lastCall("auth_helper").param("helper_action"));
            assertFalse(server.pushTokens.containsKey("tech1"));
            assertEquals(app.getSharedPreferences("PushRegister", Context.MODE_PRIVATE).getString("registration_id", null),
                    riverside.pushTokens.get("tech1"));
            assertEquals("MGM", new ApiUrlService(app).getId());
            assertEquals(riverside.url(), new ApiUrlService(app).getUrl());
            assertTrue(start.isFinishing());
            assertNull("the removal's reply is no server list",
                    start.getSupportFragmentManager().findFragmentByTag("DIALOG_LOGIN_FORM_QUESTION"));
            assertStarted(start, LoginActivity.class);
        } finally {
            riverside.stop();
        }
    }

    @Test
    public void unreachableServerListFallsBackToTheBuiltInServers() throws Exception {
        signIn("tech1", "secret1", "FS");
        // The list URL points at an address the test expects to be unreachable, so the request
        // fails and the built-in list is used.
        MyApplication.getGlobalPreferences().edit().putString("server_list_url", "http://127.0.0.1:9/api3/api_list").apply();
        shadowOf(app).grantPermissions(StartActivity.REQUIRED_PERMISSIONS);

        StartActivity start = start(StartActivity.class, launcher().putExtra("force_server_selection", true));
        ListView list = start.getListView();
        // Six rows is the size of the built-in list. The stored server id stays FS because nothing
        // was picked.
        waitFor(() -> list.getCount() == 6);

        assertEquals("Northfield Services", rowText(list, 0));
        assertEquals("FS", new ApiUrlService(app).getId());
    }

    @Test
    public void emptyServerListAsksForTheLoginForm() throws Exception {
        signIn("tech1", "secret1", "FS");
        // The server's list is cleared while holding the server's monitor.
        synchronized (server) {
            server.servers.clear();
        }
        shadowOf(app).grantPermissions(StartActivity.REQUIRED_PERMISSIONS);

        StartActivity start = start(StartActivity.class, launcher().putExtra("force_server_selection", true));

        // With an empty list the screen asks whether to use the login form. It does not finish.
        waitFor(() -> start.getSupportFragmentManager().findFragmentByTag("DIALOG_LOGIN_FORM_QUESTION") != null);
        assertFalse(start.isFinishing());
    }

    @Test
    public void rejectingThePrivacyPolicyClosesTheScreen() throws Exception {
        StartActivity start = start(StartActivity.class, launcher());

        clickPolicy(start, PrivacyPolicyDialogDialog.PRIVACY_POLICY_DIALOG_TAG, AlertDialog.BUTTON_NEGATIVE);

        assertTrue(start.isFinishing());
        // Rejecting privacy finishes the screen and leaves the acceptance flag unset.
        assertFalse(PrivacyPolicyDialogDialog.checkPrivacyPolicyAccepted());
    }

    @Test
    public void rejectingThePhoneNumberPolicyClosesTheScreen() throws Exception {
        StartActivity start = start(StartActivity.class, launcher());

        clickPolicy(start, PrivacyPolicyDialogDialog.PRIVACY_POLICY_DIALOG_TAG, AlertDialog.BUTTON_POSITIVE);
        clickPolicy(start, PhoneNumberPolicyDialogDialog.PHONE_POLICY_DIALOG_TAG, AlertDialog.BUTTON_NEGATIVE);

        assertTrue(start.isFinishing());
        // The flag is still false after accepting privacy, so acceptance is recorded only once the
        // phone-number policy is accepted too.
        assertFalse(PrivacyPolicyDialogDialog.checkPrivacyPolicyAccepted());
    }

    @Test
    public void aMissingPermissionShowsTheDialogThatOpensTheAppSettings() throws Exception {
        signIn("tech1", "secret1", "FS");
        shadowOf(app).grantPermissions(StartActivity.REQUIRED_PERMISSIONS);
        // All required permissions are granted except CAMERA, so the screen still finds one
        // missing and requests them.
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);
        StartActivity start = start(StartActivity.class, launcher().putExtra("force_server_selection", true));
        waitFor(() -> shadowOf(start).getLastRequestedPermission() != null);

        // Delivers the answer by hand: every entry is 0 (PERMISSION_GRANTED) except the second,
        // which is denied.
        start.onRequestPermissionsResult(StartActivity.PERMISSION_GLOBAL_REQUEST_CODE,
                StartActivity.REQUIRED_PERMISSIONS, new int[]{0, PackageManager.PERMISSION_DENIED, 0, 0, 0});
        shadowOf(getMainLooper()).idle();
        // Drops the intents started so far, so the next started activity read below is the one the
        // dialog's button starts.
        shadowOf(start).clearNextStartedActivities();

        NoPermissionsDialog dialog = (NoPermissionsDialog) start.getFragmentManager().findFragmentByTag("PERMISSIONS");
        assertNotNull(dialog);
        click(dialog.getDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(start).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app's own details page through a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // No server list was requested while a permission was missing.
        assertEquals(0, server.calls("api_list").size());
    }

    // ---- log in with the login form ----

    @Test
    public void loginFormStoresTheLoginAndTheServerChoiceGoesOnWithIt() throws Exception {
        // The privacy flag is set directly, so the policy dialogs do not stand in the way. With no
        // stored login the screen offers the login form.
        MyApplication.getGlobalPreferences().edit().putBoolean(PrivacyPolicyDialogDialog.PRIVACY_POLICY_KEY, true).apply();
        shadowOf(app).grantPermissions(StartActivity.REQUIRED_PERMISSIONS);
        StartActivity start = start(StartActivity.class, launcher());
        waitFor(() -> start.getSupportFragmentManager().findFragmentByTag("DIALOG_LOGIN_FORM_QUESTION") != null);

        androidx.fragment.app.DialogFragment question = (androidx.fragment.app.DialogFragment)
                start.getSupportFragmentManager().findFragmentByTag("DIALOG_LOGIN_FORM_QUESTION");
        click(question.getDialog(), AlertDialog.BUTTON_POSITIVE);
        // The intent is only peeked, so it can later be used to deliver the form's result to the
        // start screen, while follow consumes it to start the form.
        Intent formIntent = shadowOf(start).peekNextStartedActivity();
        LoginFormActivity form = follow(start, LoginFormActivity.class);
        ((EditText) form.findViewById(R.id.login_form_login_entry)).setText("tech1");
        ((EditText) form.findViewById(R.id.login_form_password_entry)).setText("secret1");
        form.findViewById(R.id.login_form_login).performClick();

        assertTrue(form.isFinishing());
        // The form stores both credentials in encoded form, as StubServer.encode produces them.
        assertEquals(StubServer.encode("tech1"), DeviceIdService.getInstance().getCredentials()[0]);
        assertEquals(StubServer.encode("secret1"), DeviceIdService.getInstance().getCredentials()[1]);
        // A cancelled result still makes the start screen restart itself, and the new instance
        // goes on to the server list with the stored login.
        shadowOf(start).receiveResult(formIntent, Activity.RESULT_CANCELED, null);
        StartActivity again = follow(start, StartActivity.class);
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);

        // The server-list request sends the encoded login as the imei field of a JSON object.
        assertEquals("{\"imei\":\"" + StubServer.encode("tech1") + "\"}", server.lastCall("api_list").param("json"));
        assertEquals("FS", new ApiUrlService(app).getId());
        assertStarted(again, LoginActivity.class);
    }

    @Test
    public void loginFormRequiresBothFields() throws Exception {
        LoginFormActivity form = start(LoginFormActivity.class, LoginFormActivity.createIntent(app));
        EditText login = form.findViewById(R.id.login_form_login_entry);
        EditText password = form.findViewById(R.id.login_form_password_entry);

        password.setText("secret1");
        form.findViewById(R.id.login_form_login).performClick();
        assertEquals("Login can't be empty", String.valueOf(login.getError()));

        login.setText("tech1");
        // A password of only spaces counts as empty, so the form gives the same error as for no
        // text.
        password.setText("  ");
        form.findViewById(R.id.login_form_login).performClick();
        assertEquals("Password can't be empty", String.valueOf(password.getError()));

        assertFalse(form.isFinishing());
        // Neither failed attempt stored anything.
        assertFalse(DeviceIdService.getInstance().getDeviceCredentialStore().isLoginDataSaved());
    }

    // ---- helpers ----

    private Intent launcher() {
        // The intent the system launcher would use, resolved from the app's own package.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private static android.os.Looper getMainLooper() {
        return android.os.Looper.getMainLooper();
    }

    /**
     * Waits for the dialog fragment with this tag, then taps the given button on its AlertDialog.
     */
    private void clickPolicy(StartActivity start, String tag, int button) throws InterruptedException {
        waitFor(() -> start.getFragmentManager().findFragmentByTag(tag) != null);
        android.app.DialogFragment dialog = (android.app.DialogFragment) start.getFragmentManager().findFragmentByTag(tag);
        click(dialog.getDialog(), button);
    }

    /** A tap on a dialog button; the dialog hands it to its listener through the main looper. */
    private static void click(android.app.Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Checks the screen the activity asked for, without starting it. */
    private static void assertStarted(Activity from, Class<?> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // screen can be asserted once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(type.getName(), next.getComponent().getClassName());
    }

    /** The host's part: the user grants what the screen asked for, and the answer is delivered. */
    private void grantRequestedPermissions(StartActivity start) {
        // Reads the screen's last permission request and checks that it used the global request
        // code.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        assertEquals(StartActivity.PERMISSION_GLOBAL_REQUEST_CODE, request.requestCode);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        shadowOf(start).clearNextStartedActivities(); // the system's permission prompt
        // A fresh int array is all zeros, so every permission is reported as PERMISSION_GRANTED;
        // for five permissions that is {0,0,0,0,0}.
        start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
    }

    private static String rowText(ListView list, int position) {
        // Builds the row directly from the adapter with no view to reuse, so the text can be read
        // without the list laying out its children.
        android.view.View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.start_activity_servers_list_item_text)).getText().toString();
    }
}
