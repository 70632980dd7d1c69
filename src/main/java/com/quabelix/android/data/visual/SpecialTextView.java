package com.quabelix.android.data.visual;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

public class SpecialTextView extends TextView {

    public static final String TAG = "SpecialTextView";


    private OnEllipsizeResultListener mListener;
    private int mMaxLines;


    public SpecialTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SpecialTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpecialTextView(Context context) {
        super(context);
    }


    public void setEllipsizeListener(OnEllipsizeResultListener l) {
        mListener = l;
    }

    /**
     * False means the next layout pass should report the ellipsize result. Each new text resets
     * it, so the listener fires once per text.
     */
    private boolean mDisableEvent;
    @Override
    public void setText(CharSequence text, BufferType type) {
        mDisableEvent = false;
        super.setText(text, type);
    }

    @Override
    public void setMaxLines(int maxlines) {
        mMaxLines = maxlines;
        super.setMaxLines(maxlines);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // A changed layout reports again even after the result for this text was already sent.
        if(!mDisableEvent || changed) {
            mDisableEvent = true;
            if(mListener != null) {
                Layout layout = getLayout();
                int linecount = layout.getLineCount();
                boolean didcut = false;

                // Text counts as cut when it needs more lines than mMaxLines, or when its last
                // line ends in an ellipsis. With zero lines it reports false.
                if(linecount > 0) {
                    if (linecount > mMaxLines) {
                        didcut = true;
                    } else {
                        if (layout.getEllipsisCount(linecount - 1) > 0) {
                            didcut = true;
                        }
                    }
                }

                // Also called with false, so listeners can clear an earlier cut state.
                mListener.onEllipsizeResult(didcut);
            }
        }
    }

    public static interface OnEllipsizeResultListener {
        void onEllipsizeResult(boolean didEllipsize);
    }
}
