/*
 * Extends Spinner so that, when its adapter is Filterable, a click opens an AlertDialog with a
 * text filter field and a list instead of the normal popup. Each edit of the field runs the
 * adapter's Filter, and tapping a row records that item and dismisses the dialog. Dismissal runs
 * the filter once more with a null constraint. When that pass completes, the recorded item is
 * looked up by reference in the adapter, selected and reported as an item click. An optional title
 * and hint, taken from XML attributes or the setters, decorate the dialog.
 */
package com.quabelix.android.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.quabelix.android.R;

public class SpinnerEx extends Spinner {

    // Original spinner does not have hint and title definition for the popup
    private CharSequence mPopupHint;
    private CharSequence mPopupTitle;
    /**
     * Set by setAdapter, and non-null exactly when the current adapter is Filterable; a non-null
     * value switches clicks to the filter dialog.
     */
    private Filter mFilter;

    /**
     * Reads no styled attributes, so title and hint stay null until the setters are called.
     */
    public SpinnerEx(Context context, int mode) {
        super(context, mode);
    }

    public SpinnerEx(Context context) {
        this(context, null);
    }

    public SpinnerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 1 of the SpinnerEx styleable is used as the title and index 0 as the hint; the
        // TypedArray is recycled right after reading, as the framework requires.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpinnerEx);
        setPopupTitle(a.getText(1));
        setPopupHint(a.getText(0));
        a.recycle();
    }

    public CharSequence getPopupHint() {
        return mPopupHint;
    }

    public void setPopupHint(CharSequence popupHint) {
        this.mPopupHint = popupHint;
    }

    public void setPopupHint(int resId) {
        setPopupHint(getResources().getText(resId));
    }

    public void setPopupTitle(CharSequence popupTitle) {
        this.mPopupTitle = popupTitle;
    }

    public void setPopupTitle(int resId) {
        setPopupTitle(getResources().getText(resId));
    }

    @Override
    public boolean performClick() {
        // With a filter, the custom dialog replaces the standard Spinner popup and the click
        // counts as handled.
        if (null != mFilter) {
            showSelectionDialog();
            return true;
        } else {
            return super.performClick();
        }
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // The filter is refreshed on every adapter change, so a filter from a previous adapter is
        // not kept.
        super.setAdapter(adapter);
        if (adapter instanceof Filterable) {
            mFilter = ((Filterable) adapter).getFilter();
        } else {
            mFilter = null;
        }
    }

    private void showSelectionDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        // One-element arrays let the anonymous listeners below share and change the picked item
        // and a flag telling whether the dialog has been dismissed.
        final Object[] selection = new Object[1];
        final boolean[] completion = new boolean[1];
        if (!TextUtils.isEmpty(mPopupTitle)) {
            b.setTitle(mPopupTitle);
        }
        final Filter.FilterListener filterListener = new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                // Filter passes started by typing complete while the flag is still false and are
                // ignored. Only a completion after dismissal, with an item picked, reaches the
                // selection step, so Cancel selects nothing.
                if (null == selection[0] || !completion[0]) {
                    return;
                }
                final SpinnerAdapter adapter = getAdapter();
                if (null == adapter) {
                    return;
                }
                final int itemCount = adapter.getCount();
                int selectedIndex = -1;
                // The item is matched by reference rather than by position, because the tapped
                // position belonged to the filtered list, which may differ from the adapter's
                // contents after the final pass; if the item is absent, nothing is selected.
                for (int i = 0; i < itemCount; i++) {
                    if (adapter.getItem(i) == selection[0]) {
                        selectedIndex = i;
                        break;
                    }
                }
                if (-1 != selectedIndex) {
                    setSelection(selectedIndex);
                    // The item click is reported with a null view, using the adapter's id for the
                    // found position.
                    performItemClick(null, selectedIndex, adapter.getItemId(selectedIndex));
                }
            }
        };
        final SpinnerAdapter adapter = getAdapter();
        View content = LayoutInflater.from(getContext()).inflate(R.layout.popup_spinner_ex, null);
        b.setView(content);
        b.setNegativeButton(android.R.string.cancel, null);
        final AlertDialog dlg = b.create();
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The flag is set before the null-constraint pass starts, so only that pass
                    // can apply the selection.
                    final Filter filter = mFilter;
                    if (null != filter) {
                        completion[0] = true;
                        filter.filter(null, filterListener);
                    }
                }
            });
        final EditText etxt_filter = (EditText)content.findViewById(R.id.edit_text_filter);
        ImageButton btn_hide_keyboard = (ImageButton)content.findViewById(R.id.image_button_hide_input_method);
        ListView list_spinner = (ListView)content.findViewById(R.id.list_view_spinner_list);
        // Wraps the spinner's own adapter, so the dialog list shows its drop-down rows and follows
        // its data as the filter narrows it.
        list_spinner.setAdapter(new AdapterWrapper(adapter));
        list_spinner.setFastScrollEnabled(true);
        list_spinner.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The item object is kept, not the position, and the keyboard is hidden before
                    // the dialog is dismissed.
                    selection[0] = adapter.getItem(position);
                    InputMethodManager inputMgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMgr.hideSoftInputFromWindow(etxt_filter.getWindowToken(), 0);
                    dlg.dismiss();
                }
            });
        btn_hide_keyboard.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    InputMethodManager inputMgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMgr.hideSoftInputFromWindow(etxt_filter.getWindowToken(), 0);
                }
            });
        if (!TextUtils.isEmpty(mPopupHint)) {
            etxt_filter.setHint(mPopupHint);
        }
        etxt_filter.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    final Filter filter = mFilter;
                    if (null != filter) {
                        // Each edit refilters the adapter; the listener gets the result but
                        // returns early while the dialog is still open.
                        filter.filter(s.toString(), filterListener);
                    }
                }
            });

        dlg.show();
    }

    // Shows the drop-down views of the wrapped SpinnerAdapter in a ListView, delegating calls to it
    private static final class AdapterWrapper extends BaseAdapter {

        private final SpinnerAdapter adapter;

        public AdapterWrapper(SpinnerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers are registered directly on the wrapped adapter, so its change
            // notifications after filtering refresh the dialog list.
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows use the wrapped adapter's drop-down view, matching how items appear in the
            // normal spinner popup.
            return adapter.getDropDownView(position, convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        public boolean isEmpty() {
            return adapter.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // SpinnerAdapter declares no enabled checks, so only a wrapped BaseAdapter is asked;
            // otherwise every item counts as enabled.
            if (adapter instanceof BaseAdapter) {
                return ((BaseAdapter)adapter).areAllItemsEnabled();
            }
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            if (adapter instanceof BaseAdapter) {
                return ((BaseAdapter)adapter).isEnabled(position);
            }
            return true;
        }
    }
}
