/*
 * Gives a plain AppCompatActivity the same ServerTalk binding as ApiConnectedActivity, bound in
 * onCreate and unbound in onDestroy. Here onApiAvailable is an optional no-op hook, and a
 * disconnect only clears mApi with no callback, so getApi returns null both before the first
 * connection and after a loss.
 */
package com.quabelix.android.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.quabelix.android.services.ServerTalk;

public abstract class ApiConnectedSherlockActivity extends AppCompatActivity {

	private ServerTalk.WebApi mApi;
	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			mApi = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			mApi = (ServerTalk.WebApi) service;
			onApiAvailable(mApi);
		}
	};

	protected void onApiAvailable(ServerTalk.WebApi api) {
		return;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService(new Intent(this, ServerTalk.class), 
				mConnection, 
				Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// Releases the binding made in onCreate before the activity is torn down.
		unbindService(mConnection);
		super.onDestroy();
	}

	public ServerTalk.WebApi getApi() {
		return mApi;
	}
}
