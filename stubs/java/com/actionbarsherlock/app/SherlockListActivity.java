/*
 * Stand-in for ActionBarSherlock's SherlockListActivity. The served 4.4.0 extends
 * android.app.ListActivity with final menu callbacks, while the app's list screens override
 * onCreateOptionsMenu(android.view.Menu), use the support fragment manager and are cast to
 * FragmentActivity. This version is an AppCompatActivity carrying the ListActivity members the app
 * calls.
 */
package com.actionbarsherlock.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

public class SherlockListActivity extends AppCompatActivity {

    private ListView mList;

    private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            onListItemClick((ListView) parent, v, position, id);
        }
    };

    /**
     * Called for a click on a list item; the default does nothing.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }

    /**
     * Binds the list to the view with id android.R.id.list (and its empty view to
     * android.R.id.empty) whenever a content view is set.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();

        View list = findViewById(android.R.id.list);
        if (list instanceof ListView) {
            mList = (ListView) list;
            View empty = findViewById(android.R.id.empty);
            if (empty != null) {
                mList.setEmptyView(empty);
            }
            mList.setOnItemClickListener(mOnClickListener);
        }
    }

    public ListView getListView() {
        ensureList();
        return mList;
    }

    public void setListAdapter(ListAdapter adapter) {
        ensureList();
        mList.setAdapter(adapter);
    }

    /**
     * Without a content view holding android.R.id.list, a plain ListView becomes the content, as
     * ListActivity does.
     */
    private void ensureList() {
        if (mList != null) {
            return;
        }
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        setContentView(list);
        // onContentChanged normally binds it already; this covers a delegate that skips the call.
        mList = list;
        mList.setOnItemClickListener(mOnClickListener);
    }
}
