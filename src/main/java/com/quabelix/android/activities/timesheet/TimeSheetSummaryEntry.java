/*
 * Holds the durations of one work order from duration_summary. Every key of its object becomes a
 * TimerDurationSummaryEntry in durationEntries, except "Total", which becomes totalValueEntry.
 * isTotalEntry checks something different: whether the work order number itself is "Total",
 * meaning this is the overall summary.
 */
package com.quabelix.android.activities.timesheet;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeSheetSummaryEntry implements Parcelable {
    public static final Creator<TimeSheetSummaryEntry> CREATOR = new Creator<TimeSheetSummaryEntry>() {
        @Override
        public TimeSheetSummaryEntry[] newArray(int size) {
            return new TimeSheetSummaryEntry[size];
        }

        @Override
        public TimeSheetSummaryEntry createFromParcel(Parcel source) {
            return new TimeSheetSummaryEntry(source);
        }
    };

    private static final String TOTAL_ENTRY_NAME = "Total";

    private final String workOrderNumber;
    private final ArrayList<TimerDurationSummaryEntry> durationEntries;
    private final TimerDurationSummaryEntry totalValueEntry;

    /**
     * names() is null for an object without keys, so an empty work order object throws instead of
     * giving a summary with no rows. Example: keys A, B and Total give two duration entries and
     * one total value.
     */
    public TimeSheetSummaryEntry(String workOrderNumber, JSONObject timeSheetEntryData) throws JSONException {
        this.workOrderNumber = workOrderNumber;
        JSONArray jsonArrayDuration = timeSheetEntryData.names();
        if (jsonArrayDuration == null) {
            throw new JSONException("Work order time sheet entry lacks data");
        }
        int entryCount = jsonArrayDuration.length();
        durationEntries = new ArrayList<>(entryCount);
        TimerDurationSummaryEntry totalValueEntry = null;
        for (int i = 0; i < entryCount; ++i) {
            String entryName = jsonArrayDuration.getString(i);
            if (TOTAL_ENTRY_NAME.equals(entryName)) {
                if (totalValueEntry != null) {
                    throw new JSONException("Duplicate total entry?!");
                }
                totalValueEntry = new TimerDurationSummaryEntry(entryName, timeSheetEntryData.getJSONObject(entryName));
            } else {
                durationEntries.add(new TimerDurationSummaryEntry(entryName, timeSheetEntryData.getJSONObject(entryName)));
            }
        }
        this.totalValueEntry = totalValueEntry;
    }

    /**
     * Field order matches writeToParcel: the work order number, then the nullable total, then the
     * typed list.
     */
    private TimeSheetSummaryEntry(Parcel source) {
        workOrderNumber = source.readString();
        totalValueEntry = source.readParcelable(TimerDurationSummaryEntry.class.getClassLoader());
        durationEntries = source.createTypedArrayList(TimerDurationSummaryEntry.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(workOrderNumber);
        dest.writeParcelable(totalValueEntry, 0);
        dest.writeTypedList(durationEntries);
    }

    public ArrayList<TimerDurationSummaryEntry> getDurationEntries() {
        return durationEntries;
    }

    public TimerDurationSummaryEntry getTotalValueEntry() {
        return totalValueEntry;
    }

    public String getWorkOrderNumber() {
        return workOrderNumber;
    }

    /**
     * True only for the summary built from the reply's own "Total" key. The renderer then shows
     * the total label instead of a work order number.
     */
    public boolean isTotalEntry() {
        return TOTAL_ENTRY_NAME.equals(workOrderNumber);
    }
}
