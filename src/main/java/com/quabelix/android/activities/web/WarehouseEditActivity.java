/*
 * Shows a warehouse or warehouse work edit page in the web view by posting API credentials and an
 * id chosen by type, under a header with refresh and upload buttons. Upload opens a dialog of
 * photo actions whose choice returns through IUploadTypeSelectionListener and starts photo capture
 * with the parsed id.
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

public class WarehouseEditActivity extends WebViewActivity implements View.OnClickListener,
		IUploadTypeSelectionListener
{
	/**
	 * Uses the same extra key string as RouteEditActivity.KEY_ROUTE_ID, and the type key likewise
	 * matches KEY_ROUTE_TYPE, so both classes read these values under the same names.
	 */
	public static final String KEY_WAREHOUSE_ID = "intent.extra.route_id";
	public static final String KEY_WAREHOUSE_TYPE = "intent.extra.route_type";
	public static final String KEY_WAREHOUSE_ACTION_ID = "intent.extra.warehouse_action_id";
	private String warehouseId;
	private String wareHouseActionId;
	/**
	 * Parsed from the warehouse action id extra, not from warehouseId; null when that extra is
	 * missing or not numeric, which disables uploads.
	 */
	private Integer warehouseIdInt;
	private View mUpload;

	public static Intent createIntent( final Context context, final String route_id )
	{
		return new Intent( context, WarehouseEditActivity.class ).putExtra( KEY_WAREHOUSE_ID, route_id );
	}

	public static Intent createIntent( final Context context, final String route_id, final String route_type,
			final String warehouse_action_id )
	{
		return createIntent( context, route_id ).putExtra( KEY_WAREHOUSE_TYPE, route_type ).putExtra(
				KEY_WAREHOUSE_ACTION_ID, warehouse_action_id );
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
		// mUpload exists here and both ids are read before getPostData first runs.
		warehouseId = getIntent().getStringExtra( KEY_WAREHOUSE_ID );
		wareHouseActionId = getIntent().getStringExtra( KEY_WAREHOUSE_ACTION_ID );
		try
		{
			// Integer.parseInt throws NumberFormatException for null as well as for non-numeric
			// text, so a missing action id also ends in the catch.
			warehouseIdInt = Integer.parseInt( wareHouseActionId );
		}
		catch ( final NumberFormatException e )
		{
			warehouseIdInt = null;
		}
		mUpload.setEnabled( warehouseIdInt != null );
	}

	@Override
	public String getPostData()
	{
		// The warehouse work page loads the warehouse action; the route page is given the route id.
		final boolean isWarehouseWork = TextUtils.equals( getIntent().getStringExtra( KEY_WAREHOUSE_TYPE ), "wh_work" );
		// With type "wh_work" and action id "42", the body ends in "&warehouse_action_id=42"; any
		// other type sends the warehouse id under that same key.
		return ( ( MyApplication ) getApplication() ).getApiActionCredentials() + "&warehouse_action_id="
				+ ( isWarehouseWork ? wareHouseActionId : warehouseId );
	}

	@Override
	public String getPostUrl()
	{
		return ( ( MyApplication ) getApplication() ).getRawApiUrl() + getPage();
	}

	private String getPage()
	{
		final String type = getIntent().getStringExtra( KEY_WAREHOUSE_TYPE );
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
			// Reloads the current page through JavaScript, then reposts the original URL and data
			// through reloadWebView.
			mWebview.loadUrl( javaScriptReload );
			reloadWebView();
			break;
		case R.id.button_upload:
			if ( warehouseIdInt != null )
				new PhotoTypeDialogFragment().show( getSupportFragmentManager(), "dlg_question" );
		}
	}

	public void onUploadTypeSelected( final String action )
	{
		startActivity( GridPhotosActivity.capturePhotoForWarehouse( this, warehouseIdInt, action ) );
	}

	public static final class PhotoTypeDialogFragment extends DialogFragment implements DialogInterface.OnClickListener
	{
		private String[] mRouteActions;

		@Override
		public void onCreate( final Bundle savedInstanceState )
		{
			super.onCreate( savedInstanceState );
			// Loads the labels once so onClick maps the tapped index back to the label shown in
			// the list.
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
			// A host activity that doesn't implement the listener, or an out-of-range index,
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
