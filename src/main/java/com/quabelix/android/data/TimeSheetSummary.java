/*
 * Splits a JSON object of per-category time summaries for one work order into a total and a list
 * of the other categories. Each key becomes a TimeSheetPartialSummary built from that key's
 * object.
 */
package com.quabelix.android.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeSheetSummary {

    protected ArrayList<TimeSheetPartialSummary> others = new ArrayList<>();
    protected TimeSheetPartialSummary total;
    protected String WOName;

    public TimeSheetSummary(String inWOName, JSONObject inPartialSummariesJSON) throws JSONException {
        WOName = inWOName;

        // The key equal to "Total" becomes the total, and every other key goes to others in the
        // order names() returns. Without a "Total" key, getTotal returns null.
        JSONArray partialIDs = inPartialSummariesJSON.names();

        for (int i = 0; i < partialIDs.length(); ++i) {
            String categoryName = partialIDs.getString(i);

            JSONObject partialJSON = inPartialSummariesJSON.getJSONObject(categoryName);
            if (categoryName.equals(TOTAL)) {
                total = new TimeSheetPartialSummary(TOTAL, partialJSON);
            } else {
                TimeSheetPartialSummary partial = new TimeSheetPartialSummary(categoryName, partialJSON);
                others.add(partial);
            }
        }
    }

    public TimeSheetPartialSummary getTotal() {
        return total;
    }

    public ArrayList<TimeSheetPartialSummary> getOthers() {
        return others;
    }

    public String getWOName() {
        return WOName;
    }

    static final String TOTAL = "Total";
}
