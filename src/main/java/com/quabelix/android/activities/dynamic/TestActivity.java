/*
 * Screen that asks the web API for a work order's dynamic buttons once the API is available and
 * shows them through DynamicButtonRenderer. onApiAvailable builds the renderer and sends the
 * request, and the reply comes back through onServerResponse. For a WO_DYNAMIC_BUTTONS reply, the
 * "buttons" array inside "extra_data" is rendered into the root layout, replacing earlier content.
 * Generic requests sent by the buttons return through the same callback and are shown as a toast.
 */
package com.quabelix.android.activities.dynamic;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quabelix.android.RB;
import com.quabelix.android.activities.ApiConnectedActivity;
import com.quabelix.android.services.ServerTalk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestActivity extends ApiConnectedActivity{
	
	private LinearLayout mLL;
	private DynamicButtonRenderer dbr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		mLL = new LinearLayout(this);
		
		setContentView(mLL);
		
	}

	private void handleButtonsJsonResponse(String json) {
		try {
			handleButtonsJsonResponse(new JSONObject(json));
		} catch (JSONException e) {
			RB.handledException(e);
		}
	}
	
	/**
	 * dbr is only set in onApiAvailable, so this must not run before the API is available.
	 */
	private void handleButtonsJsonResponse(JSONObject jo) {
		try {			
			JSONArray arr = jo.getJSONArray("buttons");

			final View view = dbr.renderButtons(arr);
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Clearing first makes each new reply replace the previous buttons instead of
					// stacking under them.
					mLL.removeAllViews();
					mLL.addView(view);
				}
			});
			
		} catch (JSONException e) {
			RB.handledException(e);
		}
		
		
	}
	

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onServerResponse(final ServerTalk.WebApiMethod wam, final boolean isSuccessful,
			final ServerTalk.ResponseContent result) {
		// Replies arrive on ServerTalk's worker thread; the toasts and the buttons need the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showServerResponse(wam, isSuccessful, result);
			}
		});
	}

	private void showServerResponse(ServerTalk.WebApiMethod wam, boolean isSuccessful,
			ServerTalk.ResponseContent result) {
		// A successful call whose status is not OK shows nothing, while a failed call toasts the
		// raw response.
		if(isSuccessful) {
			if(result.isStatusOK()) {
				switch (wam) {				
				case GENERIC_REQUEST:
					Log.e("CLM", "TestActivity response" + result.getRawResponse());
					
					Toast.makeText(this, "Call " + result.getRawResponse(), Toast.LENGTH_LONG).show();
					
					break;
				case WO_DYNAMIC_BUTTONS:
					try {
						handleButtonsJsonResponse(result.getJSON().getJSONObject("extra_data"));
					} catch (JSONException e1) {
						RB.handledException(e1);
					}
					
					break;
	
				default:
					break;
				}
			}
		}
		else{
			
			Log.e("CLM", "TestActivity response sth" + result.getRawResponse());
			Toast.makeText(this, "Call " + result.getRawResponse(), Toast.LENGTH_LONG).show();

		}
	}

	@Override
	protected void onApiAvailable(ServerTalk.WebApi api) {
	
		// The activity is its own response handler, so button requests reply to onServerResponse;
		// the null action map leaves predefined buttons inert.
		dbr = new DynamicButtonRenderer(this, api, this, null);
		
		
		api.getWorkOrderDynamicButtons(this, "120054", "24754");
	}

}
