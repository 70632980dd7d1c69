/*
 * Stand-in for Firebase Messaging's FirebaseMessaging (not served). The push token is made on the
 * device (a random UUID) and kept until deleteToken: in memory, and in the app's
 * SharedPreferences when the application context can be found, so it survives a restart.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final String PREFS_NAME = "push_token_store";
    private static final String KEY_TOKEN = "token";

    private static FirebaseMessaging sInstance;

    /**
     * Null when no application context was found; the token then lives for the process only.
     */
    private final SharedPreferences mPrefs;
    private String mToken;

    private FirebaseMessaging(Context app) {
        mPrefs = app != null ? app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) : null;
        mToken = mPrefs != null ? mPrefs.getString(KEY_TOKEN, null) : null;
    }

    /**
     * The callers pass no Context, so the running application is asked for one.
     */
    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging(currentApplication());
        }
        return sInstance;
    }

    /**
     * The stored token, or a new one made and stored now.
     */
    public synchronized Task<String> getToken() {
        if (mToken == null) {
            mToken = UUID.randomUUID().toString();
            if (mPrefs != null) {
                mPrefs.edit().putString(KEY_TOKEN, mToken).apply();
            }
        }
        return Task.forResult(mToken);
    }

    /**
     * Forgets the token; the next getToken makes a different one.
     */
    public synchronized Task<Void> deleteToken() {
        mToken = null;
        if (mPrefs != null) {
            mPrefs.edit().remove(KEY_TOKEN).apply();
        }
        return Task.forResult(null);
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
