/*
 * Immutable pair of strings read from a JSON object's "parameter" and "app_parameter" keys; the
 * renderer passes lists of these with a button's action into the generic API request.
 */
package com.quabelix.android.activities.dynamic;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionParameter {
	public final String parameter;
	public final String appParameter;
	
	/**
	 * getString throws JSONException when either key is absent, so a partial object never yields
	 * an instance.
	 */
	public ActionParameter(JSONObject jo) throws JSONException {
		parameter = jo.getString("parameter");
		appParameter = jo.getString("app_parameter");
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ActionParameter [parameter=");
		builder.append(parameter);
		builder.append(", appParameter=");
		builder.append(appParameter);
		builder.append("]");
		return builder.toString();
	}
}
