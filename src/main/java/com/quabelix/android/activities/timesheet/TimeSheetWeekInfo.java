/*
 * Holds a week number, its start and its end as strings, read from the keys week_number,
 * week_start and week_end of extra_data. TimeSheetListResponse checks hasWeekInfo first, because
 * the JSON constructor uses getString, which throws JSONException for a missing key. The Parcel
 * constructor reads the three strings in the order writeToParcel writes them.
 */
package com.quabelix.android.activities.timesheet;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeSheetWeekInfo implements Parcelable {
    public static final Creator<TimeSheetWeekInfo> CREATOR = new Creator<TimeSheetWeekInfo>() {
        @Override
        public TimeSheetWeekInfo[] newArray(int size) {
            return new TimeSheetWeekInfo[size];
        }

        @Override
        public TimeSheetWeekInfo createFromParcel(Parcel source) {
            return new TimeSheetWeekInfo(source);
        }
    };
    private String weekNumber;
    private String weekStart;
    private String weekEnd;

    public TimeSheetWeekInfo(JSONObject rawData) throws JSONException {
        weekNumber = rawData.getString("week_number");
        weekStart = rawData.getString("week_start");
        weekEnd = rawData.getString("week_end");
    }

    private TimeSheetWeekInfo(Parcel source) {
        weekNumber = source.readString();
        weekStart = source.readString();
        weekEnd = source.readString();
    }

    /**
     * Requires all three keys to be present and not JSON null. If any one is missing, the reply
     * gets no week header at all.
     */
    public static boolean hasWeekInfo(JSONObject data) {
        return !data.isNull("week_number") && !data.isNull("week_start") && !data.isNull("week_end");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getWeekNumber() {
        return weekNumber;
    }

    public void setWeekNumber(String weekNumber) {
        this.weekNumber = weekNumber;
    }

    public String getWeekStart() {
        return weekStart;
    }

    public void setWeekStart(String weekStart) {
        this.weekStart = weekStart;
    }

    public String getWeekEnd() {
        return weekEnd;
    }

    public void setWeekEnd(String weekEnd) {
        this.weekEnd = weekEnd;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(weekNumber);
        dest.writeString(weekStart);
        dest.writeString(weekEnd);
    }
}
