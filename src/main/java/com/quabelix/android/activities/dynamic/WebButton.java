package com.quabelix.android.activities.dynamic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One server-defined button, for example
 * {"text":"Survey","active":1,"action_type":"post","action":"/survey.php","webview":1,
 * "selector":{"idle":"#336699","selected":"#112233"},
 * "action_parameters":[{"parameter":"wo_id","app_parameter":"12"}]}.
 */
public class WebButton {
	public final String text;
	/** Null when the button keeps the default background. */
	public final Selector selector;
	public final boolean active;
	/** "predefined", "post", "post_params" or "daction_params". */
	public final String actionType;
	/** The predefined key, page path or daction, depending on actionType. */
	public final String action;
	/** For "post": true opens the page in a web view, false calls the API. */
	public final boolean webview;
	/** Never null; empty when the key is missing. */
	public final List<ActionParameter> actionParameters;

	/**
	 * "text", "action_type" and "action" are required. "active" defaults to true and "webview" to
	 * false; both accept true/false or 1/0.
	 */
	public WebButton(JSONObject jo) throws JSONException {
		text = jo.getString("text");
		actionType = jo.getString("action_type");
		action = jo.getString("action");
		active = readFlag(jo, "active", true);
		webview = readFlag(jo, "webview", false);

		JSONObject selectorJson = jo.optJSONObject("selector");
		selector = selectorJson != null ? new Selector(selectorJson) : null;

		JSONArray parameters = jo.optJSONArray("action_parameters");
		List<ActionParameter> list = new ArrayList<ActionParameter>();
		if (parameters != null) {
			for (int i = 0; i < parameters.length(); i++) {
				list.add(new ActionParameter(parameters.getJSONObject(i)));
			}
		}
		actionParameters = Collections.unmodifiableList(list);
	}

	private static boolean readFlag(JSONObject jo, String name, boolean fallback) {
		if (!jo.has(name)) {
			return fallback;
		}
		return jo.optBoolean(name, jo.optInt(name, 0) == 1);
	}
}
