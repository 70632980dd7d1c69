package com.quabelix.android;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.quabelix.android.activities.AppPreferences;
import com.quabelix.android.helpers.ApiUrlService;
import com.quabelix.android.helpers.BasicNameValuePair;
import com.quabelix.android.helpers.NameValuePair;
import com.quabelix.android.helpers.TextHelper;
import com.quabelix.android.services.DeviceIdService;
import com.quabelix.android.services.LocationChecker;
import com.quabelix.android.services.LocationUpdateSettings;
import com.quabelix.android.services.ServerTalk;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application class named in the manifest. onCreate does the process-wide setup that nothing
 * else does, so getInstance, appPreferences and DeviceIdService are ready before any component
 * runs.
 */
public class MyApplication extends Application {
    public static final String APP_PACKAGE = "com.quabelix.android";

    /**
     * The version sent as app_version on every request. Login offers an update when the server's
     * app_release is higher.
     */
    public static final int APP_VERSION = 262;

    /**
     * Server tags that get routes. A HashSet, because callers pass a null id when no server is
     * selected and contains(null) must then be false.
     */
    public static final Collection<String> SERVERS_MGM =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("MGM", "MGM2")));

    private static final String NOTIFICATION_CHANNEL_ID = "Crm App";
    private static final String GLOBAL_PREFERENCES = "GlobalPreferences";
    private static final String PUSH_PREFERENCES = "PushRegister";
    private static final String PROPERTY_REG_ID = "registration_id";

    public static AppPreferences appPreferences;

    private static MyApplication sInstance;

    public static MyApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance and the preferences come first: LocationChecker, DeviceIdService and
        // FsDate read them.
        sInstance = this;
        appPreferences = new AppPreferences(this);

        DeviceIdService.initialize(this);
        ServerTalk.HttpUriRequest.initializeTimeouts(this);
        LocationUpdateSettings.INSTANCE.loadSettings();
        createNotificationChannel();
        registerActivityLifecycleCallbacks(new LocationChecker());
    }

    /**
     * Every notification of the app is built for this one channel; Android 8+ drops notifications
     * whose channel does not exist.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Always the same file, so PRIVACY_POLICY_KEY written by one screen is read by the others.
     */
    public static SharedPreferences getGlobalPreferences() {
        return sInstance.getSharedPreferences(GLOBAL_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Adds the push token that PushHelper stored as registration_id. Nothing is added before a
     * token was received.
     */
    public static void appendPushRegId(List<NameValuePair> params) {
        String regId = sInstance.getSharedPreferences(PUSH_PREFERENCES, Context.MODE_PRIVATE)
                .getString(PROPERTY_REG_ID, null);
        if (!TextUtils.isEmpty(regId)) {
            params.add(new BasicNameValuePair(PROPERTY_REG_ID, regId));
        }
    }

    /**
     * Error reports then name the CRM user, with the encoded device id as the person id.
     */
    public static void setRollbarUserInfo(String crmUser) {
        String[] credentials = DeviceIdService.getInstance().getCredentials();
        RB.setPersonData(credentials[0], crmUser, null);
    }

    public Drawable getIcon() {
        return ContextCompat.getDrawable(this, getIconIdForServer(new ApiUrlService(this).getId()));
    }

    /**
     * No server ships its own artwork, so every server, and no server (null), shows the app icon.
     */
    public int getIconIdForServer(String serverId) {
        return R.drawable.icon_default;
    }

    /**
     * The selected server's base URL without a trailing slash, as pages are appended with a
     * leading "/". Throws IllegalStateException when no server is selected.
     */
    public String getRawApiUrl() {
        String url = new ApiUrlService(this).getUrl();
        if (url == null) {
            throw new IllegalStateException("No API server selected");
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * The credentials ServerTalk sends (imei, phone_number, app_version) as a form body with no
     * leading '&', e.g. "imei=...&phone_number=...&app_version=262". Callers append their own
     * "&name=value" pairs.
     */
    public String getApiActionCredentials() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // A null action adds a daction pair without a value. It is skipped below, as HttpPost
        // skips null values.
        ServerTalk.DirectWebApi.createApiRequest(null, null, params);
        StringBuilder sb = new StringBuilder();
        for (NameValuePair param : params) {
            if (param.getValue() == null)
                continue;
            if (sb.length() > 0)
                sb.append('&');
            sb.append(Uri.encode(param.getName())).append('=').append(Uri.encode(param.getValue()));
        }
        return sb.toString();
    }

    /**
     * Blocking droid API call; run it off the main thread. The params are copied, then the
     * credentials, the push id and daction are added as ServerTalk does. Returns the reply's
     * "stream" object, the level holding status, message and response. No server, a connection
     * failure, an HTTP status other than 200 or a body that is not {"stream":{...}} all throw
     * JSONException, which every caller already handles.
     */
    public JSONObject sendApiRequest(String daction, List<? extends NameValuePair> params) throws JSONException {
        String url = ServerTalk.getApiURL(this);
        if (url == null) {
            throw new JSONException("No API server selected for " + daction);
        }
        List<NameValuePair> request = new ArrayList<NameValuePair>(params);
        ServerTalk.DirectWebApi.createApiRequest(null, daction, request);
        appendPushRegId(request);

        HttpURLConnection connection = null;
        try {
            connection = new ServerTalk.HttpPost(url, request).executeRequest();
            int code = connection.getResponseCode();
            if (code != 200) {
                throw new JSONException("HTTP " + code + " for " + daction);
            }
            InputStream stream = connection.getInputStream();
            try {
                return new JSONObject(TextHelper.streamToString(stream)).getJSONObject("stream");
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            RB.handledException(e, daction);
            JSONException failure = new JSONException("Request failed for " + daction + ": " + e);
            failure.initCause(e);
            throw failure;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Reports an uncaught exception, then hands it to the handler that was installed before, so
     * the platform still ends the process as usual. Wrapping a CustomExceptionHandler again reuses
     * its previous handler, so installing one on every LoginActivity start does not chain reports.
     */
    public static class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler mPrevious;

        public CustomExceptionHandler(Thread.UncaughtExceptionHandler previous) {
            if (previous instanceof CustomExceptionHandler) {
                previous = ((CustomExceptionHandler) previous).mPrevious;
            }
            mPrevious = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            try {
                RB.handledException(e, "uncaught in thread " + thread.getName());
            } catch (Throwable ignored) {
                // The previous handler must run even if reporting fails.
            }
            if (mPrevious != null) {
                mPrevious.uncaughtException(thread, e);
            }
        }
    }
}
