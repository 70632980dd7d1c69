/*
 * Turns a JSON array of button rows into a vertical stack of horizontal rows and wires each button
 * to an action. Each click goes through callAction, which uses the button's actionType to choose
 * among three actions. It can run a listener from the supplied action map, open ButtonWebView for
 * a result, or send a generic request through the web API, whose reply reaches the supplied
 * response handler rather than this class. The renderer only builds views; the caller attaches the
 * returned layout itself.
 */
package com.quabelix.android.activities.dynamic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.quabelix.android.activities.web.ButtonWebView;
import com.quabelix.android.helpers.GuiUtils;
import com.quabelix.android.services.ServerResponseHandler;
import com.quabelix.android.services.ServerTalk;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class DynamicButtonRenderer {  
	/**
	 * Request code given to startActivityForResult when a button opens ButtonWebView, so the
	 * hosting activity can recognise that result in onActivityResult.
	 */
	public static final int DYNAMIC_WEBVIEW_REFRESH_RESULT  = 11; 
 
	private Activity activity;
	private ServerTalk.WebApi api;
	private ServerResponseHandler responseHandler;
	/**
	 * Maps action names to listeners for "predefined" buttons; it may be null, and then those
	 * buttons do nothing.
	 */
	private Map<String, View.OnClickListener> actionMap;
	
	public DynamicButtonRenderer(Activity a, ServerTalk.WebApi api, ServerResponseHandler responseHandler, Map<String, View.OnClickListener> actionMap) {
		this.activity = a;
		this.api = api;
		this.responseHandler = responseHandler;
		this.actionMap = actionMap;
	}

	/**
	 * arr holds one inner array per row, and each inner array holds button objects, so [[a,b],[c]]
	 * gives two rows with two buttons in the first. An empty array gives an empty layout, and a
	 * non-array row or non-object button throws JSONException.
	 */
	public LinearLayout renderButtons(JSONArray arr) throws JSONException {
		LinearLayout root = new LinearLayout(activity);
		root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		root.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout row;
		JSONArray buttonArr;
		for(int i = 0; i < arr.length(); i++) {
			row = new LinearLayout(activity);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			buttonArr = arr.getJSONArray(i);
			for(int b = 0; b < buttonArr.length(); b++) {
				row.addView(renderButton(new WebButton(buttonArr.getJSONObject(b))));
			}
			root.addView(row);
		}
		
		return root;
	}
	
	private Button renderButton(final WebButton webButton) {
		Button b = new Button(activity);
		// Width 0 with weight 1.0 makes the buttons of a row share its width equally, so three
		// buttons take a third each; TableLayout.LayoutParams is a LinearLayout.LayoutParams
		// subclass, so the row accepts it.
		TableLayout.LayoutParams lp = new TableLayout.LayoutParams(0, TableLayout.LayoutParams.WRAP_CONTENT, 1.0f);  
		int margins = GuiUtils.dpToPix(activity, 1.0f);
		lp.setMargins(margins, margins, margins, margins);  
		b.setLayoutParams(lp); 
		b.setText(webButton.text);
		
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				callAction(webButton, v);				
			}
		});
		
		if(webButton.selector != null) {	
			StateListDrawable sld = new StateListDrawable();			
			// The pressed entry comes first because StateListDrawable uses the first entry whose
			// states match, and an enabled pressed button matches both; Color.parseColor throws
			// IllegalArgumentException for an unparseable string.
			sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor(webButton.selector.selected)));
			sld.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(Color.parseColor(webButton.selector.idle)));
			
			b.setBackgroundDrawable(sld);
		}
		b.setEnabled(webButton.active);
		
		return b;
	}
	
	/**
	 * Unknown or null action types match no branch, and the click is ignored.
	 */
	private void callAction(WebButton wb, View v) {
		String at = wb.actionType;
		
		if("predefined".equals(at)) {
			predefinedAction(wb.action, v);
		}
		else if("post".equals(at)) {
			// A "post" button with webview set opens the action in ButtonWebView; without it, the
			// action is sent as a generic API request, exactly like "daction_params".
			if(wb.webview) postAction(wb.action);
			else callAPI(wb.action, wb.actionParameters);
		}		
		else if("post_params".equals(at)) {
			postParamsAction(wb.action, wb.actionParameters);
		}
		else if("daction_params".equals(at)) {
			callAPI(wb.action, wb.actionParameters);
		}
	}
	
	private void predefinedAction(String action, View v) {
		if(actionMap != null) {
			View.OnClickListener ocl = actionMap.get(action);
			if(ocl != null) ocl.onClick(v);
		}	
	}
	
	private void postAction(String action) {
		Intent intent = new Intent(activity, ButtonWebView.class); 
		intent = ButtonWebView.addUrl(intent, action);
	 
		activity.startActivityForResult(intent, DYNAMIC_WEBVIEW_REFRESH_RESULT);
	}

	private void postParamsAction(String action, List<ActionParameter> parameters) {
	
	}
	
	private void callAPI(String action, List<ActionParameter> parameters) {
		api.sendGenericRequest(responseHandler, action, parameters);	
	}

}
