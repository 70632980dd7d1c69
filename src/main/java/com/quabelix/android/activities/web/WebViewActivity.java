package com.quabelix.android.activities.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.activities.ConfigActivity;

/**
 * Base activity that shows one page, posted or fetched by GET. Windows the page opens are hosted
 * as child web views of mWebview.
 */
@SuppressWarnings({ "deprecation", "javadoc" })
public abstract class WebViewActivity extends ConfigActivity
{
	protected WebView mWebview;
	protected Context mContext;
	private CookieSyncManager mCookieSyncMgr;
	protected Button mExit;
	public static final int MENU_EXIT = Menu.FIRST;
	private boolean mBack;

	@Override
	protected void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		mBack = false;

		// Must run before the findViewById calls below, which need its layout.
		setupLayout();
		mContext = this;
		// Sync Cookie
		mCookieSyncMgr = CookieSyncManager.createInstance( this );
		mCookieSyncMgr.startSync();

		// Cookie acceptance is set before the first page load at the end of onCreate.
		final CookieManager cookieManager = CookieManager.getInstance();

		cookieManager.setAcceptCookie( true );

		mExit = ( Button ) findViewById( R.id.web_exit_button );
		mWebview = ( WebView ) findViewById( R.id.web_view_screen );

		setupOnClicks();

		// Subclass hook that runs after the views exist but before the settings and the first
		// load. Anything it reads is therefore ready for getPostData and getPostUrl.
		afterViewCreatedActions();

		mWebview.setWebChromeClient( new MyChromeClient() );

		final WebSettings settings = mWebview.getSettings();
		settings.setJavaScriptEnabled( true );
		settings.setJavaScriptCanOpenWindowsAutomatically( true );
		// With multiple windows supported, window.open goes to MyChromeClient.onCreateWindow
		// instead of replacing the current page.
		settings.setSupportMultipleWindows( true );
		settings.setAppCacheEnabled( false );

		onPrepareWebView( mWebview );

		// This is the last step of onCreate, so all subclass setup is done before the first
		// request.
		reloadWebView();

	}

	/**
	 * Reloads the web view based on {@link #getPostUrl()}.
	 */
	protected void reloadWebView()
	{
		String url, postData;

		// Any exception from the subclass hooks finishes the activity and shows a toast instead of
		// crashing. The toast uses the application context because the activity is finishing.
		try
		{
			// fetch the URL, or throw an exception if we can't figure it out
			postData = getPostData();
			url = getPostUrl();
		}
		catch ( final Exception e )
		{
			RB.handledException( e );
			finish();
			Toast.makeText( MyApplication.getInstance(), R.string.application_internals_setup, Toast.LENGTH_LONG )
					.show();
			return;
		}

		// Null post data means a plain GET. Otherwise the data is sent as the POST body, encoded
		// in the platform default charset.
		if ( postData != null )
			mWebview.postUrl( url, postData.getBytes() );
		else
			mWebview.loadUrl( url );

	}

	private void setupOnClicks()
	{
		mExit.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( final View view )
			{
				finish();
			}

		} );
	}

	/**
	 * Subclasses can override this to setup their content views with a custom activity layout. Subclasses who call the
	 * super-implementation must provide the following id directly in their layout file:
	 * <ul>
	 * <li>{@link R.id#web_view_screen}: web view</li>
	 * <li>{@link R.id#web_exit_button}: exit button</li>
	 * </ul>
	 */
	protected void setupLayout()
	{
		setContentView( R.layout.web_view );
	}

	// Does nothing if the current layout has no viewstub_header stub.
	protected final void installHeader( final int layoutId )
	{
		final ViewStub stub = ( ViewStub ) findViewById( R.id.viewstub_header );
		if ( stub != null )
		{
			stub.setLayoutResource( layoutId );
			stub.inflate();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Resetting here lets back navigation go through web history again after a resume.
		mBack = false;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown( final int keyCode, final KeyEvent event )
	{
		WebView v_webview = null;
		try
		{
			// The newest child web view from onCreateWindow handles back first. With no children,
			// or a last child that is not a WebView, the main view is used.
			v_webview = ( WebView ) mWebview.getChildAt( mWebview.getChildCount() - 1 );
		}
		catch ( Throwable t )
		{}
		if ( v_webview == null )
			v_webview = mWebview;
		// Back steps through web history before the activity handles the key.
		if ( ( keyCode == KeyEvent.KEYCODE_BACK ) && v_webview.canGoBack() && !mBack )
		{
			v_webview.goBack();
			return true;
		}
		return super.onKeyDown( keyCode, event );
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu( final Menu menu )
	{
		menu.add( Menu.NONE, MENU_EXIT, Menu.NONE, R.string.menu_close ).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT );

		return true;
	}

	@Override
	public boolean onOptionsItemSelected( final MenuItem item )
	{
		switch ( item.getItemId() )
		{
			case MENU_EXIT:
				finish();
				return true;
		}
		return super.onOptionsItemSelected( item );
	}

	/**
	 * Opens windows requested by pages as child web views of {@link #mWebview}.
	 */
	final class MyChromeClient extends WebChromeClient
	{

		@SuppressLint("NewApi")
		@Override
		public boolean onCreateWindow( final WebView view, final boolean isDialog, final boolean isUserGesture,
				final Message resultMsg )
		{
			mCookieSyncMgr.startSync();
			CookieManager cookieManager = null;
			cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie( true );
			// Each new window becomes a child of mWebview with the same script and window
			// settings. It reuses this client, so windows it opens nest the same way.
			WebView newWebView = new WebView( mContext );
			newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically( true );
			newWebView.getSettings().setSupportMultipleWindows( true );
			newWebView.getSettings().setJavaScriptEnabled( true );
			newWebView.setWebChromeClient( this );
			mWebview.addView( newWebView );
			// Hands the new view back to the page through the transport message. Returning true
			// tells WebView that the window was created.
			WebView.WebViewTransport transport = ( WebView.WebViewTransport ) resultMsg.obj;
			transport.setWebView( newWebView );
			resultMsg.sendToTarget();

			return true;
		}

		@Override
		public void onCloseWindow( final WebView window )
		{
			// Removes the child web view of the window that was closed.
			mWebview.removeView( window );
		}

		@Override
		public void onProgressChanged( final WebView view, final int newProgress )
		{
			onProgressChangedActivity( view, newProgress, MyChromeClient.this );
		}
	}

	/**
	 * Subclasses can override this to change some things on the web view after its creation.
	 */
	protected void onPrepareWebView( final WebView webview )
	{}

	/**
	 * Subclasses can do whatever they want here, this is OPTIONAL
	 */
	protected void onProgressChangedActivity( final WebView view, final int newProgress, MyChromeClient client )
	{}

	/**
	 * @return the complete URL that has to be loaded in the web view
	 */
	public abstract String getPostUrl();

	/**
	 * @return the data that has to be posted to the given URL, or {@code null} if the URL should be loaded normally,
	 *         as in the browser
	 */
	public abstract String getPostData();

	/**
	 * Simple run every action or init after the creating of base {@link #onCreate(Bundle)} method
	 */
	protected void afterViewCreatedActions()
	{}
}
