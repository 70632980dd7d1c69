/*
 * Binds a retained dialog fragment to the ServerTalk service, hands the WebApi binder to
 * subclasses once connected, and delivers server responses to the UI only while the fragment is
 * resumed. Each response passes through onServerResponse, is filtered by onServerResponseReceived,
 * then is posted to a Handler made in onCreate. The posted event either calls
 * onServerResponseReceivedWhenResumed at once, or parks the record in mRecords for onResume to
 * replay in arrival order. Binding starts in onActivityCreated and ends in onDetach, and
 * onApiAvailable and onApiUnavailable bracket the span in which getWebApi succeeds.
 */
package com.quabelix.android.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.fragment.app.DialogFragment;

import com.quabelix.android.services.ServerResponseHandler;
import com.quabelix.android.services.ServerTalk;

import java.util.ArrayList;

/**
 * DialogFragment, that is connected to WebApi. It will cache all response events and delay their handling to OnResume calls. The WebApi is passed to onApiAvailable. onApiUnavailable is suitable place to clean up.
 *
 *
 */
public abstract class ApiConnectedDialogFragment extends DialogFragment implements ServerResponseHandler {
    /**
     * Null until the service connects, and null again after a disconnect or detach; getWebApi and
     * isWebApiAvailable read it.
     */
    private ServerTalk.WebApi mApi;
    /**
     * The same connection object is passed to bindService and unbindService, which Android needs
     * in order to match the unbind to its bind.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder is cast directly, so the bound service must return a WebApi from onBind
            // or this throws ClassCastException.
            mApi = (ServerTalk.WebApi) service;
            onApiAvailable(mApi);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Android calls this only when the service connection is lost unexpectedly, not on
            // unbindService, so onDetach clears the API itself.
            mApi = null;
            onApiUnavailable();
        }
    };

    private Handler mHandler;
    /**
     * Responses that arrived while not resumed; touched only by the posted events and onResume,
     * both on the Handler's thread.
     */
    private final ArrayList<ServerResponseRecord> mRecords;

    public ApiConnectedDialogFragment() {
        mRecords = new ArrayList<>();
        // The retained instance survives configuration changes, so queued records and the request
        // state are kept while the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public final void onServerResponse(final ServerTalk.WebApiMethod method, final boolean hasResponse,
                                       final ServerTalk.ResponseContent response) {
        // The filter runs on whichever thread delivers the response; only accepted responses are
        // queued. This needs onCreate to have run, since mHandler is set there.
        if (onServerResponseReceived(method, hasResponse, response)) {
            mHandler.post(new ServerResponseEvent(new ServerResponseRecord(method, hasResponse, response)));
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Handler built without arguments uses the current thread's Looper, which is the main
        // thread during onCreate.
        mHandler = new Handler();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Parked responses are replayed oldest first, then the list is emptied so none is
        // delivered twice.
        for (final ServerResponseRecord record : mRecords) {
            onServerResponseReceivedWhenResumed(record.method, record.hasResponse, record.responseContent);
        }
        mRecords.clear();
    }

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
        // BIND_AUTO_CREATE starts the service if it is not already running; rebinding happens each
        // time the activity is created again.
        getActivity().bindService(new Intent(getActivity(), ServerTalk.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unbindService(mConnection);
        mApi = null;
        // Subclasses get the cleanup hook even though unbinding does not trigger
        // onServiceDisconnected.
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
        // Accepting by default means every response is queued for UI delivery.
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
            // Resume state is checked when the event runs, not when it was posted, so a pause in
            // between still parks the record.
            if (isResumed()) {
                onServerResponseReceivedWhenResumed(responseRecord.method, responseRecord.hasResponse, responseRecord.responseContent);
            } else {
                mRecords.add(responseRecord);
            }
        }
    }
}
