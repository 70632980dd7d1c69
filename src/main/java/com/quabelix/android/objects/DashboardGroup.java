/*
 * Reads a dashboard group's name, type and colour from a JSONObject in the constructor and exposes
 * them through getters; a bad colour string is rethrown as JSONException, so callers handle one
 * exception type.
 */
package com.quabelix.android.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a group displayed on the dashboard, read from a JSONObject.
 * 
 */
public final class DashboardGroup {
	private final String mName;
	private final String mType;
	private final int mColor;

	public DashboardGroup(JSONObject jsonObject) throws JSONException {
		mName = jsonObject.getString("name");
		mType = jsonObject.getString("type");
		try {
			// Integer.decode accepts strings such as "0x3366CC" or "#3366CC"; OR-ing 0xFF000000
			// forces full alpha, so "#3366CC" becomes 0xFF3366CC.
			mColor = 0xFF000000 | Integer.decode(jsonObject.getString("color_rgb"));
		} catch (NumberFormatException e) {
			throw new JSONException("Invalid hex number");
		}
	}

	public String getName() {
		return mName;
	}

	public String getType() {
		return mType;
	}

	public int getColor() {
		return mColor;
	}

}
