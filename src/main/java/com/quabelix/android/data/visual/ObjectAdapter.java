package com.quabelix.android.data.visual;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A list adapter over plain objects whose rows come from a ViewRenderer. The renderer may also be
 * a ViewSelector (view types and enabled rows), a ViewCompleteRenderer (its own drop-down views)
 * and an AdapterFilter (its own filtering); the adapter checks each with instanceof.
 */
public class ObjectAdapter<T> extends BaseAdapter implements Filterable {

    public interface ViewRenderer<T> {
        View renderView(T item, int position, View convertView, ViewGroup parent);
    }

    public interface ViewSelector<T> extends ViewRenderer<T> {
        boolean areAllItemsEnabled();

        boolean isRenderedViewClickable(T item, int position);

        int getRenderedViewsTypeCount();

        /**
         * Must stay below getRenderedViewsTypeCount.
         */
        int getRenderedViewType(T item, int position);
    }

    public interface ViewCompleteRenderer<T> extends ViewSelector<T> {
        View renderDropDownView(T item, int position, View convertView, ViewGroup parent);
    }

    public interface AdapterFilter<T> {
        /**
         * Runs on the filter's worker thread. The pattern is never null ("" clears the filter).
         */
        List<T> doFiltering(CharSequence pattern, List<T> source);
    }

    private final ViewRenderer<T> mRenderer;
    private final boolean mFilterable;
    /**
     * Both lists are replaced, never changed in place, so the filter thread can read mAll safely.
     */
    private volatile List<T> mAll = Collections.emptyList();
    private List<T> mShown = mAll;
    private CharSequence mConstraint = "";
    private Filter mFilter;

    public ObjectAdapter(ViewRenderer<T> renderer) {
        this(renderer, true);
    }

    /**
     * With filterable false, getFilter returns null, so a SpinnerEx shows its plain popup instead
     * of the search dialog. Both callers that pass false show the adapter in a widget that never
     * filters.
     */
    public ObjectAdapter(ViewRenderer<T> renderer, boolean filterable) {
        mRenderer = renderer;
        mFilterable = filterable;
    }

    /**
     * Copies the items, shows them and refreshes the views. An active filter is applied again to
     * the new items.
     */
    public void setRange(Collection<T> items) {
        mAll = new ArrayList<T>(items);
        mShown = mAll;
        notifyDataSetChanged();
        if (mConstraint.length() > 0 && mFilterable) {
            getFilter().filter(mConstraint);
        }
    }

    public void clear() {
        mAll = Collections.emptyList();
        mShown = mAll;
        notifyDataSetChanged();
    }

    /**
     * All items from the last setRange, whatever the filter currently shows. Read only.
     */
    public List<T> getItems() {
        return Collections.unmodifiableList(mAll);
    }

    /**
     * Positions refer to the rows shown, i.e. after filtering.
     */
    public T getItemAt(int position) {
        return mShown.get(position);
    }

    @Override
    public int getCount() {
        return mShown.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mRenderer.renderView(getItemAt(position), position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (mRenderer instanceof ViewCompleteRenderer) {
            return ((ViewCompleteRenderer<T>) mRenderer).renderDropDownView(getItemAt(position), position, convertView, parent);
        }
        return getView(position, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        if (mRenderer instanceof ViewSelector) {
            return Math.max(1, ((ViewSelector<T>) mRenderer).getRenderedViewsTypeCount());
        }
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (mRenderer instanceof ViewSelector) {
            return ((ViewSelector<T>) mRenderer).getRenderedViewType(getItemAt(position), position);
        }
        return 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        if (mRenderer instanceof ViewSelector) {
            return ((ViewSelector<T>) mRenderer).areAllItemsEnabled();
        }
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        if (mRenderer instanceof ViewSelector) {
            return ((ViewSelector<T>) mRenderer).isRenderedViewClickable(getItemAt(position), position);
        }
        return true;
    }

    /**
     * Uses the renderer's doFiltering when it is an AdapterFilter, otherwise keeps the items whose
     * toString contains the pattern, ignoring case. A null pattern counts as "" and shows all
     * items. Null when the adapter was built as not filterable.
     */
    @Override
    public Filter getFilter() {
        if (!mFilterable) {
            return null;
        }
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    CharSequence pattern = constraint == null ? "" : constraint;
                    List<T> source = mAll;
                    List<T> result = doFiltering(pattern, source);
                    FilterResults results = new FilterResults();
                    results.values = new Object[] { pattern, source, result };
                    results.count = result.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    Object[] values = (Object[]) results.values;
                    // A result computed from items replaced meanwhile by setRange is dropped;
                    // setRange has already started a new pass.
                    if (values[1] != mAll) {
                        return;
                    }
                    mConstraint = (CharSequence) values[0];
                    mShown = (List<T>) values[2];
                    notifyDataSetChanged();
                }
            };
        }
        return mFilter;
    }

    private List<T> doFiltering(CharSequence pattern, List<T> source) {
        if (mRenderer instanceof AdapterFilter) {
            return ((AdapterFilter<T>) mRenderer).doFiltering(pattern, source);
        }
        if (pattern.length() == 0) {
            return source;
        }
        String lowercasePattern = pattern.toString().toLowerCase(Locale.getDefault());
        List<T> out = new ArrayList<T>();
        for (T item : source) {
            if (String.valueOf(item).toLowerCase(Locale.getDefault()).contains(lowercasePattern)) {
                out.add(item);
            }
        }
        return out;
    }
}
