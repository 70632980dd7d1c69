/*
 * Base for list screens filled from server responses. On creation it sets the list layout, takes
 * the choice mode from the intent, attaches an ObjectAdapter that calls back into renderView, and
 * binds to the ServerTalk service. Once the binding delivers the WebApi, onApiAvailable lets the
 * subclass start its request. The response then goes to a handleStandardListResponse method, which
 * hides the progress dialog, fills the adapter and shows the empty-list, connection or
 * server-error dialog. In a selecting choice mode, an OK button returns the checked positions as
 * the activity result, and an unselect button clears them.
 */
package com.quabelix.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quabelix.android.R;
import com.quabelix.android.activities.helpers.CommonDialogs;
import com.quabelix.android.data.DataController;
import com.quabelix.android.data.visual.ObjectAdapter;
import com.quabelix.android.helpers.GuiUtils;
import com.quabelix.android.services.ServerResponseHandler;
import com.quabelix.android.services.ServerTalk;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;

public abstract class ResponseListActivity<T> extends ConfigListActivity
        implements ObjectAdapter.ViewRenderer<T>, ServerResponseHandler {

    public static final String KEY_ARRAY_SELECTED_ITEMS = "key_selected_items";

    /**
     * Intent extra holding a ListView choice mode. When it is absent the mode is CHOICE_MODE_NONE,
     * which leaves the OK and unselect buttons unwired.
     */
    public static final String KEY_CHOICE_MODE = "key_choice_mode";

    // first id used for managed dialogs
    private static final int DIALOG_ID_BASE = 17301504;

    public static enum ActivityDialog {
        EMPTY_LIST, CONNECTION_PROBLEM;

        /**
         * The id of each dialog has to be unique within the whole activity.
         */
        public int getDialogId() {
            // EMPTY_LIST maps to DIALOG_ID_BASE and CONNECTION_PROBLEM to DIALOG_ID_BASE + 1, and
            // getDialogForId reverses this.
            return ordinal() + DIALOG_ID_BASE;
        }
    }

    private ObjectAdapter<T> mAdapter;
    private ServerTalk.WebApi mApi;
    private Button mButtonUnselect;
    private int mChoiceMode;

    private View.OnClickListener mOnButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.li_button_ok:
                Intent resultIntent = new Intent();
                // The subclass decides the result code and extras. By default the checked
                // positions go into KEY_ARRAY_SELECTED_ITEMS with RESULT_OK, and the screen closes
                // either way.
                setResult(onSelectionConfirm(
                        GuiUtils.extractSelectedIndices(mListView),
                        resultIntent), resultIntent);
                finish();
                break;
            case R.id.li_button_unselect:
                for (int i = 0; i < mListView.getCount(); i++) {
                    mListView.setItemChecked(i, false);
                }
                // Nothing is checked now, so the button stays disabled until onListItemClick
                // counts a new check.
                mButtonUnselect.setEnabled(false);
                break;
            }
        }
    };

    private ServerTalk.ResponseContent mLastContent;

    private ListView mListView;

    private LayoutInflater mLayoutInflater;

    private Runnable mShowProgress = new Runnable() {

        @Override
        public void run() {
            // The dialog can be cancelled with back, and cancelling runs mCancelListener, which
            // closes the whole activity rather than just the dialog.
            mProgress = ProgressDialog.show(ResponseListActivity.this,
                    getProgressDialogTitle(), getProgressDialogMessage(),
                    false, true, mCancelListener);
        }
    };

    private final DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            finish();
        }
    };

    private Runnable mHideProgress = new Runnable() {

        @Override
        public void run() {
            // Skipped while finishing, and any exception from dismiss is swallowed, so hiding a
            // dialog whose window is already gone does not bring the screen down.
            if (mProgress != null && !isFinishing())
                try {
                    mProgress.dismiss();
                } catch (Exception e) {
                    // ignored
                }
        }
    };

    private ProgressDialog mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onSetContentView must run first, because onSetViewMode looks up the option buttons in
        // that layout and getListView needs the list it contains.
        onSetContentView();
        onSetViewMode();
        mListView = getListView();
        mAdapter = new ObjectAdapter<T>(this);
        mLayoutInflater = LayoutInflater.from(this);
        setListAdapter(mAdapter);
        // Binding is asynchronous: mApi stays null until mConnection is called back, so subclasses
        // start requests from onApiAvailable rather than here.
        bindService(new Intent(this, ServerTalk.class), mConnection,
                BIND_AUTO_CREATE);

    }

    protected abstract String getEmptyListDialogMessage();

    protected abstract String getEmptyListDialogTitle();

    protected abstract String getProgressDialogMessage();

    protected String getProgressDialogTitle() {
        return "";
    }

    protected void installSearchBox() {
        ViewStub viewStub = (ViewStub) findViewById(R.id.view_list_header);
        // Inflating replaces the stub with the filter layout, so a second call finds no stub and
        // does nothing.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.filter_box);
            viewStub.inflate();
            final EditText edit = (EditText) findViewById(R.id.filterBoxField);
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
                    // Every keystroke re-filters the adapter with the full current text.
                    mAdapter.getFilter().filter(s);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            findViewById(R.id.filterBoxButton).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Clearing the text fires onTextChanged with an empty sequence, which
                            // resets the filter.
                            edit.setText(null);

                        }
                    });
        }
    }

    protected void onSetContentView() {
        setContentView(R.layout.list_common_selection);
    }

    public int getChoiceMode() {
        return mChoiceMode;
    }

    protected abstract void onApiAvailable(ServerTalk.WebApi api);

    protected void onSetViewMode() {
        mChoiceMode = getIntent().getIntExtra(KEY_CHOICE_MODE,
                ListView.CHOICE_MODE_NONE);
        getListView().setChoiceMode(mChoiceMode);
        LinearLayout optionsLayout = (LinearLayout) findViewById(R.id.li_layout_options);
        // Buttons are wired only in a selecting mode. Otherwise mButtonUnselect stays null, which
        // onListItemClick uses to skip its counting.
        if (optionsLayout != null && mChoiceMode != ListView.CHOICE_MODE_NONE) {
            optionsLayout.setVisibility(View.VISIBLE);
            Button buttonOk = (Button) findViewById(R.id.li_button_ok);
            mButtonUnselect = (Button) findViewById(R.id.li_button_unselect);
            if (buttonOk != null) {
                buttonOk.setOnClickListener(mOnButtonClick);
                if (mButtonUnselect != null) {
                    mButtonUnselect.setVisibility(View.VISIBLE);
                    mButtonUnselect.setEnabled(false);
                    mButtonUnselect.setOnClickListener(mOnButtonClick);

                }
            }
        }
    }

    protected int onSelectionConfirm(int[] positions, Intent intent) {
        intent.putExtra(KEY_ARRAY_SELECTED_ITEMS, positions);
        return RESULT_OK;
    }

    private static ActivityDialog getDialogForId(int id) {
        // Reverses getDialogId: an id of DIALOG_ID_BASE + 1 gives ordinal 1, CONNECTION_PROBLEM.
        // Any other id matches no ordinal and gives null, so onCreateDialog returns null for it
        // and onPrepareDialog only calls super.
        final int ordinal = id - DIALOG_ID_BASE;
        for (ActivityDialog dialog : ActivityDialog.values()) {
            if (dialog.ordinal() == ordinal) {
                return dialog;
            }
        }
        return null;
    }

    protected T getItemForPos(int pos) {
        return mAdapter.getItemAt(pos);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog retDialog = null;
        final ActivityDialog dialog = getDialogForId(id);
        if (dialog != null) {
            switch (dialog) {
            case EMPTY_LIST:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                // onPrepareDialog overwrites these texts with the subclass title and message
                // before every show.
                builder.setMessage("null");
                builder.setTitle("null");
                builder.setPositiveButton(android.R.string.ok, null);
                retDialog = builder.create();
                retDialog
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface arg0) {
                                onDialogDismissed(dialog);
                            }
                        });
                break;
            case CONNECTION_PROBLEM:
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setCancelable(false);
                builder1.setIcon(android.R.drawable.ic_dialog_alert);
                builder1.setMessage(getResources().getString(
                        R.string.connection_problem));
                builder1.setTitle(getResources().getString(R.string.problem));
                builder1.setPositiveButton(android.R.string.ok, null);

                retDialog = builder1.create();
                retDialog
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface arg0) {
                                onDialogDismissed(dialog);
                            }
                        });
                break;
            }

        }
        return retDialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        ActivityDialog managedDialog = getDialogForId(id);
        if (managedDialog != null) {
            switch (managedDialog) {
            case EMPTY_LIST:
                AlertDialog alertDialog = (AlertDialog) dialog;
                // Refreshed on each show because a managed dialog is created once and then reused,
                // while the subclass strings may differ between shows.
                alertDialog.setTitle(getEmptyListDialogTitle());
                alertDialog.setMessage(getEmptyListDialogMessage());
                break;
            default:
            }

        }
        super.onPrepareDialog(id, dialog);
    }

    // called when a managed dialog is dismissed; subclasses may override
    protected void onDialogDismissed(ActivityDialog dialog) {

    }

    protected void showManagedDialog(final ActivityDialog dialog) {
        // Passes the id from getDialogId, which onCreateDialog and onPrepareDialog map back
        // through getDialogForId.
        GuiUtils.showSafeDialog(this, dialog.getDialogId());
    }

    protected void showManagedServerErrorDialog(ServerTalk.ResponseContent content) {
        CommonDialogs.showUnexpectedServerResponse(this, mApi, content, false);
    }

    @Override
    public void onServerResponse(ServerTalk.WebApiMethod method, boolean success,
            ServerTalk.ResponseContent content) {
    }

    protected void showProgress(final boolean show) {
        try {
            if (show) {
                // Both paths post to the UI thread, so this can be called from response callbacks
                // running on other threads.
                runOnUiThread(mShowProgress);
            } else {
                runOnUiThread(mHideProgress);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mApi = (ServerTalk.WebApi) service;
            // The binder is cast straight to WebApi and handed to the subclass on the main thread,
            // where service connection callbacks arrive.
            onApiAvailable(mApi);
        }
    };

    @Override
    protected void onDestroy() {
        // Unbinds before the superclass teardown, pairing the bindService call in onCreate.
        unbindService(mConnection);
        super.onDestroy();
    }

    protected ObjectAdapter<T> getObjectAdapter() {
        return mAdapter;
    }

    public ServerTalk.WebApi getApi() {
        return mApi;
    }

    protected boolean isApiAvailable() {
        return mApi != null;
    }

    protected ArrayList<T> handleStandardListResponse(boolean success,
            ServerTalk.ResponseContent content, JSONArray jsonArray,
            Class<T> dataType) {
        return stdListResponse(success, content,
                DataController.responseToTypedList(jsonArray, dataType));
    }

    /**
     * Only parses: unlike handleStandardListResponse, it ignores success, leaves the progress
     * dialog, adapter and dialogs untouched, and returns the parsed list. A null key parses the
     * whole content instead of one named array.
     */
    public ArrayList<T> handleStandardListResponseOnlyArray(boolean success,
            ServerTalk.ResponseContent content, Class<T> dataType, String key) {
        DataController.TypedListResult<T> list = (key != null) ? DataController
                .responseToTypedList(content, key, dataType)
                : DataController.responseToTypedList(
                        content, dataType);
        return list.list;
    }

    protected ArrayList<T> handleStandardListResponse(boolean success,
            ServerTalk.ResponseContent content, Class<T> dataType, String key) {
        DataController.TypedListResult<T> list = (key != null) ? DataController
                .responseToTypedList(content, key, dataType)
                : DataController.responseToTypedList(
                        content, dataType);
        return stdListResponse(success, content, list);
    }

    private ArrayList<T> stdListResponse(boolean success,
            ServerTalk.ResponseContent content,
            DataController.TypedListResult<T> list) {

        // The progress dialog is hidden first, whatever the outcome.
        showProgress(false);
        if (success) {
            // There are three outcomes. A parsed list goes to the adapter and is returned, even
            // when empty, after the empty-list dialog. A failed parse shows the server-error
            // dialog, and a failed request shows the connection dialog. Both failures return null
            // and leave the adapter as it was.
            if (list.result) {
                updateAdapterList(list.list);
                if (list.list.isEmpty()) {
                    showManagedDialog(ActivityDialog.EMPTY_LIST);
                }
                return list.list;
            } else {
                showManagedServerErrorDialog(content);
            }
        } else {
            showManagedDialog(ActivityDialog.CONNECTION_PROBLEM);
        }
        return null;
    }

    protected void updateAdapterList(final Collection<T> collection) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The collection is read later on the UI thread, so callers should not change it
                // after this call. Fast scroll turns on above 20 items: 21 items enable it and 20
                // do not.
                mAdapter.setRange(collection);
                getListView().setFastScrollEnabled(collection.size() > 20);
            }
        });
    }

    @Override
    public final View renderView(T element, int pos, View row, ViewGroup parent) {
        // Null when the list's choice mode is none, in which case every row renders as unchecked.
        SparseBooleanArray checkedPositions = mListView
                .getCheckedItemPositions();
        boolean isChecked = checkedPositions != null
                && checkedPositions.get(pos);
        return renderView(element, pos, isChecked, row, parent, mLayoutInflater);
    }

    public static <K extends View> K findViewById(View root, int i) {
        try {
            // The cast is unchecked. An exception from the lookup, such as one from a null root,
            // yields null instead.
            return (K) root.findViewById(i);
        } catch (Exception e) {
            return null;
        }
    }

    protected abstract View renderView(T element, int pos,
            boolean existOnContext, View row, ViewGroup parent,
            LayoutInflater inflater);

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (mButtonUnselect != null) {
            SparseBooleanArray checkedPositions = mListView
                    .getCheckedItemPositions();
            // The sparse array can hold false entries for rows that were unchecked, so true values
            // are counted rather than taking its size. Unselect is enabled only while that count
            // is above zero.
            final int arraySize = checkedPositions.size();
            int selectedItemsNumber = 0;
            for (int i = 0; i < arraySize; i++) {
                if (checkedPositions.valueAt(i)) {
                    selectedItemsNumber++;
                }
            }
            mButtonUnselect.setEnabled(selectedItemsNumber > 0 ? true : false);
            mListView.setItemChecked(position, checkedPositions.get(position));
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

}
