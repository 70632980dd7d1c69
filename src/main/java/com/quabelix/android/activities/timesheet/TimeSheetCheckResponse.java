/*
 * Holds the server's time sheet check result: whether timers are stopped, whether a comment is
 * required, optional unfinished work order and link ids, and the selectable timer types as
 * parallel tag and label arrays. It is built from the JSON reply, and its methods derive the menu
 * and flow decisions from those fields. It is Parcelable so it can travel in fragment arguments
 * and saved state. The write and read orders must stay identical.
 */
package com.quabelix.android.activities.timesheet;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quabelix.android.RB;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeSheetCheckResponse implements Parcelable {

    public static final Parcelable.Creator<TimeSheetCheckResponse> CREATOR = new Parcelable.Creator<TimeSheetCheckResponse>() {
        @Override
        public TimeSheetCheckResponse[] newArray(int size) {
            return new TimeSheetCheckResponse[size];
        }

        @Override
        public TimeSheetCheckResponse createFromParcel(Parcel in) {
            return new TimeSheetCheckResponse(in);
        }
    };

    /**
     * Fallback for a missing id key, treated the same as a literal "NULL" value: the id stays
     * null.
     */
    private static final String NULL_CONST = "NULL";

    private final boolean timerStopped;
    private final boolean commentRequired;

    private Integer notCompletedLinkPersonWorkOrderId;
    private Integer notCompletedWorkOrderId;

    private String[] timerTypeTags;
    private String[] timerTypeLabels;

    @Override public int describeContents() { return 0; }

    /**
     * The order is two nullable ints, two booleans, then two nullable arrays. The Parcel
     * constructor reads in exactly this order, so any change must be made in both places.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        writeInteger(dest, notCompletedLinkPersonWorkOrderId);
        writeInteger(dest, notCompletedWorkOrderId);

        writeBool(dest, commentRequired);
        writeBool(dest, timerStopped);

        writeArray(dest, timerTypeTags);
        writeArray(dest, timerTypeLabels);
    }

    /**
     * A presence byte precedes each nullable value: null writes just 0, while an id of 42 writes 1
     * and then the int 42.
     */
    private static void writeArray(Parcel p, String[] arr) {
        writeBool(p, arr != null);

        if (arr != null) {
            p.writeStringArray(arr);
        }
    }

    private static String[] readArray(Parcel p) {
        String[] arr = null;

        if (readBool(p)) {
            arr = p.createStringArray();
        }

        return arr;
    }

    private static void writeInteger(Parcel p, Integer value) {
        writeBool(p, value != null);

        if (value != null) {
            p.writeInt(value);
        }
    }

    private static boolean readBool(Parcel p) {
        // Only a byte of exactly 1 reads as true.
        return p.readByte() == 1;
    }

    private static Integer readInteger(Parcel p) {
        Integer value = null;

        if (readBool(p)) {
            value = p.readInt();
        }

        return value;
    }

    private static void writeBool(Parcel p, boolean value) {
        p.writeByte((byte) (value ? 1 : 0));
    }

    private TimeSheetCheckResponse(Parcel source) {
        notCompletedLinkPersonWorkOrderId = readInteger(source);
        notCompletedWorkOrderId = readInteger(source);

        commentRequired = readBool(source);
        timerStopped = readBool(source);

        timerTypeTags = readArray(source);
        timerTypeLabels = readArray(source);
    }

    public TimeSheetCheckResponse(JSONObject topLevel) throws JSONException {
        final JSONObject extraData = topLevel.getJSONObject("extra_data");

        // The keys extra_data, stopped_timers, comment_required and timer_types are required and
        // throw JSONException when missing. The flags are true only for exactly 1, so a value of 2
        // reads as false.
        timerStopped = extraData.getInt("stopped_timers") == 1;

        final String woId = extraData.optString("not_completed_work_order_id", NULL_CONST);
        final String lpwoId = extraData.optString("not_completed_lpwo_id", NULL_CONST);

        // Each id is parsed in its own try, so a bad value such as "abc" is logged and leaves only
        // that id null.
        try {
            if (lpwoId != null && !TextUtils.equals(lpwoId, NULL_CONST)) {
                notCompletedLinkPersonWorkOrderId = Integer.parseInt(lpwoId);
            }
        } catch (Exception ex) {
            RB.handledException(ex);
        }

        try {
            if (woId != null && !TextUtils.equals(woId, NULL_CONST)) {
                notCompletedWorkOrderId = Integer.parseInt(woId);
            }
        } catch (Exception ex) {
            RB.handledException(ex);
        }

        commentRequired = extraData.getInt("comment_required") == 1;

        final JSONArray timerTypes = extraData.getJSONArray("timer_types");
        final int timerTypesAmt = timerTypes.length();

        // An empty timer_types array leaves both arrays null, which canStartTimer treats as
        // nothing to start. Each entry needs both a tag and a label.
        if (timerTypesAmt > 0) {
            timerTypeTags = new String[timerTypesAmt];
            timerTypeLabels = new String[timerTypesAmt];

            for (int i = 0; i < timerTypesAmt; i++) {
                final JSONObject timerType = timerTypes.getJSONObject(i);

                timerTypeTags[i] = timerType.getString("tag");
                timerTypeLabels[i] = timerType.getString("label");
            }
        }
    }

    public boolean hasNotCompletedWorkOrderId() {
        return notCompletedWorkOrderId != null;
    }

    public boolean hasNotCompletedLinkPersonWorkOrderId() {
        return notCompletedLinkPersonWorkOrderId != null;
    }

    public Integer getNotCompletedLinkPersonWorkOrderId() {
        return notCompletedLinkPersonWorkOrderId;
    }

    public Integer getNotCompletedWorkOrderId() {
        return notCompletedWorkOrderId;
    }

    public boolean isCommentRequired() {
        return commentRequired;
    }

    /**
     * True exactly when an unfinished link id was reported.
     */
    public boolean isWhyNotCompletedRequired() {
        return notCompletedLinkPersonWorkOrderId != null;
    }

    /**
     * Either id counts, which is how RECEIPTS mode can be chosen with a null work order id.
     */
    public boolean isReceiptListConfirmationRequired() {
        return notCompletedWorkOrderId != null || notCompletedLinkPersonWorkOrderId != null;
    }

    public boolean canStopTimer() {
        // Stopping stays possible after timers are stopped while a link id is still open. For
        // example, stopped_timers 1 with link id 7 enables stop and, given timer types, start as
        // well.
        return !timerStopped || notCompletedLinkPersonWorkOrderId != null;
    }

    public boolean canStartTimer() {
        return timerStopped && timerTypeTags != null && timerTypeTags.length > 0;
    }

    public String[] getTimerTypeTags() {
        return timerTypeTags;
    }

    public String[] getTimerTypeLabels() {
        return timerTypeLabels;
    }
}
