/*
 * Base for web pages tied to a work order: subclasses name only the page path, and each load posts
 * the API credentials plus the link person work order id and work order id read from intent
 * extras.
 */
package com.quabelix.android.activities.web;

import android.content.Intent;

import com.quabelix.android.MyApplication;

public abstract class WorkOrderWebViewActivity extends WebViewActivity
{
	// extra parts of intents
	private static final String PERSON_WO_ID = "link_person_wo_id";
	private static final String WO_ID = "wo_id";
	private String mLinkPersonWoId;
	private String mWoId;

	public static void addLinkPersonalWoId( final Intent intent, final String linkPersonalWoId )
	{
		intent.putExtra( PERSON_WO_ID, linkPersonalWoId );
	}

	public static void addWoId( final Intent intent, final String wo_id )
	{
		intent.putExtra( WO_ID, wo_id );
	}

	@Override
	public String getPostData()
	{
		// With extras "7" and "19" the body ends in "&link_person_wo_id=7&wo_id=19".
		return ( ( MyApplication ) getApplication() ).getApiActionCredentials() + "&" + PERSON_WO_ID + "="
				+ mLinkPersonWoId + "&" + WO_ID + "=" + mWoId;
	}

	@Override
	public String getPostUrl()
	{
		return ( ( MyApplication ) getApplication() ).getRawApiUrl() + getApiUrlFile();
	}

	public abstract String getApiUrlFile();

	/**
	 * Get the intent extras data.
	 */
	@Override
	protected void afterViewCreatedActions()
	{
		super.afterViewCreatedActions();
		final Intent in = getIntent();
		// Runs before the first reloadWebView, so the ids are in place when getPostData first
		// runs; with no intent both fields stay null.
		if ( in != null )
		{
			mLinkPersonWoId = in.getStringExtra( PERSON_WO_ID );
			mWoId = in.getStringExtra( WO_ID );
		}
	}
}
