/*
 * Holds the outcome of one server call in final fields: which API method ran, whether it produced
 * a response, and the response content.
 */
package com.quabelix.android.fragments;

import com.quabelix.android.services.ServerTalk;

final class ServerResponseRecord {
	public final ServerTalk.WebApiMethod       method;
	public final boolean            hasResponse;
	public final ServerTalk.ResponseContent responseContent;

	protected ServerResponseRecord(ServerTalk.WebApiMethod method, boolean hasResponse, ServerTalk.ResponseContent responseContent) {
		this.method          = method;
		this.hasResponse     = hasResponse;
		this.responseContent = responseContent;
	}

}
