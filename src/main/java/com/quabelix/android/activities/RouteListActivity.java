/*
 * Lists routes fetched from the server and opens the route edit screen for a tapped row.
 * createIntent sends management clients to SearchRouteListActivity instead, so callers get the
 * right screen without checking the client kind themselves. Loading runs in order: onCreate shows
 * progress, onApiAvailable requests routes with this activity as the callback, and
 * onServerResponse hands the reply to the shared list handling. Each row is bound through
 * ItemWrapper, and doFiltering backs the search box with a prefix match on the reference number.
 */
package com.quabelix.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quabelix.android.ClientUtils;
import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.activities.web.RouteEditActivity;
import com.quabelix.android.data.Route;
import com.quabelix.android.data.visual.ObjectAdapter;
import com.quabelix.android.services.ServerTalk;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Activity that shows routes.
 * There are two kinds of view.
 * Search view (SearchRouteListActivity) for management clients.
 * Regular view (this one) for all other clients.
 */
public class RouteListActivity extends ResponseListActivity<Route> implements ObjectAdapter.AdapterFilter<Route> {

    /**
     * The choice is made on each call from ClientUtils.isMgmClient(), so the same caller can land
     * on either screen depending on the client kind at that moment.
     */
    public static Intent createIntent(Context context){
        if(ClientUtils.isMgmClient()){
            return new Intent(context,SearchRouteListActivity.class);
        } else {
            return new Intent(context,RouteListActivity.class);
        }
    }


    @Override
    protected String getEmptyListDialogMessage() {
        return getString(R.string.there_is_no_routes);
    }

    @Override
    protected String getEmptyListDialogTitle() {
        return getString(R.string.information);
    }

    @Override
    protected String getProgressDialogMessage() {
        return getString(R.string.retrieving_routes_list);
    }

    @Override
    public void onCreate(Bundle bdl) {
        super.onCreate(bdl);
        // Progress is shown right away so the retrieving message covers the wait for the route
        // request made in onApiAvailable.
        showProgress(true);
    }

    @Override
    protected void onSetContentView() {
        super.onSetContentView();
        ListView listView = getListView();
        // A null divider plus zero height lets rows sit flush, and drawing the selector on top
        // keeps the pressed highlight visible over each row's own layout.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setDrawSelectorOnTop(true);

        installSearchBox();
    }

    @Override
    protected void onListItemClick(ListView listView,
                                   final View clickedView,
                                   int position,
                                   final long id) {
        super.onListItemClick(listView, clickedView, position, id);

        try {
            // Any failure while looking up the route or starting the screen is passed to
            // RB.handledException, and the tap is dropped.
            Route selectedRoute = getItemForPos(position);
            // RouteEditActivity receives the id under the literal key intent.extra.route_id, so
            // both sides must use the same string.
            startActivity(new Intent(this, RouteEditActivity.class).
                    putExtra("intent.extra.route_id", selectedRoute.getRouteId()));
        } catch (Exception e) {
            RB.handledException(e);
        }
    }

    @Override
    protected void onApiAvailable(ServerTalk.WebApi api) {
        // Passing this as the listener routes the reply to onServerResponse.
        api.requestRoutes(this);
    }

    @Override
    public void onServerResponse(ServerTalk.WebApiMethod type, boolean ok, final ServerTalk.ResponseContent arg) {
        super.onServerResponse(type, ok, arg);
        // The base class sees the response first, then the shared list handling turns it into
        // Route items; the last argument is left null.
        handleStandardListResponse(ok, arg, Route.class, null);
    }

    @Override
    protected View renderView(Route item, int pos, boolean inList, View convertView, ViewGroup parent, LayoutInflater inflater) {
        // wrap reuses the recycled row's wrapper when convertView is given, so only new rows are
        // inflated.
        ItemWrapper box = ItemWrapper.wrap(convertView, parent, inflater);
        box.update(item);
        return box.view;
    }

    /**
     * This method is part of AdapterFilter interface.
     * It keeps the routes whose reference number starts with the constraint.
     *
     * @param constraint is text from the search view box
     * @param original   is the list to filter
     * @return it returns final filtered list
     */
    public List<Route> doFiltering(final CharSequence constraint, final List<Route> original){
        // Case-sensitive prefix match that keeps the original order: constraint R1 keeps R12 and
        // R1 but drops r12 and AR1, and an empty constraint keeps every route because every string
        // starts with an empty string.
        ArrayList<Route> out=new ArrayList<>();
        for(Route r:original){
            if(r.getReferenceNumber().startsWith(constraint.toString())){
                out.add(r);
            }
        }
        return out;
    }

    public static final class ItemWrapper {

        private final TextView mHeader;
        private final TextView mContent;

        public static ItemWrapper wrapButton(ViewGroup parent, LayoutInflater inflater) {
            if (inflater == null) {
                inflater = LayoutInflater.from(parent.getContext());
            }

            final View view = inflater.inflate(R.layout.button_item_route, parent, false);
            return new ItemWrapper(view);
        }

        /**
         * New rows inflate list_item_route and store the wrapper as the view tag, so a recycled
         * convertView is expected to carry that tag, which is read back by a cast.
         */
        public static ItemWrapper wrap(View convertView, ViewGroup parent, LayoutInflater inflater) {
            ItemWrapper box;
            if (convertView == null) {
                View view = inflater.inflate(R.layout.list_item_route, parent, false);
                box = new ItemWrapper(view);
                view.setTag(box);
            } else {
                box = (ItemWrapper) convertView.getTag();
            }
            return box;
        }

        /**
         * The layout must contain android.R.id.text1 and text2, which become the header and the
         * body.
         */
        private ItemWrapper(View view) {
            this.view = view;
            mHeader = view.findViewById(android.R.id.text1);
            mContent = view.findViewById(android.R.id.text2);
        }

        public final View view;

        public void update(Route route) {
            // Header example: reference R12 with type Truck shows as R12 (Truck).
            mHeader.setText(String.format(Locale.US, "%s (%s)", route.getReferenceNumber(), route.getTypeName()));

            // The body has four lines: status, start, secondary start and end, with each place
            // shown as city then state, e.g. From: Austin, TX.
            mContent.setText(String.format(Locale.US,
                    "Status: %s\n" +
                            "From: %s, %s\n" +
                            "From2: %s, %s\n" +
                            "To: %s, %s",
                    route.getStatusTypeName(),
                    route.getStartAddressCity(), route.getStartAddressState(),
                    route.getSecondaryStartAddressCity(), route.getSecondaryStartAddressState(),
                    route.getEndAddressCity(), route.getEndAddressState()
            ));
        }
    }
}
