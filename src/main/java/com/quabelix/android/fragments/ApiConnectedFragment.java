/*
 * Plain-fragment twin of the dialog variant: it binds the ServerTalk service, exposes the WebApi
 * binder, and defers each accepted server response until the fragment is resumed. Responses enter
 * through onServerResponse, are filtered by onServerResponseReceived, and are posted to a
 * main-thread Handler. The posted runnable delivers immediately when resumed, or stores the record
 * in mRecords, which onResume drains in order. Binding happens in onActivityCreated and unbinding
 * in onDetach, with onApiAvailable and onApiUnavailable marking when getWebApi may be called.
 */
package com.quabelix.android.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.fragment.app.Fragment;

import com.quabelix.android.services.ServerResponseHandler;
import com.quabelix.android.services.ServerTalk;

import java.util.ArrayList;

/**
 * Fragment, that is connected to WebApi. It will cache all response events and delay their handling to OnResume calls. The WebApi is passed to onApiAvailable. onApiUnavailable is suitable place to clean up.
 *
 */
public abstract class ApiConnectedFragment extends Fragment implements ServerResponseHandler {
    /**
     * Holds the bound API only between connection and disconnect or detach.
     */
    private ServerTalk.WebApi mApi;
    /**
     * One shared connection instance, so unbindService in onDetach releases exactly the binding
     * made in onActivityCreated.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // Cast without a check; the service's binder must be a WebApi.
            mApi = (ServerTalk.WebApi) service;
            onApiAvailable(mApi);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Reached only on an unexpected loss of the service, not on a normal unbind.
            mApi = null;
            onApiUnavailable();
        }
    };
    private Handler mHandler;
    /**
     * Backlog of responses that are waiting for the next onResume; accessed on the main thread
     * only.
     */
    private final ArrayList<ServerResponseRecord> mRecords;

    public ApiConnectedFragment() {
        super();
        mRecords = new ArrayList<>();
        // Retaining the instance keeps the backlog, the API reference and subclass state across
        // activity recreation.
        setRetainInstance(true);
    }

    @Override
    public final void onServerResponse(final ServerTalk.WebApiMethod method, final boolean hasResponse,
                                       final ServerTalk.ResponseContent response) {
        // Runs on the delivering thread before anything is queued; mHandler must already exist, so
        // responses before onCreate are not supported.
        if (onServerResponseReceived(method, hasResponse, response)) {
            mHandler.post(new ServerResponseEvent(new ServerResponseRecord(method, hasResponse, response)));
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the main Looper, so every posted response event runs on the UI thread.
        mHandler = new Handler();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Delivers stored responses in the order they arrived, then clears them so each is handled
        // once.
        for (final ServerResponseRecord record : mRecords) {
            onServerResponseReceivedWhenResumed(record.method, record.hasResponse, record.responseContent);
        }
        mRecords.clear();
    }

    /**
     * Callers must wait for onApiAvailable or check isWebApiAvailable, otherwise this throws.
     */
    public final ServerTalk.WebApi getWebApi() throws IllegalStateException {
        if (mApi == null) {
            throw new IllegalStateException("Web API is not available yet");
        }
        return mApi;
    }

    public final boolean isWebApiAvailable() {
        return mApi != null;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Creates the service if needed; this runs again for every new activity the retained
        // fragment is attached to.
        getActivity().bindService(new Intent(getActivity(), ServerTalk.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unbindService(mConnection);
        mApi = null;
        // Called here because unbinding does not produce an onServiceDisconnected callback.
        onApiUnavailable();
    }

    /**
     * Called when service connection completed.
     */
    protected void onApiAvailable(final ServerTalk.WebApi api) {
    }

    /**
     * Called when service connection is closed.
     */
    protected void onApiUnavailable() {
    }

    /**
     * Called every time response arrives, return true if you want your handler to be notified when fragment is visible.
     */
    protected boolean onServerResponseReceived(final ServerTalk.WebApiMethod method, final boolean hasResponse,
                                               final ServerTalk.ResponseContent responseContent) {
        // Default accepts all responses.
        return true;
    }

    /**
     * Called when service connection result is handled by UI on resume event.
     */
    protected void onServerResponseReceivedWhenResumed(final ServerTalk.WebApiMethod method, final boolean hasResponse,
                                                       final ServerTalk.ResponseContent responseContent) {
    }

    private final class ServerResponseEvent implements Runnable {

        public final ServerResponseRecord responseRecord;

        public ServerResponseEvent(final ServerResponseRecord responseRecord) {
            super();
            this.responseRecord = responseRecord;
        }

        @Override
        public void run() {
            // The check happens at run time, so a response posted while resumed but run after a
            // pause is stored instead.
            if (isResumed()) {
                onServerResponseReceivedWhenResumed(responseRecord.method, responseRecord.hasResponse, responseRecord.responseContent);
            } else {
                mRecords.add(responseRecord);
            }
        }
    }
}
