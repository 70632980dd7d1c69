/*
 * Shows the image named by the intent's data string inside a zoomable WebView, with an optional
 * text overlay built from a PhotoRecord extra. The overlay is visible at start and fades out after
 * VIS_DURATION. Any touch over the WebView, seen by OwnedLayout, fades it back in and restarts
 * that timer. The handler, the hide runnable and the two alpha animations are shared by the
 * layout, the listener and onCreate. onDestroy cancels the pending hide and tears down the
 * WebView.
 */
package com.quabelix.android.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quabelix.android.R;
import com.quabelix.android.data.PhotoRecord;

public class PreviewImageActivity extends ConfigActivity {

    private class OwnedLayout extends LinearLayout {

        protected OwnedLayout(Context context) {
            super(context);
        }

        protected OwnedLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Only observes the touch: it returns whatever LinearLayout would, so the gesture still
         * reaches the WebView for scrolling and zooming. Removing before posting keeps at most one
         * pending hide, so the text stays up until 3000 ms after the last touch.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (mHasData) {
                if (mText.getVisibility() != VISIBLE) {
                    mText.startAnimation(mShow);
                    mText.setVisibility(VISIBLE);
                }
                mHandler.removeCallbacks(mHideText);
                mHandler.postDelayed(mHideText, VIS_DURATION);
            }
            return super.onInterceptTouchEvent(ev);
        }
    }

    private static final int ANIM_DURATION = 500;
    public static final String KEY_PHOTO_RECORD = "description";
    private static final int VIS_DURATION = 3000;

    private Handler mHandler;
    private boolean mHasData;

    private Animation mHide;
    private final Animation.AnimationListener mHideAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {
            // INVISIBLE keeps the text's layout space. GONE is used only when there is no record
            // to show.
            mText.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    };
    private final Runnable mHideText = new Runnable() {

        @Override
        public void run() {
            mText.startAnimation(mHide);
        }
    };;

    private Animation mShow;
    private TextView mText;
    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preview_image_activity);

        mText = (TextView) findViewById(R.id.preview_textview_description);
        PhotoRecord photoRecord = getIntent().getParcelableExtra(
                KEY_PHOTO_RECORD);

        if (photoRecord != null) {
            StringBuilder data = new StringBuilder();
            data.append("Author: ").append(photoRecord.getAuthor()).append('\n')
                    .append("Date: ").append(photoRecord.getDate()).append('\n')
                    .append("Description: ")
                    .append(photoRecord.getDescription());

            mText.setText(data.toString());
            // Marks that there is overlay text, which lets OwnedLayout bring it back on touch.
            // With no record the view is GONE, and touches leave it alone.
            mHasData = true;
        } else {
            mHasData = false;
            mText.setVisibility(View.GONE);
        }

        mWebView = new WebView(getApplication());
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mWebView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Wide viewport with overview mode lets the 100%-wide image fit the screen on first load,
        // and the built-in controls allow pinch zoom. Both the app cache and the load cache are
        // switched off.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setAppCacheEnabled(false);
        mWebView.getSettings()
                .setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setScrollbarFadingEnabled(true);

        LinearLayout wl = (LinearLayout) findViewById(R.id.preview_layout_webview);
        OwnedLayout ol = new OwnedLayout(this);
        ol.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The WebView sits inside OwnedLayout so that the layout sees every touch before the
        // WebView does.
        ol.addView(mWebView);
        wl.addView(ol);
        // the image address is HTML-escaped so it cannot break out of the attribute
        mWebView.loadDataWithBaseURL("about:blank",
                "<img src=\"" + TextUtils.htmlEncode(String.valueOf(getIntent().getDataString()))
                        + "\"  width=\"100%" + "\"/>", "text/html", "utf-8",
                null);

        mShow = new AlphaAnimation(0.0f, 1.0f);
        mShow.setDuration(ANIM_DURATION);
        mHide = new AlphaAnimation(1.0f, 0.0f);
        mHide.setDuration(ANIM_DURATION);
        mHide.setAnimationListener(mHideAnimationListener);
        mHandler = new Handler();
        // Starts the first countdown, so the initial text fades after 3000 ms even if the screen
        // is never touched.
        mHandler.postDelayed(mHideText, VIS_DURATION);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any pending hide so that mHideText cannot run against the destroyed activity.
        mHandler.removeCallbacks(mHideText);
        // The WebView is hidden, its cache cleared and it is detached from its OwnedLayout parent
        // before destroy() releases it.
        mWebView.setVisibility(View.GONE);
        mWebView.clearCache(true);
        ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        mWebView.destroy();
        mWebView = null;
    }

}
