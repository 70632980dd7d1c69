package com.quabelix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.quabelix.android.services.ServerTalk;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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

    @After
    public void stopHost() {
        server.stop();
    }

    /** Idles the main looper until the condition holds, letting ServerTalk's worker reply. */
    protected void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met within 10 s");
    }
}
