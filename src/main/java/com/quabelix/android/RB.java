package com.quabelix.android;

import com.quabelix.android.helpers.Log;

/**
 * Static error and debug reporter. Every report goes to the app log through helpers.Log, tagged
 * with the person last set by setPersonData. It must not call FsLogger, which forwards here.
 */
public final class RB {
    private static final String TAG = "RB";

    /**
     * Written by the thread that derives the credentials and read by any reporting thread.
     */
    private static volatile String sPerson = "unknown";

    private RB() {
    }

    /**
     * The email may be null; it is then left out. For example ("123", "555", null) gives
     * "id=123 username=555".
     */
    public static void setPersonData(String id, String username, String email) {
        StringBuilder sb = new StringBuilder();
        sb.append("id=").append(id).append(" username=").append(username);
        if (email != null)
            sb.append(" email=").append(email);
        sPerson = sb.toString();
    }

    public static void handledException(Throwable e) {
        handledException(e, null);
    }

    /**
     * Logged as an error with the description, if any, followed by the stack trace.
     */
    public static void handledException(Throwable e, String description) {
        Log.e(TAG, buildReport("handled", e, description));
    }

    /**
     * For expected failures that are only worth noting; logged at info level.
     */
    public static void handleInfo(Throwable e) {
        Log.i(TAG, buildReport("info", e, null));
    }

    public static void exc(Throwable e) {
        exc(e, null);
    }

    /**
     * Same report as handledException, marked as coming from an explicit exc call.
     */
    public static void exc(Throwable e, String description) {
        Log.e(TAG, buildReport("exc", e, description));
    }

    public static void debug(String message) {
        debug(TAG, message);
    }

    /**
     * android.util.Log rejects a null message, so null is logged as the text "null".
     */
    public static void debug(String tag, String message) {
        Log.d(tag, "[" + sPerson + "] " + message);
    }

    private static String buildReport(String kind, Throwable e, String description) {
        StringBuilder sb = new StringBuilder();
        sb.append(kind).append(" [").append(sPerson).append(']');
        if (description != null && description.length() > 0)
            sb.append(' ').append(description);
        sb.append('\n').append(android.util.Log.getStackTraceString(e));
        return sb.toString();
    }
}
