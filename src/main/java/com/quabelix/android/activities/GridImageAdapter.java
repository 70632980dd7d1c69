package com.quabelix.android.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.quabelix.android.R;
import com.quabelix.android.helpers.GuiUtils;
import com.quabelix.android.widgets.FileAccessUtils;
import com.quabelix.android.widgets.SquaredImageView;

import java.util.ArrayList;

/**
 * GridView adapter showing one square, center-cropped thumbnail per picture URI, in list order.
 */
public class GridImageAdapter extends BaseAdapter {
    /**
     * Used when the grid's column width is not known yet.
     */
    private static final int DEFAULT_THUMBNAIL_DP = 96;

    private final Context mContext;
    private final ArrayList<Uri> mUris;

    /**
     * The list is kept, not copied, so it must not change while the grid shows it.
     */
    public GridImageAdapter(Context context, ArrayList<Uri> uris) {
        mContext = context;
        mUris = uris;
    }

    @Override
    public int getCount() {
        return mUris == null ? 0 : mUris.size();
    }

    @Override
    public Object getItem(int position) {
        return mUris.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = (ImageView) convertView;
        if (view == null) {
            view = new SquaredImageView(mContext);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        int size = parent instanceof GridView ? ((GridView) parent).getColumnWidth() : 0;
        if (size <= 0) {
            size = GuiUtils.dpToPix(mContext, DEFAULT_THUMBNAIL_DP);
        }
        Uri uri = mUris.get(position);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = getSampleSize(uri, size);
        Bitmap bitmap = FileAccessUtils.getBitmapFromUri(uri, options);
        // An unreadable picture shows the error colour instead of the previous thumbnail.
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            view.setImageResource(R.color.dark_gray);
        }
        return view;
    }

    /**
     * The largest power of two that keeps the shorter side at least size pixels, so a 4000x3000
     * photo in a 300 px cell is decoded at 1/8 (500x375). 1 when the bounds cannot be read.
     */
    private static int getSampleSize(Uri uri, int size) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        FileAccessUtils.getBitmapFromUri(uri, bounds);
        int shorter = Math.min(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        while (shorter > 0 && shorter / (sample * 2) >= size) {
            sample *= 2;
        }
        return sample;
    }
}
