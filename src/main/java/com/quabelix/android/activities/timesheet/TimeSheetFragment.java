/*
 * Shows a day's or a week's time sheet as one scrolling list that mixes header rows, timer history
 * rows and per-work-order duration summaries. The DisplayMode passed to newInstance chooses the
 * navigation buttons and which request refreshList sends. The buttons shift mDataOffset and call
 * refreshList, which clears the old result, marks a request as pending and asks the web API.
 * onResponsePreprocessing turns the reply into an ordered item list and onResponseContentReceived
 * stores it. updateUI then derives the progress, error and list visibility from mRequestInProgress
 * and mLastResponse, while renderView picks a static renderer for each item's DataType.
 */
package com.quabelix.android.activities.timesheet;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.data.visual.ObjectAdapter;
import com.quabelix.android.fragments.WebApiFragment;
import com.quabelix.android.services.ServerTalk;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * The fragment is both the click listener for every button and the view selector for mAdapter, so
 * the adapter calls back into renderView and the view-type methods below.
 */
public class TimeSheetFragment extends WebApiFragment<List<TimeSheetListItem>>
        implements View.OnClickListener, ObjectAdapter.ViewSelector<TimeSheetListItem> {
    private static final String ARG_INT_MODE = "arg.int.mode";

    private final ObjectAdapter<TimeSheetListItem> mAdapter = new ObjectAdapter<>(this);
    /**
     * Holds the items from the last response. It is null while a request is pending or after a
     * failed one, and that null is what makes updateUI show the error view once nothing is
     * pending.
     */
    private List<TimeSheetListItem> mLastResponse;
    /**
     * Set by refreshList and cleared only by onResponseContentReceived. While it is true, the
     * progress view shows and the stub buttons are disabled.
     */
    private boolean mRequestInProgress;
    /**
     * Sent with every request. The current button resets it to 0 and each previous or next tap
     * moves it by one, so two previous taps from 0 send -2.
     */
    private int mDataOffset;

    /**
     * The mode is stored as its ordinal in the arguments bundle, so it survives re-creation of the
     * fragment from its arguments.
     */
    public static TimeSheetFragment newInstance(DisplayMode mode) {
        TimeSheetFragment retVal = new TimeSheetFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_INT_MODE, mode.ordinal());
        retVal.setArguments(arguments);
        return retVal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts in the pending state so that the first layout shows progress rather than the
        // error view until onApiAvailable sends the first request.
        mRequestInProgress = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retVal = inflater.inflate(R.layout.frg_timesheet_list, container, false);
        // The stub layout depends on the mode. Each variant must contain the three stub button ids
        // looked up below, because setOnClickListener is called on whatever findViewById returns.
        ViewStub buttonsStub = (ViewStub) retVal.findViewById(R.id.frg_viewstub_buttons);
        DisplayMode mode = getMode();
        buttonsStub.setLayoutResource(mode.buttonsStub);
        buttonsStub.inflate();
        int[] buttonIds = { R.id.stub_button_current, R.id.stub_button_next, R.id.stub_button_previous, R.id.frg_button_refresh };
        for (int buttonId : buttonIds) {
            retVal.findViewById(buttonId).setOnClickListener(this);
        }
        ListView list = (ListView) retVal.findViewById(R.id.frg_listview_timesheet);
        list.setAdapter(mAdapter);
        TextView errorText = (TextView) retVal.findViewById(R.id.frg_textview_error_message);
        errorText.setText(getResources().getString(R.string.timesheet_not_retreived));

        return retVal;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment is normally not resumed yet at this point, so updateUI returns early here
        // and the call in onResume does the work.
        updateUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public void onClick(View view) {
        // Every branch ends in refreshList. The refresh button keeps the current offset, while the
        // other three change it first.
        switch (view.getId()) {
            case R.id.frg_button_refresh:
                refreshList();
                break;
            case R.id.stub_button_current:
                mDataOffset = 0;
                refreshList();
                break;
            case R.id.stub_button_previous:
                mDataOffset--;
                refreshList();
                break;
            case R.id.stub_button_next:
                mDataOffset++;
                refreshList();
                break;
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isRenderedViewClickable(TimeSheetListItem object, int type) {
        return false;
    }

    @Override
    public View renderView(TimeSheetListItem entry, int position, View recycled, ViewGroup parent) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        Resources resources = getResources();
        switch (entry.getDataType()) {
            case DAILY_ENTRIES_DATE:
                return renderCategoryHeader(resources.getString(R.string.timer_history_for) + entry.getDailyEntriesDate(), recycled, parent, inflater);
            case TIMER_HISTORY:
                return renderTimerHistoryEntry(entry.getTimerHistoryEntry(), recycled, parent, inflater);
            case TIME_SHEET_SUMMARY:
                return renderTimeSheetSummaryEntry(entry.getTimeSheetSummaryEntry(), recycled, parent, inflater);
            case TIME_SHEET_WEEK_INFO:
                TimeSheetWeekInfo weekInfo = entry.getTimeSheetWeekInfo();
                // Example: week number 12 with start S and end E gives the week string followed by
                // "#12: S - E".
                return renderCategoryHeader(String
                        .format(Locale.US, resources.getString(R.string.week) + "#%s: %s - %s", weekInfo.getWeekNumber(), weekInfo.getWeekStart(), weekInfo.getWeekEnd()), recycled, parent,
                        inflater);
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Does nothing unless the fragment is resumed and has a view, so responses may call it at any
     * time, even after the view is gone.
     */
    private void updateUI() {
        View rootView = getView();
        if (isResumed() && rootView != null) {
            rootView.findViewById(R.id.progress).setVisibility(mRequestInProgress ? View.VISIBLE : View.GONE);
            // The error view shows only when no request is pending and no result exists. The list
            // shows whenever a result exists.
            rootView.findViewById(R.id.error).setVisibility((!mRequestInProgress && mLastResponse == null) ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.frg_listview_timesheet).setVisibility(mLastResponse != null ? View.VISIBLE : View.GONE);
            // The refresh button is not in this list, so it stays enabled while a request is
            // pending.
            int[] buttonIds = { R.id.stub_button_current, R.id.stub_button_next, R.id.stub_button_previous };
            for (int buttonId : buttonIds) {
                rootView.findViewById(buttonId).setEnabled(!mRequestInProgress);
            }
            if (mLastResponse != null) {
                mAdapter.setRange(mLastResponse);
            }
        }
    }

    /**
     * The result is cleared and the pending flag set before updateUI, so the screen switches to
     * progress at once. When getWebApi returns null, nothing is sent but the flag stays set.
     */
    public void refreshList() throws IllegalStateException {
        mLastResponse = null;
        mRequestInProgress = true;
        ServerTalk.WebApi api = getWebApi();
        if (api != null) {
            switch (getMode()) {
                case DAILY:
                    api.requestTimeSheetForDay(getResponseHandler(), mDataOffset);
                    break;
                case WEEKLY:
                    api.requestTimeSheetForWeek(getResponseHandler(), mDataOffset);
                    break;
                default:
                    throw new IllegalStateException();
            }
        }
        updateUI();
    }

    @Override
    public int getRenderedViewsTypeCount() {
        // Gives each DataType its own view type, so a recycled view reaching renderView was built
        // by the renderer for the same type. Adding a DataType constant raises this count.
        return TimeSheetListItem.DataType.values().length;
    }

    @Override
    public int getRenderedViewType(TimeSheetListItem entry, int position) {
        return entry.getDataType().ordinal();
    }

    /**
     * Returns null for an incomplete response or a JSONException. Otherwise it returns a list in
     * fixed order: at most one header, then every timer history entry, then every work-order
     * summary, and last the overall total. Example: 3 history entries, 2 work orders and a Total
     * give 1 + 3 + 2 + 1 = 7 items.
     */
    @Override
    protected synchronized List<TimeSheetListItem> onResponsePreprocessing(ServerTalk.WebApiMethod method, boolean complete, ServerTalk.ResponseContent response) {
        if (complete) {
            try {
                TimeSheetListResponse jsonConverter = new TimeSheetListResponse(response.getJSON());
                ArrayList<TimeSheetListItem> responseObjectList = new ArrayList<>();
                TimeSheetListItem entry;
                // The daily date wins when a reply carries both a date and week info, so only one
                // header is added.
                if (jsonConverter.hasDailyEntriesInfo()) {
                    entry = new TimeSheetListItem();
                    entry.setDailyEntriesDate(jsonConverter.getDailyEntriesDate());
                } else if (jsonConverter.hasWeekInfo()) {
                    entry = new TimeSheetListItem();
                    entry.setTimeSheetWeekInfo(jsonConverter.getWeekInfo());
                } else entry = null;
                if (entry != null) {
                    responseObjectList.add(entry);
                }
                for (TimerHistoryEntry historyEntry : jsonConverter.getTimersHistory()) {
                    entry = new TimeSheetListItem();
                    entry.setTimerHistoryEntry(historyEntry);
                    responseObjectList.add(entry);
                }
                for (TimeSheetSummaryEntry summaryEntry : jsonConverter.getTimeSheetsSummaries()) {
                    entry = new TimeSheetListItem();
                    entry.setTimeSheetSummaryEntry(summaryEntry);
                    responseObjectList.add(entry);
                }
                if (jsonConverter.hasTotalSummary()) {
                    entry = new TimeSheetListItem();
                    entry.setTimeSheetSummaryEntry(jsonConverter.getTotalSummary());
                    responseObjectList.add(entry);
                }
                return responseObjectList;
            } catch (JSONException e) {
                // After this call the method falls through to return null, the same result as an
                // incomplete response.
                RB.handledException(e);
            }
        }
        return null;
    }

    @Override
    protected void onApiAvailable(ServerTalk.WebApi api, boolean available) {
        super.onApiAvailable(api, available);
        // Refreshes on every availability callback, whether available is true or false.
        // refreshList sends a request only when getWebApi returns an API.
        refreshList();
    }

    @Override
    protected synchronized void onResponseContentReceived(ServerTalk.WebApiMethod method, boolean complete, ServerTalk.ResponseContent responseContent, List<TimeSheetListItem> data) {
        // Any response ends the pending state, including one with null data, and null data makes
        // updateUI show the error view.
        mRequestInProgress = false;
        mLastResponse = data;
        updateUI();
    }

    private DisplayMode getMode() {
        // Reads the ordinal that newInstance wrote, so reordering the DisplayMode constants would
        // remap modes already stored in arguments.
        return DisplayMode.values()[getArguments().getInt(ARG_INT_MODE)];
    }

    public static View renderCategoryHeader(CharSequence contents, View recycled, ViewGroup parent, LayoutInflater inflater) {
        if (recycled == null) {
            recycled = inflater.inflate(R.layout.category_header, parent, false);
        }
        ((TextView) recycled.findViewById(android.R.id.title)).setText(contents);

        return recycled;
    }

    private static TextView getSubTextView(TableLayout rowsContainer, int tableRowId) {
        TableRow row = (TableRow) rowsContainer.findViewById(tableRowId);
        return (TextView) row.findViewById(R.id.tr_textview_value);
    }

    /**
     * The table keeps duration rows at the top and the total, rounded and difference rows as its
     * last three children. Duration rows are only ever added, never removed, so surplus rows in a
     * recycled card are hidden instead.
     */
    public static View renderTimeSheetSummaryEntry(TimeSheetSummaryEntry entry, View recycled, ViewGroup parent, LayoutInflater inflater) {
        if (recycled == null) {
            recycled = inflater.inflate(R.layout.list_item_timesheet_workorder_entry, parent, false);
        }
        TableLayout table = (TableLayout) recycled.findViewById(R.id.li_tablelayout_workorders);
        TextView workOrderText = (TextView) recycled.findViewById(R.id.li_textview_work_order_type);
        if (entry.isTotalEntry()) {
            workOrderText.setText(recycled.getResources().getString(R.string.total2));
        } else {
            workOrderText.setText(String.format(Locale.US, recycled.getResources().getString(R.string.timer_type_label) + "%s", entry.getWorkOrderNumber()));
        }

        TextView totalText = getSubTextView(table, R.id.tr_tablerow_total);
        TextView roundedText = getSubTextView(table, R.id.tr_tablerow_rounded);
        TextView differenceText = getSubTextView(table, R.id.tr_tablerow_difference);
        // The three informational rows show only when this summary has its own Total duration
        // entry.
        TimerDurationSummaryEntry summary = entry.getTotalValueEntry();
        if (summary != null) {
            table.findViewById(R.id.tr_tablerow_total).setVisibility(View.VISIBLE);
            table.findViewById(R.id.tr_tablerow_rounded).setVisibility(View.VISIBLE);
            table.findViewById(R.id.tr_tablerow_difference).setVisibility(View.VISIBLE);
            totalText.setText(summary.getDuration());
            roundedText.setText(summary.getDurationRounded());
            differenceText.setText(summary.getDurationDifference());
        } else {
            table.findViewById(R.id.tr_tablerow_total).setVisibility(View.GONE);
            table.findViewById(R.id.tr_tablerow_rounded).setVisibility(View.GONE);
            table.findViewById(R.id.tr_tablerow_difference).setVisibility(View.GONE);
        }
        int tableChildCount = table.getChildCount() - 3; // Count informational rows (total, rounded, difference)
        ArrayList<TimerDurationSummaryEntry> durationEntries = entry.getDurationEntries();
        int entriesCount = durationEntries.size();
        // Example: 4 entries against 2 existing duration rows give diff 2, so two rows are
        // inserted at index 0, ahead of the informational rows, and tableChildCount becomes 4.
        int diff = entriesCount - tableChildCount;
        if (diff > 0) {
            for (int i = 0; i < diff; ++i) {
                table.addView(inflater.inflate(R.layout.table_row_timesheet_entry, table, false), 0);
            }
            tableChildCount += diff;
        }
        // Rows past entriesCount are hidden: 1 entry in a table with 3 duration rows shows row 0
        // and hides rows 1 and 2.
        for (int i = 0; i < tableChildCount; ++i) {
            View row = table.getChildAt(i);
            if (i < entriesCount) {
                row.setVisibility(View.VISIBLE);
                TimerDurationSummaryEntry durationEntry = durationEntries.get(i);
                TextView type = (TextView) row.findViewById(R.id.tr_textview_timer_type);
                TextView duration = (TextView) row.findViewById(R.id.tr_textview_timer_duration);
                TextView durationRounded = (TextView) row.findViewById(R.id.tr_textview_timer_duration_rounded);
                type.setText(durationEntry.getTimerType() + ":");
                duration.setText(durationEntry.getDuration());
                durationRounded.setText(durationEntry.getDurationRounded());
            } else {
                row.setVisibility(View.GONE);
            }
        }
        return recycled;
    }

    public static View renderTimerHistoryEntry(TimerHistoryEntry entry, View recycled, ViewGroup parent, LayoutInflater inflater) {
        if (recycled == null) {
            recycled = inflater.inflate(R.layout.list_item_timesheet_history_entry, parent, false);
        }
        ((TextView) recycled.findViewById(R.id.li_textview_timer_type)).setText(entry.getActionType());
        ((TextView) recycled.findViewById(R.id.li_textview_timer_start)).setText(entry.getFormattedStartDate());
        ((TextView) recycled.findViewById(R.id.li_textview_timer_stop)).setText(entry.getFormattedStopDate());
        ((TextView) recycled.findViewById(R.id.li_textview_timer_wo)).setText(entry.getWorkOrderNumber());

        return recycled;
    }

    /**
     * Each mode carries the layout resource that is inflated into the buttons stub.
     */
    public enum DisplayMode {
        DAILY(R.layout.stub_time_sheet_day_buttons), WEEKLY(R.layout.stub_time_sheet_week_buttons);

        public final int buttonsStub;

        DisplayMode(int buttonsStub) {
            this.buttonsStub = buttonsStub;
        }
    }
}
