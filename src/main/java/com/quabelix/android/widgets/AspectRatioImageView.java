package com.quabelix.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Put constraints to problematic behavior of {@link ImageView} in View.WRAP_CONTENT mode */
public class AspectRatioImageView extends ImageView {

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When image size is not loaded, use default behavior
        if (getDrawable() == null || getDrawable().getIntrinsicWidth() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Image is present: put constraint with aspect ratio preserved
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is the width scaled by the drawable's intrinsic ratio. For example, a 200x100
        // image in a 300px width gives 300 * 100 / 200 = 150. Multiplying first means integer
        // division truncates only once.
        setMeasuredDimension(width, width * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth());
    }
}
