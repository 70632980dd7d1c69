/*
 * Loads a server page whose path comes from an intent extra, set through addUrl and appended to
 * the raw API URL.
 */
package com.quabelix.android.activities.web;

import android.content.Intent;

import com.quabelix.android.MyApplication;

public class ButtonWebView extends WebViewActivity
{
	private static final String ACTION = "urlToLoad";

	public static Intent addUrl( final Intent intent, final String url )
	{
		return intent.putExtra( ACTION, url );
	}

	@Override
	public String getPostData()
	{
		// Null tells reloadWebView to use loadUrl instead of posting.
		return null;
	};

	@Override
	public String getPostUrl()
	{
		final Intent intent = getIntent();
		String urlAction = "";
		if ( intent != null )
			urlAction = intent.getStringExtra( ACTION );
		return ( ( MyApplication ) getApplication() ).getRawApiUrl() + urlAction;
	}
}
