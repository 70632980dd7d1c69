/*
 * Binds the ServerTalk service in onCreate and unbinds it in onDestroy, holding the binder cast to
 * ServerTalk.WebApi in mApi. Subclasses must implement onApiAvailable, which runs once the
 * connection is up, and may override onApiUnavailable, which runs on disconnect. Outside those two
 * points getApi returns null, and isApiAvailable reports that.
 */
package com.quabelix.android.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.quabelix.android.services.ServerResponseHandler;
import com.quabelix.android.services.ServerTalk;

public abstract class ApiConnectedActivity extends ConfigActivity implements ServerResponseHandler {

	private ServerTalk.WebApi mApi;
	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			mApi = null;
			onApiUnavailable();
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			mApi = (ServerTalk.WebApi) service;
			onApiAvailable(mApi);
		}
	};

	protected abstract void onApiAvailable(ServerTalk.WebApi api);

	protected void onApiUnavailable() {}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binding is asynchronous, so mApi is still null when onCreate returns; onServiceConnected
		// sets it later.
		bindService(new Intent(this, ServerTalk.class), 
				mConnection, 
				Context.BIND_AUTO_CREATE);
	}

	@Override protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		unbindService(mConnection);
		super.onDestroy();
	}

	public ServerTalk.WebApi getApi() {
		return mApi;
	}

	protected boolean isApiAvailable() {
		return mApi != null;
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
}
