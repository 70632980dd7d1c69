/*
 * Pairs string tags with labels in two parallel lists kept in step by add;
 * loadItemListFromJSONArray appends one pair for each JSON object in the array and returns whether
 * all were read.
 */
package com.quabelix.android.objects;

import com.quabelix.android.RB;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagItemList {
    public ArrayList<String> tag = new ArrayList<String>();
    public ArrayList<String> label = new ArrayList<String>();

    public TagItemList() {
        tag = new ArrayList<String>();
        label = new ArrayList<String>();
    }

    public void add(String new_tag, String new_label) {
        tag.add(new_tag);
        label.add(new_label);
    }
    
    public boolean loadItemListFromJSONArray(JSONArray jsonArray) {

		if (jsonArray == null)
			return false;

		try {

			for (int i = 0; i < jsonArray.length(); i++) {

				JSONObject jObject = jsonArray.getJSONObject(i);
				
				// A missing "tag" or "label" is reported through RB.handledException and returns
				// false, leaving earlier pairs in place; a null array returns false with nothing
				// added.
				add(jObject.getString("tag"), jObject.getString("label"));
			}
		} catch (JSONException e) {
            RB.handledException(e);
			return false;
		}

		return true;
	}
}
