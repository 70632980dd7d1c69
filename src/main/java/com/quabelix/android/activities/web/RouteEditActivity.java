/*
 * Shows a route's edit page in the web view by posting API credentials and the route id, under a
 * header with refresh and upload buttons. Upload opens a dialog of photo actions; the chosen
 * action returns through IUploadTypeSelectionListener and starts photo capture for the route.
 */
package com.quabelix.android.activities.web;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.activities.GridPhotosActivity;

public class RouteEditActivity extends WebViewActivity implements View.OnClickListener, IUploadTypeSelectionListener
{
	public static final String KEY_ROUTE_ID = "intent.extra.route_id";
	public static final String KEY_ROUTE_TYPE = "intent.extra.route_type";

	private String mRouteId;
	/**
	 * Numeric form of mRouteId, or null when it doesn't parse; null disables the upload button and
	 * blocks the dialog.
	 */
	private Integer mRouteIdInt;
	private View mUpload;

	public static Intent createIntent( final Context context, final String route_id )
	{
		return new Intent( context, RouteEditActivity.class ).putExtra( KEY_ROUTE_ID, route_id );
	}

	public static Intent createIntent( final Context context, final String route_id, final String route_type )
	{
		return createIntent( context, route_id ).putExtra( KEY_ROUTE_TYPE, route_type );
	}

	@Override
	protected void setupLayout()
	{
		super.setupLayout();
		installHeader( R.layout.route_details_header );
		findViewById( R.id.button_refresh ).setOnClickListener( this );
		mUpload = findViewById( R.id.button_upload );
		mUpload.setOnClickListener( this );
	}

	@Override
	protected void afterViewCreatedActions()
	{
		super.afterViewCreatedActions();
		// WebViewActivity.onCreate calls this after setupLayout and before reloadWebView, so
		// mUpload already exists here and the route id is set before getPostData builds the post
		// body.
		mRouteId = getIntent().getStringExtra( KEY_ROUTE_ID );
		try
		{
			// A missing extra also lands in the catch, since Integer.parseInt throws
			// NumberFormatException for null, as it does for text like "12a" or a value beyond int
			// range.
			mRouteIdInt = Integer.parseInt( mRouteId );
		}
		catch ( final NumberFormatException e )
		{
			mRouteIdInt = null;
		}
		mUpload.setEnabled( mRouteIdInt != null );
	}

	@Override
	public String getPostData()
	{
		return ( ( MyApplication ) getApplication() ).getApiActionCredentials() + "&route_id=" + mRouteId;
	}

	@Override
	public String getPostUrl()
	{
		return ( ( MyApplication ) getApplication() ).getRawApiUrl() + getPage();
	}

	private String getPage()
	{
		final String type = getIntent().getStringExtra( KEY_ROUTE_TYPE );
		// Only the exact type "wh_work" picks the warehouse work page; any other value, or none,
		// picks the route page.
		if ( TextUtils.equals( type, "wh_work" ) )
			return "/wh_work_edit.php";
		else
			return "/route_edit.php";
	}

	public void onClick( final View v )
	{
		switch ( v.getId() )
		{
		case R.id.button_refresh:
			final String javaScriptReload = "javascript:window.location.reload( true )";
			// Refresh runs a JavaScript reload in the current page and then reposts the original
			// URL and data through reloadWebView.
			mWebview.loadUrl( javaScriptReload );
			reloadWebView();
			break;
		case R.id.button_upload:
			if ( mRouteIdInt != null )
				new PhotoTypeDialogFragment().show( getSupportFragmentManager(), "dlg_question" );
		}
	}

	public void onUploadTypeSelected( final String action )
	{
		startActivity( GridPhotosActivity.capturePhotoForRoute( this, mRouteIdInt, action ) );
	}

	public static final class PhotoTypeDialogFragment extends DialogFragment implements DialogInterface.OnClickListener
	{
		private String[] mRouteActions;

		@Override
		public void onCreate( final Bundle savedInstanceState )
		{
			super.onCreate( savedInstanceState );
			// Loads the labels once so onClick maps the tapped index back to the same label shown
			// in the list.
			mRouteActions = getResources().getStringArray( R.array.route_actions );
		}

		@Override
		public Dialog onCreateDialog( final Bundle savedInstanceState )
		{
			return new AlertDialog.Builder( getActivity() ).setTitle( R.string.which_action_route_photo )
					.setItems( mRouteActions, this ).setNegativeButton( android.R.string.cancel, null ).create();
		}

		public void onClick( final DialogInterface dialog, final int which )
		{
			// A host activity that doesn't implement the listener, or an index outside the array,
			// raises a RuntimeException that goes to RB.handledException instead of crashing.
			try
			{
				( ( IUploadTypeSelectionListener ) getActivity() ).onUploadTypeSelected( mRouteActions[which] );
			}
			catch ( final RuntimeException e )
			{
				RB.handledException( e );
			}
		}
	}
}
