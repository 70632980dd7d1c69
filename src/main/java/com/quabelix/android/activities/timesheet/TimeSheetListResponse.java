/*
 * Parses one time sheet reply into the parts the fragment lists. The top-level "response" array
 * becomes timer history entries, and the "extra_data" object supplies work-order duration
 * summaries, an optional week range and an optional entries date. Under duration_summary, each key
 * is a work order number whose object becomes a TimeSheetSummaryEntry, except the key "Total",
 * which is kept apart as totalSummary. writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.quabelix.android.activities.timesheet;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeSheetListResponse implements Parcelable {
    public static final String TOTAL_ENTRY_NAME = "Total";
    public static final Creator<TimeSheetListResponse> CREATOR = new Creator<TimeSheetListResponse>() {
        @Override
        public TimeSheetListResponse[] newArray(int size) {
            return new TimeSheetListResponse[size];
        }

        @Override
        public TimeSheetListResponse createFromParcel(Parcel source) {
            return new TimeSheetListResponse(source);
        }
    };
    private final ArrayList<TimerHistoryEntry> timersHistory = new ArrayList<>();
    private final ArrayList<TimeSheetSummaryEntry> timeSheetsSummaries = new ArrayList<>();
    private final TimeSheetSummaryEntry totalSummary;
    private final TimeSheetWeekInfo weekInfo;
    private final String dailyEntriesDate;

    /**
     * Reads fields in exactly the order writeToParcel writes them. A null total or week info
     * survives the round trip because writeParcelable records the null.
     */
    private TimeSheetListResponse(Parcel source) {
        totalSummary = source.readParcelable(TimeSheetSummaryEntry.class.getClassLoader());
        weekInfo = source.readParcelable(TimeSheetWeekInfo.class.getClassLoader());
        dailyEntriesDate = source.readString();
        source.readTypedList(timersHistory, TimerHistoryEntry.CREATOR);
        source.readTypedList(timeSheetsSummaries, TimeSheetSummaryEntry.CREATOR);
    }

    public TimeSheetListResponse(JSONObject root) throws JSONException {
        // Any RuntimeException raised during parsing, including from the entry constructors, is
        // rethrown as a JSONException with a fixed message and no cause attached.
        try {
            JSONArray jsonArray = root.getJSONArray("response");
            int timerHistoryLength = jsonArray.length();
            for (int i = 0; i < timerHistoryLength; ++i) {
                timersHistory.add(new TimerHistoryEntry(jsonArray.getJSONObject(i)));
            }
            JSONObject extraDataJson = root.getJSONObject("extra_data");
            // isNull is true for both a missing key and a JSON null, so either case leaves
            // totalSummary null and the summary list empty.
            if (!extraDataJson.isNull("duration_summary")) {
                JSONObject durationSummary = extraDataJson.getJSONObject("duration_summary");
                JSONArray jsonArrayWO = durationSummary.names();
                // names() returns null for an object with no keys, so an empty duration_summary is
                // rejected rather than giving no summaries.
                if (jsonArrayWO == null) {
                    throw new JSONException("Invalid duration summary format");
                }
                int length = jsonArrayWO.length();
                TimeSheetSummaryEntry totalSummary = null;
                for (int i = 0; i < length; ++i) {
                    String workOrderNumber = jsonArrayWO.getString(i);
                    // Example: keys A, B and Total give two summaries in the order names() lists
                    // them, plus totalSummary.
                    if (TOTAL_ENTRY_NAME.equals(workOrderNumber)) {
                        if (totalSummary != null) {
                            throw new JSONException("Duplicated total summary entry");
                        }
                        totalSummary = new TimeSheetSummaryEntry(workOrderNumber, durationSummary.getJSONObject(workOrderNumber));
                    } else {
                        timeSheetsSummaries.add(new TimeSheetSummaryEntry(workOrderNumber, durationSummary.getJSONObject(workOrderNumber)));
                    }
                }
                this.totalSummary = totalSummary;
            } else {
                this.totalSummary = null;
            }
            // Week info is built only when all three week fields are non-null, so the
            // constructor's getString calls find their keys.
            weekInfo = TimeSheetWeekInfo.hasWeekInfo(extraDataJson) ? new TimeSheetWeekInfo(extraDataJson) : null;
            // A missing entries_date gives null. hasDailyEntriesInfo treats null and an empty
            // string alike.
            dailyEntriesDate = extraDataJson.optString("entries_date", null);
        } catch (RuntimeException e) {
            throw new JSONException("Invalid content");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(totalSummary, 0);
        dest.writeParcelable(weekInfo, 0);
        dest.writeString(dailyEntriesDate);
        dest.writeTypedList(timersHistory);
        dest.writeTypedList(timeSheetsSummaries);
    }

    public ArrayList<TimerHistoryEntry> getTimersHistory() {
        return timersHistory;
    }

    public ArrayList<TimeSheetSummaryEntry> getTimeSheetsSummaries() {
        return timeSheetsSummaries;
    }

    public TimeSheetSummaryEntry getTotalSummary() {
        return totalSummary;
    }

    public boolean hasWeekInfo() {
        return weekInfo != null;
    }

    public TimeSheetWeekInfo getWeekInfo() {
        return weekInfo;
    }

    public boolean hasDailyEntriesInfo() {
        return !TextUtils.isEmpty(dailyEntriesDate);
    }

    public String getDailyEntriesDate() {
        return dailyEntriesDate;
    }

    public boolean hasTotalSummary() {
        return totalSummary != null;
    }
}
