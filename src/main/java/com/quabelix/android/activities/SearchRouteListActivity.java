/*
 * Route search screen for management clients: the list is driven by RouteSearchAdapter's filter
 * rather than by a request when the API becomes available. onCreate installs that adapter and an
 * item click listener, while onSetContentView configures the list and adds a SearchView header
 * whose submit and close actions run the filter. A tapped result opens WarehouseEditActivity with
 * the route id, object type and warehouse action id of that item. The adapter field is shared by
 * the listeners and the click handler, which only read it when an event arrives, after onCreate
 * has assigned it.
 */
package com.quabelix.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.activities.web.WarehouseEditActivity;
import com.quabelix.android.data.Route;
import com.quabelix.android.data.visual.RouteSearchAdapter;
import com.quabelix.android.services.ServerTalk;

/**
 * Activity for searching routes; a selected item opens the warehouse edit screen.
 */
public class SearchRouteListActivity extends ResponseListActivity<Route>{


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

    private RouteSearchAdapter routeSearchAdapter;


    @Override
    public void onCreate(Bundle bdl) {
        super.onCreate(bdl);

        routeSearchAdapter = new RouteSearchAdapter(this);
        // This replaces the list's adapter, so items and rows come from RouteSearchAdapter and
        // click positions refer to it.
        setListAdapter(routeSearchAdapter);
        //set initial list view message
        ((TextView)findViewById(R.id.empty_list_text)).setText(R.string.no_results);

        //we need event listener for item click
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Forwards to onListItemClick so taps take the same path as the ListActivity
                // callback, with the AdapterView cast to ListView.
                SearchRouteListActivity.this.onListItemClick((ListView) parent, view, position, id);

            }
        });


    }

    protected void installSearchBox() {
        ViewStub searchViewStub= findViewById(R.id.view_list_header);
        // Runs only when the header ViewStub is present; once inflated the stub leaves the
        // hierarchy, so a later call finds nothing and adds no second box.
        if (searchViewStub != null) {
            searchViewStub.setLayoutResource(R.layout.filter_box_search);
            searchViewStub.inflate();

            /* Get searching field */
            final SearchView searchView= findViewById(R.id.search_view);


            //extend the search view
            searchView.setIconified(false);
            // Keeping the field expanded by default and enabling the submit button makes an
            // explicit submit the way to search.
            searchView.setIconifiedByDefault(false);
            searchView.setSubmitButtonEnabled(true);

            searchView.setQueryHint(getString(R.string.search_work));
            searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener() {
                /**
                 * Called when any letters is entered in the search input
                 */
                public boolean onQueryTextChange(String s){
                    //don't do nothing
                    return false;
                }

                /**
                 * Called when user press confirm button.
                 */
                public boolean onQueryTextSubmit(String s){
                    // Filtering happens only on submit, since onQueryTextChange does nothing;
                    // returning true marks the submit as handled so SearchView takes no default
                    // action.
                    routeSearchAdapter.getFilter().filter(s);
                    //hide soft keyboard
                    searchView.clearFocus();
                    return true;
                }

            });

            // Overriding the close button's listener makes clearing also reset the results:
            // setQuery with false empties the text without submitting, so the filter is re-run
            // with an empty string by hand.
            ImageView searchButton =  searchView.findViewById(R.id.search_close_btn);
            if(searchButton!=null){
                searchButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        searchView.setQuery("", false);
                        routeSearchAdapter.getFilter().filter("");
                        searchView.clearFocus();
                    }
                });
            }

        }

    }




    @Override
    protected void onSetContentView() {
        super.onSetContentView();
        ListView listView = getListView();
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setDrawSelectorOnTop(true);


        installSearchBox();
    }


    @Override
    protected void onApiAvailable(ServerTalk.WebApi api) {
        //searching is done through the adapter's filter
    }


    @Override
    protected void onListItemClick(ListView listView, View clickedView,
                                   int position, final long id) {
        super.onListItemClick(listView, clickedView, position, id);
        try {
            // The item is read from routeSearchAdapter by position, matching the adapter set in
            // onCreate.
            Route objectSelected = routeSearchAdapter.getItemAt(position);
            startActivity(WarehouseEditActivity.createIntent(this,objectSelected.getRouteId(),objectSelected.getObjectType(),objectSelected.getWarehouseActionId()));
        } catch (Exception e) {
            RB.handledException(e);
        }
    }


    @Override
    protected View renderView(Route item, int pos, boolean inList, View convertView, ViewGroup parent, LayoutInflater inflater) {

        return new View(this);
    }


}
