/*
 * Holds one row of the time sheet list as a tagged union. Each setter stores its payload and sets
 * dataType to match, so the last setter called decides which getter renderView reads. dataType
 * stays null until a setter runs, and payloads from earlier setters remain in their fields.
 */
package com.quabelix.android.activities.timesheet;

public class TimeSheetListItem {
    private TimerHistoryEntry timerHistoryEntry;
    private TimeSheetSummaryEntry timeSheetSummaryEntry;
    private TimeSheetWeekInfo timeSheetWeekInfo;
    private String timeSheetHeader;
    private String dailyEntriesDate;
    private DataType dataType;

    public DataType getDataType() {
        return dataType;
    }

    public TimerHistoryEntry getTimerHistoryEntry() {
        return timerHistoryEntry;
    }

    public void setTimerHistoryEntry(TimerHistoryEntry timerHistoryEntry) {
        dataType = DataType.TIMER_HISTORY;
        this.timerHistoryEntry = timerHistoryEntry;
    }

    public TimeSheetSummaryEntry getTimeSheetSummaryEntry() {
        return timeSheetSummaryEntry;
    }

    public void setTimeSheetSummaryEntry(TimeSheetSummaryEntry timeSheetSummaryEntry) {
        dataType = DataType.TIME_SHEET_SUMMARY;
        this.timeSheetSummaryEntry = timeSheetSummaryEntry;
    }

    public TimeSheetWeekInfo getTimeSheetWeekInfo() {
        return timeSheetWeekInfo;
    }

    public void setTimeSheetWeekInfo(TimeSheetWeekInfo timeSheetWeekInfo) {
        dataType = DataType.TIME_SHEET_WEEK_INFO;
        this.timeSheetWeekInfo = timeSheetWeekInfo;
    }

    public String getDailyEntriesDate() {
        return dailyEntriesDate;
    }

    public void setDailyEntriesDate(String dailyEntriesDate) {
        dataType = DataType.DAILY_ENTRIES_DATE;
        this.dailyEntriesDate = dailyEntriesDate;
    }

    public void setTimeSheetHeader(String timeSheetHeader) {
    }

    /**
     * The fragment uses values().length as its view type count and each ordinal as a view type, so
     * adding or reordering constants changes those view types.
     */
    public enum DataType {
        TIMER_HISTORY, TIME_SHEET_SUMMARY, TIME_SHEET_WEEK_INFO, DAILY_ENTRIES_DATE, TIME_SHEET_HEADER
    }
}
