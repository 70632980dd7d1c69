/*
 * Keeps a date and time as separate calendar fields and lets the user change the date through a
 * DatePickerDialog. The fields are filled from the current time, or from epoch milliseconds, in
 * the default time zone. The dialog's callbacks, a DateSelector, write picked values straight back
 * into the fields and, on dismissal, tell a DialogResultListener whether the dialog was cancelled.
 * getTime and getDate rebuild a Calendar from the fields on each call.
 */
package com.quabelix.android.data.visual;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.quabelix.android.helpers.FsDate;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class VisualDate {

    private int mYear, mMonth, mDay,
                mHour, mMinute;

    public VisualDate() {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        mYear = cal.get(GregorianCalendar.YEAR);
        // Month is zero-based as in Calendar, so March is stored as 2. The same numbering goes
        // into the dialog and comes back out of onDateSet.
        mMonth = cal.get(GregorianCalendar.MONTH) + 0;
        mDay = cal.get(GregorianCalendar.DAY_OF_MONTH);
        mHour = cal.get(GregorianCalendar.HOUR_OF_DAY);
        mMinute = cal.get(GregorianCalendar.MINUTE);
    }

    public VisualDate(long time) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(time);

        mYear = cal.get(GregorianCalendar.YEAR);
        mMonth = cal.get(GregorianCalendar.MONTH) + 0;
        mDay = cal.get(GregorianCalendar.DAY_OF_MONTH);
        mHour = cal.get(GregorianCalendar.HOUR_OF_DAY);
        mMinute = cal.get(GregorianCalendar.MINUTE);
    }

    public void showDatePickerDialog(final Activity activity, final DialogResultListener listener) {

        // Dialogs must be built and shown on the UI thread, so this method can be called from any
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new selector is made for each dialog, so the cancel flag starts false each
                // time.
                DateSelector cb = new DateSelector(listener);

                DatePickerDialog dialog = new DatePickerDialog(activity,
                        cb,
                        mYear,
                        mMonth,
                        mDay);
                dialog.setOnDismissListener(cb);
                dialog.setOnCancelListener(cb);

                dialog.setOwnerActivity(activity);
                dialog.show();
            }
        });
    }

    public Long getTime() {
        Calendar cal = GregorianCalendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so the result is truncated to the minute,
        // e.g. 10:15:42 becomes 10:15:00.
        cal.clear();
        cal.set(mYear, mMonth, mDay, mHour, mMinute);

        return cal.getTimeInMillis();
    }

    public String getDate() {
        Calendar cal = GregorianCalendar.getInstance();
        cal.clear();
        cal.set(mYear, mMonth, mDay, mHour, mMinute);

        return new FsDate(cal.getTime()).toApiString();
    }

    public int getYear() {
        return mYear;
    }

    public int getMonth() {
        return mMonth;
    }

    public int getDay() {
        return mDay;
    }

    public int getHour() {
        return mHour;
    }

    public int getMinute() { return mMinute; }

    public static boolean isAm(int hour) { return hour < 12; }
    /**
     * Converts a 24-hour value to the 12-hour clock: 0 gives 12, 12 stays 12, 13 gives 1 and 23
     * gives 11.
     */
    public static int toAmPmHour(int hour) { return hour > 12 ? hour - 12 : hour == 0 ? 12 : hour; }

    protected class DateSelector implements DatePickerDialog.OnDateSetListener,
                            TimePickerDialog.OnTimeSetListener,
                            DialogInterface.OnCancelListener,
                            DialogInterface.OnDismissListener {
        private final DialogResultListener mListener;
        private boolean mCanceled;

        public DateSelector(DialogResultListener listener) {
            mListener = listener;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Android calls onCancel before onDismiss when a dialog is cancelled, so mCanceled is
            // already set here. A date chosen with the set button has already been written by
            // onDateSet.
            mListener.onDissmiss(VisualDate.this, mCanceled);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            mCanceled = true;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            mHour = hourOfDay;
            mMinute = minute;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
        }
    }

    public static interface DialogResultListener {
        void onDissmiss(VisualDate sender, boolean canceled);
    }
}
