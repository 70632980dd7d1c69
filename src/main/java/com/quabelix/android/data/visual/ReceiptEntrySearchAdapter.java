/*
 * Backs a filterable drop-down whose rows come from a server search, not from local data. On the
 * Filter's worker thread, performFiltering sends the request through runSearch and then blocks on
 * mSync. onServerResponse stores the parsed ReceiptEntrySearchSet in mIntermediateSet and opens
 * the gate, and publishResults then swaps that set into mSearchSet on the UI thread and redraws.
 * Subclasses change only runSearch, so they reuse the waiting, parsing and display logic.
 */
package com.quabelix.android.data.visual;

import android.os.ConditionVariable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.quabelix.android.R;
import com.quabelix.android.activities.ApiConnectedActivity;
import com.quabelix.android.data.ReceiptEntrySearchSet;
import com.quabelix.android.services.ServerResponseHandler;
import com.quabelix.android.services.ServerTalk;

/**
 * Адаптер поиска по строке.
 * Абстрагирует все, кроме формирования самого запроса.
 */
public class ReceiptEntrySearchAdapter extends BaseAdapter implements ServerResponseHandler, Filterable {
    /**
     * Starts closed. performFiltering closes it before each request and onServerResponse opens it
     * in its finally block, so the worker resumes even when parsing fails.
     */
    private final ConditionVariable mSync = new ConditionVariable(false);
    private final LayoutInflater mInflater;
    /**
     * mSearchSet is what the list shows. mIntermediateSet only hands one response from the
     * callback to the waiting filter thread.
     */
    private ReceiptEntrySearchSet mSearchSet, mIntermediateSet;
    private final ServerTalk.WebApi mApi;
    protected int mWOId;
    private IOnResult mResultCallback;

    public ReceiptEntrySearchAdapter(ApiConnectedActivity context, int woId) {
        mInflater = context.getLayoutInflater();
        mApi = context.getApi();
        mWOId = woId;
    }

    @Override
    public int getCount() {
        return mSearchSet != null ? mSearchSet.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns only the item code; getItemAt gives the full hit with its description.
        return mSearchSet.getHitForPos(position).itemCode;
    }

    public ReceiptEntrySearchSet.SearchHit getItemAt(int position) {
        return mSearchSet.getHitForPos(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.dropdown_item_line, parent, false);

            // The cast requires the adapter to be shown inside a ListView, and the scrollbar
            // settings are applied once per newly inflated row.
            ListView pplist = (ListView)parent;

            pplist.setScrollbarFadingEnabled(false);
            pplist.setVerticalScrollBarEnabled(true);
            pplist.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        }

        ReceiptEntrySearchSet.SearchHit hit = mSearchSet.getHitForPos(position);
        // Row text is the code, a space, then the description, e.g. code 4711 with description
        // Bolt gives "4711 Bolt".
        String rawText = hit.itemCode + " " + hit.description;

        String finalText = rawText;
        final TextView rowText = (TextView)convertView.findViewById(R.id.text);
        rowText.setText(finalText);

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mSearchSet = (ReceiptEntrySearchSet) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // A null constraint skips the request and returns empty results, so the callback
                // reports no data.
                if(constraint != null) {
                    // the request is asynchronous; wait until onServerResponse signals completion
                    mSync.close();
                    runSearch(mApi, constraint.toString(), mWOId);
                    mSync.block();

                    // A failed cast leaves this null, giving a count of 0. Clearing it afterwards
                    // keeps a stale set from being reused by the next query.
                    if(mIntermediateSet != null) {
                        results.count = mIntermediateSet.size();
                        results.values = mIntermediateSet;
                        mIntermediateSet = null;
                    }
                }
                // Called on the filter's worker thread, before publishResults runs.
                if(mResultCallback != null) {
                    mResultCallback.onResultHasData(results.count > 0);
                }
                return results;
            }
        };
    }

    protected void runSearch(ServerTalk.WebApi api, String constraint, int woId) {
        mApi.searchForItems(this, constraint, woId);
    }

    @Override
    public void onServerResponse(ServerTalk.WebApiMethod method, boolean isOk, ServerTalk.ResponseContent payload) {
        try {
            // isOk and method are not checked. Any payload that is not a ReceiptsResponse throws
            // here, and the exception is ignored.
            ServerTalk.ReceiptsResponse resp = (ServerTalk.ReceiptsResponse)payload;

            mIntermediateSet = new ReceiptEntrySearchSet(resp);
        } catch(Exception ignored) {
        } finally {
            mSync.open();
        }
    }

    public void addResultsCallback(IOnResult result) {
        mResultCallback = result;
    }


    public static interface IOnResult {
        void onResultHasData(boolean hasData);
    }
}
