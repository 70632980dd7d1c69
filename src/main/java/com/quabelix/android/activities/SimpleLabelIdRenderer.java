/*
 * Renders LabeledID items as single-line text rows for an ObjectAdapter and filters them by name.
 * renderView always uses the platform spinner item layout, while renderDropDownView uses the
 * layout given to the constructor, which defaults to the same one. Every item shares one view type
 * and is enabled and clickable.
 */
package com.quabelix.android.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabelix.android.data.LabeledID;
import com.quabelix.android.data.visual.ObjectAdapter;

import java.util.ArrayList;
import java.util.List;

public final class SimpleLabelIdRenderer implements ObjectAdapter.ViewCompleteRenderer<LabeledID>, ObjectAdapter.AdapterFilter<LabeledID> {
    /**
     * Any layout given here must contain android.R.id.text1, which renderItem fills with the name.
     */
    private int dropdownViewLayoutRes;


    public SimpleLabelIdRenderer() {
        this(android.R.layout.simple_spinner_item);
    }

    public SimpleLabelIdRenderer(int dropdownLayoutRes) {
        this.dropdownViewLayoutRes = dropdownLayoutRes;
    }

    @Override
    public View renderView(LabeledID item, int pos, View convertView, ViewGroup parent) {
        return renderItem(item, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View renderDropDownView(LabeledID item, int pos, View convertView, ViewGroup parent) {
        return renderItem(item, convertView, parent, dropdownViewLayoutRes);
    }

    private View renderItem(LabeledID item, View convertView, ViewGroup parent, int layoutResId) {
        // A recycled convertView is reused as is; only a missing one is inflated with the
        // requested layout.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // If the Dropdown's selected field is different from the normal one, apply it here
            convertView = inflater.inflate(layoutResId, parent, false);
        }

        TextView tv = convertView.findViewById(android.R.id.text1);
        tv.setText(item.getName());
        return convertView;
    }

    @Override
    public int getRenderedViewType(LabeledID item, int pos) {
        // Always type 0, matching the count of 1 below.
        return 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getRenderedViewsTypeCount() {
        return 1;
    }

    @Override
    public boolean isRenderedViewClickable(LabeledID item, int pos) {
        return true;
    }


    @Override
    public List<LabeledID> doFiltering(CharSequence pattern, List<LabeledID> source) {
        List<LabeledID> out;

        // An empty pattern returns the source list itself. Otherwise matching is a
        // case-insensitive substring test after trimming: the pattern an keeps Daniel and ANNA,
        // and a pattern of only spaces trims to empty and keeps every item in a new list.
        if (pattern.length() > 0) {
            final String lowercasePattern = pattern.toString().trim().toLowerCase();
            out = new ArrayList<>(source.size());
            for (LabeledID e : source) {
                if (e.getName().toLowerCase().contains(lowercasePattern)) {
                    out.add(e);
                }
            }
        } else {
            out = source;
        }

        return out;
    }
}
