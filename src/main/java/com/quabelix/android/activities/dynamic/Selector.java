/*
 * Holds the two colour strings for a button background, read from "idle" and "selected"; the
 * renderer passes each to Color.parseColor, so both must be colour strings it accepts.
 */
package com.quabelix.android.activities.dynamic;

import org.json.JSONException;
import org.json.JSONObject;

public class Selector {
	public final String idle;
	public final String selected;
	
	public Selector(JSONObject jo) throws JSONException {
		idle = jo.getString("idle");
		selected = jo.getString("selected");
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Selector [idle=");
		builder.append(idle);
		builder.append(", selected=");
		builder.append(selected);
		builder.append("]");
		return builder.toString();
	}
}
