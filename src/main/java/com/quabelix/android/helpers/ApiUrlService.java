/*
 * Stores one selected API server record (id, URL and label) in a private shared-preferences file
 * and reads it back. saveServer writes all three keys in one synchronous commit. getUrl, getId and
 * getLabel each call getServer, so each re-reads the whole record and returns null unless all
 * three values are stored.
 */
package com.quabelix.android.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.quabelix.android.data.ApiServer;

public class ApiUrlService {
    private static final String KEY_SELECTED_API_ID = "selected_api_id";
    private static final String KEY_SELECTED_API_URL = "selected_api_url";
    private static final String KEY_SELECTED_API_LABEL = "selected_api_label";

    Context context;
    /**
     * Reassigned on every getServer and saveServer call, so it only ever holds the most recently
     * opened preferences object.
     */
    SharedPreferences prefs;

    public ApiUrlService(Context context) {
        this.context = context;
    }

    public ApiServer getServer() {
        try {
            prefs = context.getSharedPreferences("ClmDebugOptions", Context.MODE_PRIVATE);
            ApiServer apiServer = new ApiServer();
            apiServer.setId(prefs.getString(KEY_SELECTED_API_ID, null));
            apiServer.setUrl(prefs.getString(KEY_SELECTED_API_URL, null));
            apiServer.setLabel(prefs.getString(KEY_SELECTED_API_LABEL, null));

            // A partial record counts as no selection. For example, saving a server whose label is
            // null removes that key, because putString with a null value acts as remove, so a
            // later read returns null.
            if (apiServer.getId() != null
                    && apiServer.getLabel() != null
                    && apiServer.getUrl() != null) {
                return apiServer;
            }
            else {
                return null;
            }
        } catch (Exception e) {
            // Any failure here, such as a key holding a non-string value, is reported the same way
            // as no stored server.
            return null;
        }
    }

    public void saveServer(ApiServer server) {
        prefs = context.getSharedPreferences("ClmDebugOptions", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_SELECTED_API_ID, server.getId());
        editor.putString(KEY_SELECTED_API_URL, server.getUrl());
        editor.putString(KEY_SELECTED_API_LABEL, server.getLabel());
        // commit blocks the calling thread until the write finishes, and its boolean result is
        // discarded.
        editor.commit();
    }

    public String getUrl() {
        ApiServer server = getServer();

        return server == null ? null : server.getUrl();
    }

    public String getId() {
        ApiServer server = getServer();

        return server == null ? null : server.getId();
    }

    public String getLabel() {
        ApiServer server = getServer();

        return server == null ? null : server.getLabel();
    }
}
