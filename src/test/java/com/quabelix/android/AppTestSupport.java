package com.quabelix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;

import com.quabelix.android.activities.PrivacyPolicyDialogDialog;
import com.quabelix.android.data.ApiServer;
import com.quabelix.android.helpers.ApiUrlService;
import com.quabelix.android.services.DeviceIdService;

import com.quabelix.android.services.ServerTalk;
import com.quabelix.android.services.UploadQueueDatabase;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * Does the host's part for the app under Robolectric: starts the stand-in company server on a
 * free port, points the app's server-list and suggestions settings at it, and hands ServerTalk's
 * binder to bindService (Robolectric binds no real service).
 */
public abstract class AppTestSupport {
    protected StubServer server;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        startLikeANewProcess();
        server = StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        MyApplication.getGlobalPreferences().edit()
                .putString("server_list_url", server.url() + "/api3/api_list?api=fs")
                .putString("suggestions_url", server.url() + "/suggestions.php")
                .apply();
        ServerTalk serverTalk = Robolectric.setupService(ServerTalk.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServerTalk.class), serverTalk.onBind(null));
    }

    /**
     * Each test is a new process with a new storage directory, but two process-wide caches
     * outlive a test under Robolectric: the roots FileProvider resolved, and the open queue
     * database (a reference-counted singleton a screen's loader may still hold). A new process
     * starts without either.
     */
    private static void startLikeANewProcess() throws Exception {
        ((java.util.Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        field(UploadQueueDatabase.class, "instance").set(null, null);
        field(UploadQueueDatabase.class, "referenceCounter").set(null, 0);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /**
     * The state the server choice and the login form leave behind (their own tests cover them):
     * policies accepted, the stand-in chosen as the server with the given tag, the login stored.
     */
    protected void signIn(String login, String password, String tag) {
        MyApplication.getGlobalPreferences().edit()
                .putBoolean(PrivacyPolicyDialogDialog.PRIVACY_POLICY_KEY, true).apply();
        new ApiUrlService(app).saveServer(new ApiServer(tag, "Stand-in " + tag, server.url()));
        DeviceIdService.getInstance().getDeviceCredentialStore().storeLoginData(login, password);
    }

    /** Creates, starts and resumes the activity the intent names. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that {@code from} asked for, checking that it is of the given type. */
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertNotNull("no activity started by " + from.getClass().getSimpleName(), next);
        org.junit.Assert.assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    /** Taps the dialog's button and lets what it starts run. */
    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected AlertDialog waitForDialog(int message) throws InterruptedException {
        return waitForDialog(app.getString(message));
    }

    /**
     * Waits until a dialog with this message is showing and returns the latest such. Another
     * dialog may show after it: the stand-in can answer the stop check before its progress dialog.
     */
    protected AlertDialog waitForDialog(String message) throws InterruptedException {
        waitFor(() -> showingDialog(message) != null);
        return showingDialog(message);
    }

    private static AlertDialog showingDialog(String message) {
        AlertDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                found = (AlertDialog) dialog;
            }
        }
        return found;
    }

    /** Idles the main looper until the condition holds, letting ServerTalk's worker reply. */
    protected void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met within 30 s");
    }
}
