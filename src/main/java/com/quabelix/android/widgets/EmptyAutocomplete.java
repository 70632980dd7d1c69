package com.quabelix.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class EmptyAutocomplete extends AutoCompleteTextView {

    private int threshold = 0;

    public EmptyAutocomplete(Context context) {
        super(context);
    }

    public EmptyAutocomplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyAutocomplete(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean enoughToFilter() {
        // A threshold of zero lets filtering run on empty text, so suggestions can appear before
        // anything is typed.
        if (threshold == 0) {
            return true;
        }
        return super.enoughToFilter();
    }

    @Override
    public void setThreshold(int threshold) {
        // Negative values are clamped to zero, which turns on empty-text filtering.
        if (threshold < 0) {
            this.threshold = 0;
        } else {
            this.threshold = threshold;
        }
    }

    @Override
    public int getThreshold() {
        return threshold;
    }
}
