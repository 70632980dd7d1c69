/*
 * Callback receiving the called method, a success flag and the response content.
 */
package com.quabelix.android.services;

public interface ServerResponseHandler {
    void onServerResponse(ServerTalk.WebApiMethod method,
                          boolean success, ServerTalk.ResponseContent response);
}
