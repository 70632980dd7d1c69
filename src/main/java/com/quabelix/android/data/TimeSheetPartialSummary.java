/*
 * Holds one category's time figures from a JSON object: duration, rounded duration and their
 * difference. Each is kept as the string the JSON gives, and the caller supplies the category
 * name.
 */
package com.quabelix.android.data;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeSheetPartialSummary {

    public String getCategory() {
        return category;
    }

    public String getDuration() {
        return duration;
    }

    public String getDurationRounded() {
        return durationRounded;
    }

    public String getDurationDifference() {
        return durationDifference;
    }

    protected String category;
    protected String duration;
    protected String durationRounded;
    protected String durationDifference;

    /**
     * All three keys are required, and a missing one throws JSONException.
     */
    public TimeSheetPartialSummary(String inCategory, JSONObject inPartialSummaryJSON) throws JSONException {
        category = inCategory;
        duration = inPartialSummaryJSON.getString("duration");
        durationRounded = inPartialSummaryJSON.getString("duration_rounded");
        durationDifference = inPartialSummaryJSON.getString("duration_difference");
    }
}
