/*
 * Fragment that sends one request through onPerformApiRequest the first time the WebApi becomes
 * available, and delivers every response to the resumed-delivery hook.
 */
package com.quabelix.android.fragments;

import com.quabelix.android.services.ServerTalk;

/**
 * Fragment is connected to WebApi and it automatically schedules query when web api is ready.
 *
 *
 */
public abstract class ApiRequestFragment extends ApiConnectedFragment {
    /**
     * Kept on the retained instance, so later reconnections do not repeat the request.
     */
    private boolean mIsRequestSent;

    @Override
    protected void onApiAvailable(final ServerTalk.WebApi api) {
        if (!mIsRequestSent) {
            onPerformApiRequest(api);
            mIsRequestSent = true;
        }
    }

    @Override
    protected final boolean onServerResponseReceived(final ServerTalk.WebApiMethod method,
                                                     final boolean hasResponse, final ServerTalk.ResponseContent responseContent) {
        // Final so no subclass can drop responses before they are queued.
        return super.onServerResponseReceived(method, hasResponse, responseContent);
    }

    protected abstract void onPerformApiRequest(final ServerTalk.WebApi api);
}
