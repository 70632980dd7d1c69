/*
 * Feeds a filterable route list from server lookups. On the Filter's worker thread,
 * performFiltering closes mSync, starts runSearch and blocks until the gate opens.
 * onServerResponse turns the reply into a list of Route through the owning ResponseListActivity
 * and opens the gate, and publishResults moves that list into mSearchSet on the UI thread. Rows
 * are drawn through ItemWrapper, which caches the views of each recycled row in its tag.
 */
package com.quabelix.android.data.visual;

import android.os.ConditionVariable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabelix.android.R;
import com.quabelix.android.activities.ResponseListActivity;
import com.quabelix.android.data.Route;
import com.quabelix.android.services.ServerResponseHandler;
import com.quabelix.android.services.ServerTalk;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RouteSearchAdapter extends BaseAdapter implements ServerResponseHandler, Filterable {
    private final ConditionVariable mSync = new ConditionVariable(false);
    private final LayoutInflater mInflater;
    /**
     * mSearchSet backs the visible rows. mIntermediateSet carries one result from the response
     * callback, or from the empty-query path, to the blocked filter thread.
     */
    private List<Route> mSearchSet,
            mIntermediateSet;
    private RouteSearchAdapter.IOnResult mResultCallback;
    private ResponseListActivity responseListActivity;

    public RouteSearchAdapter(ResponseListActivity responseListActivity) {
        this.responseListActivity = responseListActivity;
        mInflater = responseListActivity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return mSearchSet != null ? mSearchSet.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mSearchSet.get(position);
    }

    public Route getItemAt(int position) {
        return mSearchSet.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Route item = getItemAt(position);

        RouteSearchAdapter.ItemWrapper w = RouteSearchAdapter.ItemWrapper.wrap(convertView, parent, mInflater);

        w.update(item);

        return w.view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mSearchSet = (List<Route>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                if(constraint != null) {
                    // the request is asynchronous; wait until the response (or empty query) opens the gate
                    mSync.close();
                    runSearch(responseListActivity.getApi(), constraint.toString());
                    mSync.block();

                    // Stays null when response parsing threw. The filter then returns a count of 0
                    // and null values, which getCount treats as an empty list.
                    if(mIntermediateSet != null) {
                        results.count = mIntermediateSet.size();
                        results.values = mIntermediateSet;
                        mIntermediateSet = null;
                    }
                }

                // Reports from the worker thread whether any route was found; an empty query
                // reports false.
                if(mResultCallback != null) {
                    mResultCallback.onResultHasData(results.count > 0);
                }

                return results;
            }
        };
    }

    protected void runSearch(ServerTalk.WebApi api, String constraint) {
        // Empty text never reaches the server: an empty list is stored and the gate is opened
        // directly.
        if(TextUtils.isEmpty(constraint)) {
            mIntermediateSet = new ArrayList<>();
            mSync.open();
        } else {
            api.requestRoutes(this, constraint);
        }
    }

    @Override
    public void onServerResponse(ServerTalk.WebApiMethod method, boolean isOk, ServerTalk.ResponseContent payload) {
        try {
            // Parsing is delegated to the activity. An exception leaves mIntermediateSet as it
            // was, and finally still releases the waiting filter.
            mIntermediateSet = (List<Route>) responseListActivity.handleStandardListResponseOnlyArray(isOk, payload, Route.class, null);
        } catch(Exception ignored) {
        } finally {
            mSync.open();
        }
    }

    public void addResultsCallback(IOnResult result) {
        mResultCallback = result;
    }


    /**
     * Holds the three views of a route row, so they are looked up once per inflated row rather
     * than on each bind.
     */
    public static final class ItemWrapper {
        public final View view;
        private final TextView mHeader,
                mContent;
        private final ImageView mIcon;
        private ItemWrapper(View view) {
            this.view = view;
            mHeader = (TextView)view.findViewById(android.R.id.text1);
            mContent = (TextView)view.findViewById(android.R.id.text2);
            mIcon = (ImageView)view.findViewById(R.id.route_icon);
        }
        public void update(Route data) {
            // The header is the reference number followed by the type name, e.g. reference 17 of
            // type Depot shows "17 (Depot)". Locale.US fixes the formatting whatever the device
            // locale is.
            mHeader.setText(String.format(Locale.US, "%s (%s)", data.getReferenceNumber(), data.getTypeName()));
            mContent.setText(String.format(Locale.US, "Name: %s", data.getName()));
            mIcon.setImageResource(R.drawable.ic_warehouse);
        }
        /**
         * Inflates the button layout without attaching it, using an inflater from the container's
         * context when none is given. This wrapper is not stored in the view's tag.
         */
        public static ItemWrapper wrapButton(ViewGroup container, LayoutInflater inflater) {
            if(inflater == null){
                inflater = LayoutInflater.from(container.getContext());
            }
            return new ItemWrapper(
                    inflater.inflate(
                            R.layout.button_item_route,
                            container,
                            false));
        }
        public static ItemWrapper wrap(View convertView, ViewGroup parent, LayoutInflater inflater) {
            ItemWrapper w;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_route, parent, false);
                w = new ItemWrapper(convertView);
                convertView.setTag(w);
            } else {
                // Assumes the recycled view was created by wrap, since only then does its tag hold
                // an ItemWrapper.
                w = (ItemWrapper) convertView.getTag();
            }
            return w;
        }
    }


    public static interface IOnResult {
        void onResultHasData(boolean hasData);
    }
}
