/*
 * Keeps id and label as parallel lists where index i of one matches index i of the other; add
 * appends to both, and loadItemListFromJSONArray calls add once per JSON object carrying "id" and
 * "label".
 */
package com.quabelix.android.objects;

import com.quabelix.android.RB;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemList {
	public ArrayList<Integer> id = new ArrayList<Integer>();
	public ArrayList<String> label = new ArrayList<String>();

	public ItemList() {
		id = new ArrayList<Integer>();
		label = new ArrayList<String>();
	}

	public void add(int new_id, String new_label) {
		id.add(new_id);
		label.add(new_label);
	}

	public boolean loadItemListFromJSONArray(JSONArray jsonArray) {
		if (jsonArray == null)
			return false;

		try {
			final int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jObject = jsonArray.getJSONObject(i);
				// A bad element ends the loop with false, but pairs added from earlier elements
				// stay in the lists.
				add(jObject.getInt("id"), jObject.getString("label"));
			}
			return true;
		} catch (JSONException e) {
			RB.handledException(e);
			return false;
		}
	}
}
