/*
 * Shows the photos attached to one record in a grid, and captures or picks new photos for that
 * record, either uploading them or handing them back to the caller. onCreate reads the record ID,
 * photo type and mode flags from the Intent. In immediate mode no grid is built and the activity
 * goes straight to the camera or a source dialog. Otherwise onApiAvailable requests the photo list
 * and onServerResponse fills the adapter that renderView draws. Camera and gallery results arrive
 * in onActivityResult, which keeps the chosen URIs in mCaptureFileName and allSelectedImages and
 * then shows the description dialog or returns the files. Tapping a thumbnail opens a cached
 * full-size file or streams it through ImageDownloadListener, which parses a small binary header
 * before writing the image bytes to the cache file.
 */
package com.quabelix.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.data.DataController;
import com.quabelix.android.data.DataController.TypedListResult;
import com.quabelix.android.data.PhotoRecord;
import com.quabelix.android.data.visual.ObjectAdapter;
import com.quabelix.android.data.visual.lazyload.FileCache;
import com.quabelix.android.helpers.FileHelper;
import com.quabelix.android.helpers.FsDate;
import com.quabelix.android.helpers.GuiUtils;
import com.quabelix.android.services.FileUploadRequest;
import com.quabelix.android.services.PhotoType;
import com.quabelix.android.services.ServerTalk.PhotoSize;
import com.quabelix.android.services.ServerTalk.ResponseContent;
import com.quabelix.android.services.ServerTalk.StreamRequestListener;
import com.quabelix.android.services.ServerTalk.WebApi;
import com.quabelix.android.services.ServerTalk.WebApiMethod;
import com.quabelix.android.widgets.FileAccessUtils;
import com.quabelix.android.widgets.SquaredImageView;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Grid cells are drawn through ObjectAdapter.ViewRenderer and taps are handled here, while dialogs
 * go through the managed onCreateDialog/onPrepareDialog callbacks keyed by the DLG_ constants.
 */
@SuppressWarnings("deprecation")
public class GridPhotosActivity extends ApiConnectedActivity implements ObjectAdapter.ViewRenderer<PhotoRecord>, AdapterView.OnItemClickListener {
	private static final String TAG = "GridPhotosActivity";
	private static final int OPTION_MENU_UPLOAD_PHOTO = Menu.FIRST;
	private static final int OPTION_MENU_REFRESH_PHOTOS_LIST = Menu.FIRST + 1;
	// request codes for startActivityForResult()
	private static final int REQUEST_CAPTURE = 0;
	private static final int REQUEST_IMAGE  = 1;
	/**
	 * Dialog IDs passed to GuiUtils.showSafeDialog and switched on in onCreateDialog and
	 * onPrepareDialog; ImageDownloadListener also shows DLG_DOWNLOAD_DATA_ERROR on its activity.
	 */
	private static final int DLG_CHOOSE_SOURCE	= 0;
	private static final int DLG_NO_SDCARD   = 1;
	private static final int DLG_CREATE_ERROR   = 3;
	private static final int DLG_EDIT_DESCRIPTION	= 4;
	private static final int DLG_DOWNLOAD_DATA_ERROR = 5;
	private static final int DLG_SELECT_PHOTO_TIME = 6;
	private static final int DLG_CAPTURE_AGAIN_QUESTION = 7;
	private static final int DLG_SELECT_PHOTO_SOURCE = 8;
	/**
	 * Set only when the cache directory could be created. onItemClick resolves a full-size file
	 * for each photo through it, and onDestroy uses its non-null state to decide whether to detach
	 * the grid adapter.
	 */
	private FileCache mFileCache;
	
	/**
	 * Intent extras read in onCreate; the static capturePhoto builders below fill them for the
	 * immediate single-photo flows.
	 */
	public static final String KEY_BOOL_ENABLE_UPLOAD = "enable_upload";
	public static final String KEY_BOOL_ALLOW_MULTIPLE_CAPTURES = "multiple_captures";
	public static final String KEY_INT_ID = "record_id";
	public static final String KEY_ENUM_PHOTO_TYPE = "photo_type";
	public static final String KEY_WO_ID = "wo_id";
	public static final String KEY_STRING_FIXED_DESCRIPTION = "fixed_description";
	public static final String KEY_BOOL_TAKE_IMMEDIATE = "take_immediate";
	public static final String KEY_CAPTURE_NOT_UPLOAD = "capture_for_misc_ex"; //return captured photos to the caller instead of uploading them
	public static final String KEY_CAPTURED_URL = "capture_img_url"; //key of the image URIs returned to the caller
	public static final String KEY_CAN_SELECT_MULTIPLE_FILES_FROM_GALLERY = "key_can_select_multiple_files_from_gallery";
	/**
	 * Key under which allSelectedImages is saved across recreation and read back in onCreate.
	 */
	public static final String KEY_SAVED_ENTRIES = "key_saved_entries";
	/**
	 * When true, captured or picked images are copied into the internal cache and returned through
	 * setResult instead of being uploaded.
	 */
	private boolean mReturnNotUpload = false;
	/**
	 * Stays null unless the Intent carries KEY_WO_ID; it is passed unchanged to both photo list
	 * requests.
	 */
	private Integer mWorkOrderID = null ;
	
	/**
	 * When true, the gallery opens with ACTION_GET_CONTENT and multiple selection, and the
	 * description dialog can show a grid of several picks.
	 */
	private Boolean canPickMultipleFromGallery  = false;
	
	/**
	 * Content view of the description dialog; onCreateDialog inflates it, and onPrepareDialog and
	 * the dialog's button listeners look up their views in it.
	 */
	private View mDescriptionView;
	/**
	 * Shared by the list request and by photo downloads; each new request replaces the reference.
	 */
	private ProgressDialog mProgress;
	private ObjectAdapter<PhotoRecord> mAdapter;
	private GridView mGrid;
	private TextView mEmpty;
	private boolean mEnableUpload;
	/**
	 * Must be non-negative or onCreate finishes the activity; -1 is the default when the extra is
	 * missing.
	 */
	private int mRecordID;
	private PhotoType mPhotoType;
	/**
	 * Immediate mode builds no grid and requests no list, and most cancel paths call finish in
	 * this mode.
	 */
	private boolean mImmediateMode;
	/**
	 * Defaults to true. After a successful capture with a fixed description, it decides between
	 * offering the source dialog again and finishing.
	 */
	private boolean mMultipleCaptures;
	/**
	 * Null until onApiAvailable runs; renderView and onItemClick use it.
	 */
	private WebApi mApi;
	/**
	 * When non-null, the description dialog is skipped after a camera capture and this text is
	 * used for the upload.
	 */
	private String mFixedDesc;
	private DisplayMetrics mMetrics;
	
	private Button cameraButton;
	private Button uploadButton;
	/**
	 * Holds a content Uri: the camera output target from beginPhotoCapture, or the first picked
	 * image.
	 */
	private Uri mCaptureFileName;
	
	/**
	 * Loaded from app preferences in onCreate; the labels fill DLG_SELECT_PHOTO_TIME and the
	 * chosen index names the captured file.
	 */
	public List<PictureTag> pictureTags=new ArrayList<>();

	/**
	 * Every mode flag is read before any UI exists, because the immediate branch returns before
	 * setContentView is reached.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pictureTags= MyApplication.appPreferences.getPictureTagList();
		mPhotoType = (PhotoType) getIntent().getParcelableExtra(KEY_ENUM_PHOTO_TYPE);
		mRecordID = getIntent().getIntExtra(KEY_INT_ID, -1);
		if(getIntent().hasExtra(KEY_WO_ID))
			mWorkOrderID=getIntent().getIntExtra(KEY_WO_ID, -1);
		mFixedDesc = getIntent().getStringExtra(KEY_STRING_FIXED_DESCRIPTION);
		mImmediateMode = getIntent().getBooleanExtra(KEY_BOOL_TAKE_IMMEDIATE, false);
		mMultipleCaptures = getIntent().getBooleanExtra(KEY_BOOL_ALLOW_MULTIPLE_CAPTURES, true);
		mReturnNotUpload = getIntent().getBooleanExtra(KEY_CAPTURE_NOT_UPLOAD, false);
		canPickMultipleFromGallery  = getIntent().getBooleanExtra(KEY_CAN_SELECT_MULTIPLE_FILES_FROM_GALLERY, false);

		// A missing or negative record ID, or a missing photo type, closes the activity at once,
		// before any cache or UI is set up.
		if(mRecordID < 0 || mPhotoType == null || (mPhotoType == PhotoType.ADDRESS && !mImmediateMode && mRecordID==-1)) {
			finish();
			return;
		}
		// A failure to create the file cache is only reported, and mFileCache then stays null.
		try{
			mFileCache= FileCache.createOnSDCard(new File("cache"), this);
		} catch (Exception e){
			RB.handledException(e);
		}

		if(mImmediateMode){
			// don't create UI, launch camera, wait for response, close self
			if(mPhotoType==PhotoType.WORK_ORDERS || mPhotoType==PhotoType.RECEIPT){
				//show select from gallery or camera dialog
				if(savedInstanceState!=null){
					// On recreation the pending capture target and selection come back from the
					// keys written in onSaveInstanceState, and the source dialog is not shown
					// again because the camera or gallery result is still due in onActivityResult.
					mCaptureFileName = savedInstanceState.getParcelable(KEY_STRING_FIXED_DESCRIPTION) ;
					allSelectedImages = savedInstanceState.getParcelableArrayList(KEY_SAVED_ENTRIES) ;
					return;
				}
				GuiUtils.showSafeDialog(this, DLG_SELECT_PHOTO_SOURCE);
			}
			else {
				beginPhotoCapture(null);
			}
			return;
		}

		// Grid mode only: the layout, adapter and buttons exist solely on this path, so code
		// reached in immediate mode cannot rely on mGrid, mEmpty or mAdapter.
		setContentView(R.layout.photo_grid_activity);


		mGrid = (GridView) findViewById(R.id.list);
		mEmpty = (TextView) findViewById(android.R.id.empty);
		mAdapter = new ObjectAdapter<PhotoRecord>(this);
		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(this);
		cameraButton=(Button) findViewById(R.id.photo_grid_activity_cameraButton);
		uploadButton=(Button) findViewById(R.id.photo_grid_activity_uploadButton);
		// Controls whether onCreateOptionsMenu shows and enables the upload item.
		mEnableUpload = getIntent().getBooleanExtra(KEY_BOOL_ENABLE_UPLOAD, false);
		mMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mMetrics);

		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				beginPhotoCapture(null);

			}
		});
		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				beginImagePickFromGallery();
			}
		});

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mCaptureFileName!=null)
			outState.putParcelable(KEY_STRING_FIXED_DESCRIPTION, mCaptureFileName);
		if(allSelectedImages!=null)
			outState.putParcelableArrayList(KEY_SAVED_ENTRIES, allSelectedImages);

	}

	/**
	 * Builds an Intent that opens this activity to take a single receipt photo right away,
	 * using the receipt description.
	 */
	public static Intent capturePhotoForReceipt(Activity caller, int budgetControlTransactionId) {
		// Immediate mode, a single capture and a fixed description together mean an OK result from
		// the camera is uploaded with that text and the activity then finishes.
		Intent intent = new Intent(caller, GridPhotosActivity.class);
		intent.putExtra(GridPhotosActivity.KEY_INT_ID, budgetControlTransactionId);
		intent.putExtra(GridPhotosActivity.KEY_ENUM_PHOTO_TYPE, (Parcelable) PhotoType.RECEIPT);
		intent.putExtra(GridPhotosActivity.KEY_BOOL_TAKE_IMMEDIATE, true);
		intent.putExtra(GridPhotosActivity.KEY_BOOL_ALLOW_MULTIPLE_CAPTURES, false);
		intent.putExtra(GridPhotosActivity.KEY_STRING_FIXED_DESCRIPTION, caller.getResources().getString(R.string.receipt_photo));
		return intent;
	}

	/**
	 * Same immediate single-capture setup as the receipt builder, but for a route; the caller's
	 * description is used as the fixed text, so the description dialog is skipped.
	 */
	public static Intent capturePhotoForRoute(Activity caller, int routeId, String autoDescription) {
		Intent intent = new Intent(caller, GridPhotosActivity.class);
		intent.putExtra(GridPhotosActivity.KEY_INT_ID, routeId);
		intent.putExtra(GridPhotosActivity.KEY_ENUM_PHOTO_TYPE, (Parcelable) PhotoType.ROUTE);
		intent.putExtra(GridPhotosActivity.KEY_BOOL_TAKE_IMMEDIATE, true);
		intent.putExtra(GridPhotosActivity.KEY_BOOL_ALLOW_MULTIPLE_CAPTURES, false);
		intent.putExtra(GridPhotosActivity.KEY_STRING_FIXED_DESCRIPTION, autoDescription);
		return intent;
	}

	/**
	 * Warehouse variant of the immediate single-capture builder; autoDescription becomes the fixed
	 * upload description.
	 */
	public static Intent capturePhotoForWarehouse(Activity caller, int warehouseItemId, String autoDescription) {
		Intent intent = new Intent(caller, GridPhotosActivity.class);
		intent.putExtra(GridPhotosActivity.KEY_INT_ID, warehouseItemId);
		intent.putExtra(GridPhotosActivity.KEY_ENUM_PHOTO_TYPE, (Parcelable) PhotoType.WAREHOUSE);
		intent.putExtra(GridPhotosActivity.KEY_BOOL_TAKE_IMMEDIATE, true);
		intent.putExtra(GridPhotosActivity.KEY_BOOL_ALLOW_MULTIPLE_CAPTURES, false);
		intent.putExtra(GridPhotosActivity.KEY_STRING_FIXED_DESCRIPTION, autoDescription);
		return intent;
	}

	/**
	 * Receipt capture whose result goes back to the caller: onActivityResult copies the images
	 * into the internal cache and returns their URIs under KEY_CAPTURED_URL.
	 */
	public static Intent capturePhotoNotUpload(Activity caller, int bcId) {
		Intent res = capturePhotoForReceipt(caller,bcId);
		res.putExtra(GridPhotosActivity.KEY_CAPTURE_NOT_UPLOAD, true);

		return res;
	}

	/**
	 * Like the two-argument overload, and additionally lets the gallery picker return several
	 * images when allowMultipleFromGallery is true.
	 */
	public static Intent capturePhotoNotUpload(Activity caller, int bcId, boolean allowMultipleFromGallery) {
		Intent res = capturePhotoForReceipt(caller,bcId);
		res.putExtra(GridPhotosActivity.KEY_CAPTURE_NOT_UPLOAD, true);
		res.putExtra(GridPhotosActivity.KEY_CAN_SELECT_MULTIPLE_FILES_FROM_GALLERY, allowMultipleFromGallery);
		return res;
	}
	/**
	 * Adds nothing in immediate mode. In grid mode both items are added, but upload is only
	 * visible and enabled when KEY_BOOL_ENABLE_UPLOAD was true.
	 */
	@Override
	public void onCreateOptionsMenu(SubMenu menu) {
		if(!mImmediateMode) {
			menu.add(0, OPTION_MENU_UPLOAD_PHOTO, 0, getResources().getString(R.string.upload_image))
					.setIcon(android.R.drawable.ic_menu_upload)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, OPTION_MENU_REFRESH_PHOTOS_LIST, 0, getResources().getString(R.string.refresh_images))
					.setIcon(android.R.drawable.ic_menu_rotate)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.findItem(OPTION_MENU_UPLOAD_PHOTO).setVisible(mEnableUpload).setEnabled(mEnableUpload);
		}
	}

	/**
	 * Every URI of the current capture or pick; a camera capture stores its single target here
	 * too. A non-empty list makes the description dialog upload each entry instead of
	 * mCaptureFileName alone.
	 */
	private ArrayList<Uri> allSelectedImages;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent imageReturnedIntent) {
		switch (requestCode) {

			case REQUEST_CAPTURE:
				// the Intent passed to the camera must include the file name
				// so we don't use the result of the call (we already know the filename)
				if (resultCode == Activity.RESULT_OK) {
					// Without a fixed description the user must type one in DLG_EDIT_DESCRIPTION,
					// whose positive button schedules the upload.
					if (mFixedDesc == null){
						GuiUtils.showSafeDialog(this, DLG_EDIT_DESCRIPTION);
					}else{
						if (mReturnNotUpload){
							returnForSimplePhotoCaptureAndFinish(); //finish after capture, no upload
						}else {
							// Uploads the URI prepared in beginPhotoCapture, since the camera
							// wrote its output there.
							FileUploadRequest.createPhotoCopyUpload(mCaptureFileName, mFixedDesc, mPhotoType.typeUpload, mRecordID).scheduleUpload();
							
							GuiUtils.showToast(getResources().getString(R.string.photo_taken));
							//offer another photo when multiple captures are allowed
							if(mMultipleCaptures)
								GuiUtils.showSafeDialog(this, DLG_SELECT_PHOTO_SOURCE);
							else
								finish();
						}
					}
				}else if( mImmediateMode){
					// A cancelled capture closes the activity only in immediate mode; grid mode
					// simply returns to the grid.
					finish();
				}
				break;


			case REQUEST_IMAGE:
				if (resultCode == Activity.RESULT_OK){
					ArrayList<Uri> pickedImgs = new ArrayList<Uri>();
					allSelectedImages = pickedImgs; // a pick starts from an empty selection, never with an earlier capture
					// Multi-selection results arrive as ClipData with one item per image. The
					// first item becomes mCaptureFileName so the single-image preview and upload
					// paths have a target.
					if(imageReturnedIntent.getClipData()!=null){
						ClipData mClipData = (ClipData) imageReturnedIntent.getClipData();
						//multiple images selected
						for(int i = 0; i< mClipData.getItemCount(); i++){
							ClipData.Item item = mClipData.getItemAt(i);
							Uri uri = item.getUri();
							pickedImgs.add(uri);
						}
						allSelectedImages = (ArrayList<Uri>) pickedImgs;
						if(!allSelectedImages.isEmpty()) mCaptureFileName = allSelectedImages.get(0);
					}
					// A single pick comes back in getData(). It is added to the list only if
					// ClipData produced nothing, so an image reported both ways is not uploaded
					// twice.
					if(imageReturnedIntent.getData() != null)
					try{ //single image selected
						mCaptureFileName = imageReturnedIntent.getData();
						if(allSelectedImages==null) allSelectedImages = new ArrayList<>();
						if(allSelectedImages.isEmpty()) allSelectedImages.add(imageReturnedIntent.getData());
					}catch (Exception e){e.printStackTrace();
					}
					if (mReturnNotUpload){
						returnForSimplePhotoCaptureAndFinish(); //finish after pick, no upload
					}
					if(mCaptureFileName!=null) GuiUtils.showSafeDialog(this, DLG_EDIT_DESCRIPTION); //show file upload dialog after selecting photos
					else if(mImmediateMode)finish(); //or finish if nothing's selected
				}else if(mImmediateMode){
					finish();
				}
				break;

			default:
				// Other request codes matter only when cancelled in immediate mode.
				if (resultCode != Activity.RESULT_OK && mImmediateMode)
					finish();
				break;
		}
	}

	/**
	 * Copies each entry of allSelectedImages with FileAccessUtils.copyUriToInternalCache and
	 * returns the resulting URIs with RESULT_OK. allSelectedImages must be non-null here, which
	 * beginPhotoCapture and a gallery result both ensure.
	 */
	private void returnForSimplePhotoCaptureAndFinish() {
		Intent intent=new Intent();

		ArrayList<Uri> cacheUris = new ArrayList<>();
		for(int i=0;i<allSelectedImages.size();i++) { //iterate and make copy in private cache, return uris
			Uri iUri = allSelectedImages.get(i);

			cacheUris.add(FileAccessUtils.copyUriToInternalCache(iUri));
		}

		intent.putParcelableArrayListExtra(KEY_CAPTURED_URL,cacheUris);


		setResult(Activity.RESULT_OK,intent);
		finish();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
			case OPTION_MENU_UPLOAD_PHOTO:
				// Clears the previous capture or pick so the next description dialog starts from
				// the new selection only.
				mCaptureFileName = null; allSelectedImages = null;
				// Requires mounted external storage; otherwise DLG_NO_SDCARD explains the
				// requirement.
				if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					// Work orders go straight to tag selection, whose choice names the captured
					// file; other types choose between gallery and camera.
					if(mPhotoType==PhotoType.WORK_ORDERS)
					GuiUtils.showSafeDialog(this, DLG_SELECT_PHOTO_TIME);
					else{
						GuiUtils.showSafeDialog(this, DLG_CHOOSE_SOURCE);
					}
				}else{
					GuiUtils.showSafeDialog(this, DLG_NO_SDCARD);
				}
				return true;
			case OPTION_MENU_REFRESH_PHOTOS_LIST:
				refreshImages();
				return true;
		}
		return false;
	}

	private void refreshImages() {
		//restart the activity to reload the photo list
		finish();
		// Reuses the same Intent, so every extra and mode flag is kept, and onApiAvailable repeats
		// the list request.
		Intent intent=getIntent();
		startActivity(intent);
	}

	/**
	 * Runs before each display of a managed dialog, so the description text and preview are
	 * rebuilt from the current selection every time DLG_EDIT_DESCRIPTION appears. It reads
	 * mDescriptionView, which onCreateDialog inflated for this dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id){
			case DLG_EDIT_DESCRIPTION:
				final EditText descView = (EditText) dialog.getWindow().findViewById(R.id.dlg_edittext_description);
				// The prefilled text depends on the photo type; any other type starts with an
				// empty field.
				if(mPhotoType == PhotoType.COMPUTERS)
					descView.setText(getResources().getString(R.string.computer_photo));
				else if(mPhotoType == PhotoType.NETWORK_DEVICES)
					descView.setText(getResources().getString(R.string.device_photo));
				else if(mPhotoType == PhotoType.ADDRESS)
					descView.setText(getResources().getString(R.string.location_photo));
				else if(mPhotoType == PhotoType.WORK_ORDERS)
					descView.setText(getResources().getString(R.string.work_order_photo));
				else
					descView.setText(null);
				ImageView imageView = (ImageView)mDescriptionView.findViewById(R.id.dlg_imageview_image);
				GridView mGrid=(GridView)mDescriptionView.findViewById(R.id.photo_preview_gallery);
				if(allSelectedImages!=null && allSelectedImages.size()==1 && mCaptureFileName==null)
					mCaptureFileName =allSelectedImages.get(0); //restored state keeps a single picture only in 'allSelectedImages'
				// Both conditions are needed: with multiple picking off, only mCaptureFileName is
				// previewed even if the list holds more entries.
				if(canPickMultipleFromGallery && allSelectedImages!=null && allSelectedImages.size()>1){
					//show a grid of the images when more than one was picked
					imageView.setVisibility(View.GONE);
					mGrid.setVisibility(View.VISIBLE);
					mGrid.setAdapter(new GridImageAdapter(this,allSelectedImages));

				}else {
					//single image to be displayed
					imageView.setVisibility(View.VISIBLE);
					mGrid.setVisibility(View.GONE);
					BitmapFactory.Options options = new BitmapFactory.Options();
					// inSampleSize 4 decodes at a quarter of each dimension, so a 4000×3000 photo
					// is shown as a 1000×750 bitmap.
					options.inSampleSize = 4;
					imageView.setImageBitmap(FileAccessUtils.getBitmapFromUri(mCaptureFileName, options));
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = null;
		switch(id){
			case DLG_SELECT_PHOTO_SOURCE:
				// Item indices follow the array below, so 0 is the camera and 1 the gallery.
				// Cancel arrives as BUTTON_NEGATIVE and closes the activity.
				DialogInterface.OnClickListener imageSelectListener = new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int index) {
						switch (index) {
							case DialogInterface.BUTTON_NEGATIVE:
								finish();
								break;

							case 0:
								// Receipts skip the tag dialog and pass tag index 3, so the file
								// name is built from the fourth entry of pictureTags, which must
								// exist.
								if(mPhotoType == PhotoType.RECEIPT)
									capturePhotoAgain(3); //capture receipt photo through camera, not choose
								else
									GuiUtils.showSafeDialog(GridPhotosActivity.this, DLG_SELECT_PHOTO_TIME);//ask for the photo tag first
								break;

							case 1:
								beginImagePickFromGallery();
								break;
						}
					}
				};
				return new AlertDialog.Builder(this)
						.setItems(new String[]{getResources().getString(R.string.device_camera),getResources().getString(R.string.photo_gallery)}, imageSelectListener)
						.setNegativeButton(android.R.string.cancel, imageSelectListener)
						.setCancelable(false)
						.setTitle(getResources().getString(R.string.select_photo_source))
						.create();
			// Here the order is reversed: index 0 opens the gallery and index 1 the camera.
			case DLG_CHOOSE_SOURCE:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.select_image_source));
				DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {

						switch (item) {
							case 0:
								beginImagePickFromGallery();
								break;
							case 1: //open camera
								beginPhotoCapture(null);
								break;
						}
					}
				};
				String[] choices = {
						getResources().getString(R.string.gallery),
						getResources().getString(R.string.camera)

				};
				builder.setItems(choices, myClickListener);
				return builder.create();
			// Shown from the upload menu item when external storage is not mounted.
			case DLG_NO_SDCARD:
				builder = new AlertDialog.Builder(this);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(getResources().getString(R.string.no_sd_card));
				builder.setMessage(getResources().getString(R.string.only_sd_card_supported));
				builder.setPositiveButton(android.R.string.ok, null);
				return builder.create();

			case DLG_EDIT_DESCRIPTION:
				Button mButtonPositive;
				Button mButtonNegative;
				// Inflated anew each time the dialog is created and kept in a field, so
				// onPrepareDialog and the listeners below find the current views.
				mDescriptionView = getLayoutInflater().inflate(R.layout.dlg_image_description, null);

				mButtonPositive = (Button)mDescriptionView.findViewById(R.id.buttonPositive);
				mButtonPositive.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String desc = ((EditText) mDescriptionView.findViewById(R.id.dlg_edittext_description)).getText().toString();
						// An empty description keeps the dialog open and marks the field with an
						// error instead.
						if(desc.equals("")){
							((EditText) mDescriptionView.findViewById(R.id.dlg_edittext_description)).setError(getResources().getString(R.string.description_empty_error));
						}
						else{
							dismissDialog(id);
							// In immediate mode the activity finishes first; the upload scheduling
							// below still runs, because finish does not leave the current method.
							if(mImmediateMode){
								finish();
							}
							// The single URI is uploaded only when the list is null or empty;
							// otherwise every listed URI is uploaded with the same description.
							if((allSelectedImages==null || allSelectedImages.isEmpty())) //upload single photo
							FileUploadRequest.createPhotoCopyUpload(mCaptureFileName, desc, mPhotoType.typeUpload, mRecordID).scheduleUpload();
							else //or upload multiple pictures
								for(int i=0;i<allSelectedImages.size();i++)
									FileUploadRequest.createPhotoCopyUpload(allSelectedImages.get(i), desc, mPhotoType.typeUpload, mRecordID).scheduleUpload();

						}
					}
				});
				mButtonNegative = (Button)mDescriptionView.findViewById(R.id.buttonNegative);
				mButtonNegative.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancelling uploads nothing. Immediate mode has no grid to return to, so
						// it closes.
						dismissDialog(id);
						if(mImmediateMode){
							finish();
						}
					}
				});

				builder  = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.edit_photo_description));
				builder.setCancelable(false);
				builder.setView(mDescriptionView);
				// show() both creates and displays this dialog, unlike the other cases, which
				// return a dialog without showing it.
				return builder.show();
			// Shown by beginPhotoCapture when the photo folder or file cannot be created.
			case DLG_CREATE_ERROR:
				builder = new AlertDialog.Builder(this);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(getResources().getString(R.string.file_error));
				builder.setMessage(getResources().getString(R.string.temp_file_error));
				builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						GuiUtils.dismissSafe(dialog);
					}
				});
				return builder.create();

			case DLG_SELECT_PHOTO_TIME:
				builder=new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.photo_will_be_taken));
				// Each label maps to the pictureTags entry at the same index. The chosen index is
				// remembered for DLG_CAPTURE_AGAIN_QUESTION and passed to capturePhotoAgain to
				// build the file name.
				builder.setItems(PictureTagKt.getLabels(pictureTags), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mSelectedPhotoTimeIndex=which;
						capturePhotoAgain(which);
					}
				});
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				// Backing out of tag selection closes the activity.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
				return builder.create();
			// Its OK button closes the activity, whether the list request or a photo download
			// failed.
			case DLG_DOWNLOAD_DATA_ERROR:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.download_error));
				builder.setMessage(getResources().getString(R.string.data_could_not_be_retrieved));
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setCancelable(false);
				builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						GridPhotosActivity.this.finish();
					}
				});
				return builder.create();
			case DLG_CAPTURE_AGAIN_QUESTION:
				DialogInterface.OnClickListener stopListener =new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								// Yes, with a tag chosen earlier, asks for the tag again; with
								// none chosen (index -1) it captures at once under the default
								// file name.
								if(mSelectedPhotoTimeIndex!=-1)
								GuiUtils.showSafeDialog(GridPhotosActivity.this, DLG_SELECT_PHOTO_TIME);
								else
									capturePhotoAgain(mSelectedPhotoTimeIndex);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								finish();
								break;
						}
					}

				};

				builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.question));
				builder.setMessage(getResources().getString(R.string.want_to_take_another_photo));
				builder.setPositiveButton(getResources().getString(R.string.yes), stopListener);
				builder.setNegativeButton(getResources().getString(R.string.no), stopListener);
				builder.setCancelable(false);
				return builder.create();

		}
		// Unknown IDs yield null, so no dialog is created for them.
		return null;
	}
	/**
	 * Index into pictureTags of the tag last chosen in DLG_SELECT_PHOTO_TIME; -1 until one is
	 * chosen.
	 */
	private int mSelectedPhotoTimeIndex=-1;
	/**
	 * Recycled cells are reused, and the scale type is set only on new ones. The URL is the
	 * record's thumbnail URL when preferences use photo URLs, otherwise a 128×128 URL built by
	 * mApi. mApi is set before this runs, because the list is only requested from onApiAvailable.
	 * Picasso shows R.color.ltgrayt while loading and R.color.dark_gray on failure, and fits the
	 * image to the square cell.
	 */
	@Override
	public View renderView(PhotoRecord object, int position, View recycled, ViewGroup parent) {
		SquaredImageView view = (SquaredImageView) (recycled == null ? new SquaredImageView(parent.getContext()) : recycled);
		if(recycled == null)
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);

		final PhotoRecord image = mAdapter.getItemAt(position);
		String url = image.getThumbnailUrl();
		if(!MyApplication.appPreferences.isUsingPhotoUrls())
			url =  mApi.buildPhotoUrl(image, 128, 128);
		Picasso.with(parent.getContext()).load(url).placeholder(R.color.ltgrayt).error(R.color.dark_gray).fit().into(view);
		return view;
	}

	/**
	 * The response is converted to a typed list before posting; only the view updates go through
	 * runOnUiThread, and they are dropped once the activity is finishing.
	 */
	@Override
	public void onServerResponse(final WebApiMethod method, boolean success, ResponseContent response) {
		switch(method){
			case RECORD_PHOTOS:
				final TypedListResult<PhotoRecord> result = DataController.responseToTypedList(response, PhotoRecord.class);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if(GridPhotosActivity.this.isFinishing()) return; // the activity may already be closing when the response arrives
						GuiUtils.dismissSafe(mProgress);
						if(result.result){
							// For an empty list the message names the record kind by photo type,
							// so COMPUTERS gives "computer"; types without a case keep "item".
							if(result.list.isEmpty()){
								String item = "item";
								switch(mPhotoType){
									case ADDRESS:
										item = "location";
										break;
									case COMPUTERS:
										item = "computer";
										break;
									case NETWORK_DEVICES:
										item = "device";
										break;
									case WORK_ORDERS:
										item="work order";
										break;
									case RECEIPT:
										item="bill";
								}
								final String message = String.format(getResources().getString(R.string.no_photos_selected), item);
								if(mEmpty != null){ // no grid layout in immediate mode
									mEmpty.setText(message);
									mGrid.setVisibility(View.GONE);
									mEmpty.setVisibility(View.VISIBLE);
								}
							}else {
								// Each record is stamped with this activity's record ID and photo
								// type before it reaches the adapter.
								for(PhotoRecord rec : result.list){
									rec.setParentRecordID(mRecordID);
									rec.setType(mPhotoType);
								}
								if(mAdapter != null)
									mAdapter.setRange(result.list);
							}
						}else{
							// A failed request shows DLG_DOWNLOAD_DATA_ERROR, whose OK button
							// closes the activity.
							GuiUtils.showSafeDialog(GridPhotosActivity.this, DLG_DOWNLOAD_DATA_ERROR);
						}
					}

				});
				break;

			default:
				break;
			}
	}

	/**
	 * Stores the API for renderView and onItemClick. In grid mode it requests the list in the same
	 * URL or ID form that renderView uses, and shows a non-cancelable spinner that
	 * onServerResponse dismisses.
	 */
	@Override
	protected void onApiAvailable(WebApi api) {
		mApi = api;
		if(!mImmediateMode){
			if(MyApplication.appPreferences.isUsingPhotoUrls())
				api.requestRecordPhotosUrl(this, mRecordID, mPhotoType, mWorkOrderID);
			else
				api.requestRecordPhotos(this, mRecordID, mPhotoType, mWorkOrderID);
			mProgress = new ProgressDialog(this);
			mProgress.setMessage(getResources().getString(R.string.requesting_photo_list));
			mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgress.setIndeterminate(true);
			mProgress.setOwnerActivity(this);
			mProgress.setCancelable(false);
			mProgress.show();
		}
	}

	@Override
	protected void onDestroy() {
		if(mFileCache != null){
			mFileCache = null;
			try{
				mGrid.setAdapter(null);
			} catch (Exception e){}
		}
		super.onDestroy();
	}

	/**
	 * Opens a large enough cached copy directly; otherwise it downloads the full photo into that
	 * cache file and lets ImageDownloadListener open the preview.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final PhotoRecord image = mAdapter.getItemAt(position);
		boolean bitmapLoaded = false;

		try {
			final File fullPic = mFileCache.getFileFor(image);
			if(fullPic.exists()){
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// inJustDecodeBounds reads only the dimensions, without allocating the bitmap.
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(fullPic.getAbsolutePath(), opt);
				// A cached file of 128×96 does not pass this check and is downloaded again, while
				// one of 1600×1200 opens directly.
				if(opt.outHeight > 128 || opt.outWidth > 128) {
					// cached file is larger than a thumbnail, show it directly
					Intent intent = new Intent(GridPhotosActivity.this, PreviewImageActivity.class);
					intent.putExtra("description", image);
					intent.setData(FileProvider.getUriForFile(this, "com.quabelix.android.provider", fullPic));
					startActivity(intent);
					bitmapLoaded = true;
				}

			}
			if(!bitmapLoaded){
				final File outFile = fullPic;
				mProgress = new ProgressDialog(this);
				mProgress.setTitle(getResources().getString(R.string.requesting_photo_file));
				mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgress.setIndeterminate(true);
				mProgress.setOwnerActivity(this);
				mProgress.setCancelable(false);
				mProgress.show();

				int photoId = mAdapter.getItemAt(position).getID();
				// Asks for a 1600×1600 size. The listener writes the stream into the same cache
				// file that the check above looks for, so the next tap can open it directly.
				PhotoSize desiredSize = new PhotoSize(1600, 1600);
				mApi.requestPhoto(new ImageDownloadListener(outFile, image, this, mProgress), mPhotoType, mRecordID, photoId, desiredSize);
			}

		} catch (Exception e) {
			RB.handledException(e);
		}
	}

	/**
	 * Receives the photo stream in chunks and gathers them in mBuffer. It parses the header,
	 * description and image length in that order before copying image bytes to mOutFile. Progress
	 * and result updates are posted to the activity's UI thread.
	 */
	public static class ImageDownloadListener implements StreamRequestListener {
		/**
		 * Type short (2 bytes) plus the skipped int (4) plus the description length short (2)
		 * gives 8 bytes.
		 */
		private static final int HEADER_LENGTH = 8;
		private final PhotoRecord mRecord;
		private final File mOutFile;
		private ProgressDialog mProgress;
		private boolean mIsDeterminate;
		private Activity mActivity;
		private ByteBuffer mBuffer;
		/**
		 * The chunk size stays 16384 unless onStreamStarted enlarges it; mFileLength stays -1
		 * until the image length field is parsed.
		 */
		private int mSelectedChunkSize = 16384, mFileLength = -1;
		private byte[] mChunkBuffer;
		private BufferedOutputStream mOutFileStream;
		private boolean mImageLengthParsed, mHeaderParsed;
		/**
		 * mNumDownloaded counts every stream byte for progress, while mFileOffset counts only
		 * image bytes written and is compared with mFileLength on completion.
		 */
		private int mNumDownloaded, mFileOffset, mDescLen;
		private String mDescription;

		protected ImageDownloadListener(File outFile, PhotoRecord imageRecord, Activity callbackContext, ProgressDialog dlg) {
			mOutFile = outFile;
			mRecord = imageRecord;
			mActivity = callbackContext;
			mProgress = dlg;
		}

		/**
		 * A 819200-byte stream exceeds 163840, so chunks become 819200/5 = 163840 bytes; a
		 * 100000-byte stream keeps 16384. The returned value is the chunk size requested for the
		 * stream.
		 */
		@Override
		public int onStreamStarted(WebApiMethod method, final long length) {
			// format of a photo copy response stream:
			// short fileType (must be 1)
			// int (skipped)
			// short descLength
			// byte[descLength] desc
			// int imageLength
			// image data
			if(length > 160 * 1024) {
				// request a larger block size for large streams, giving about 5 progress updates
				mSelectedChunkSize = (int)(length / 5);
			}
			mActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					// A length of zero or less keeps the spinner indeterminate; the
					// NullPointerException catch covers a dialog reference that is already null.
					mIsDeterminate = length > 0;
					if(mIsDeterminate) {
						try {
							mProgress.setIndeterminate(false);
							mProgress.setMax((int)length);
							mProgress.setProgress(0);
						} catch (NullPointerException e){}
					}
				}

			});

			return mSelectedChunkSize;
		}

		@Override
		public void onStreamCompleted(ResponseContent result) {
			// Success requires the written image bytes to equal the declared image length; a
			// truncated stream, or one whose header was never parsed, reports an error.
			if(mFileLength == mFileOffset) {
				if(mOutFile != null) {
					closeStream();
					mActivity.runOnUiThread(new Runnable(){

						@Override
						public void run() {
							handleSuccess(mActivity, mRecord, mOutFile);
							GuiUtils.dismissSafe(mProgress);
							mProgress = null;
						}

					});

				}else{
					onError(false);
				}
			}else{
				onError(false);
			}
		}

		/**
		 * Opens PreviewImageActivity on the downloaded file, with the record as the "description"
		 * extra and a FileProvider URI for the file.
		 */
		protected void handleSuccess(final Activity activity, PhotoRecord imageRecord, File photo) {
			Intent intent = new Intent(activity, PreviewImageActivity.class);
			intent.putExtra("description", imageRecord);
			intent.setData(FileProvider.getUriForFile(activity, "com.quabelix.android.provider", photo));
			mActivity.startActivity(intent);
		}

		@Override
		public void onError(final boolean cancelled) {
			// The output file is closed before the UI is told about the failure.
			closeStream();
			mActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					GuiUtils.dismissSafe(mProgress);
					mProgress = null;
					GuiUtils.showSafeDialog(mActivity, DLG_DOWNLOAD_DATA_ERROR);
				}

			});
		}

		private void closeStream() {
			try {
				if(mOutFileStream != null)
					mOutFileStream.close();
			} catch (Exception e){ RB.handledException(e); }
		}

		@Override
		public boolean onChunkProcessed(byte[] data, int bytesInBuffer) {
			updateProgress(bytesInBuffer);
			if(mBuffer == null){
				// Sized at three times the first chunk's array length so leftover bytes plus a new
				// chunk fit.
				mBuffer = ByteBuffer.allocate(data.length * 3);
			}
			mBuffer.put(data, 0, bytesInBuffer);
			try {
				parseBuffer();
			} catch (IOException e) {
				RB.handleInfo(e);
				return true; // cancel in this case
			}
			return false; // keep receiving chunks
		}

		private void parseBuffer() throws IOException{
			// run through headers that we need to skip over
			boolean dataReady = mHeaderParsed || parseHeader();
			dataReady = dataReady && (mDescription != null || parseDesc());
			dataReady = dataReady && (mImageLengthParsed || parseImageLength());
			if(dataReady) {
				// extract up to buffer size, or as much as we have downloaded so far
				if(mOutFileStream == null){
					if(!createOutFileStream()) {
						throw new IOException();
					}
				}
				// In write mode the position equals the number of bytes held.
				int readySize = mBuffer.position();
				// a little handling for uneven chunk sizes
				if(readySize >  0) {
					if(mChunkBuffer == null){
						mChunkBuffer = new byte[mSelectedChunkSize * 3];
					}
					mBuffer.flip();
					// At most mChunkBuffer.length bytes are written per call. With a chunk size of
					// 16384, a buffer holding 60000 bytes writes 49152, and the remaining 10848
					// wait for the next chunk.
					if(readySize > mChunkBuffer.length)
						readySize = mChunkBuffer.length;
					mBuffer.get(mChunkBuffer, 0, readySize);
					// compact moves the unread bytes to the front and returns the buffer to write
					// mode, the same flip/read/compact pattern the parse steps use.
					mBuffer.compact();
					mOutFileStream.write(mChunkBuffer, 0, readySize);
					mFileOffset += readySize;
				}
			}
	}

		private boolean createOutFileStream() {
			boolean result = true;
			try {
				mOutFileStream = new BufferedOutputStream(new FileOutputStream(mOutFile), 16384);
			} catch (Exception e){
				RB.handleInfo(e);
				result = false;
			}
			return result;
		}

		private boolean parseImageLength() throws IOException{
			// Read as a big-endian int, the ByteBuffer default; a length of zero or less aborts
			// the download.
			if(mBuffer.position() >= 4) {
				mBuffer.flip();
				mFileLength = mBuffer.getInt();
				if(mFileLength <=  0){
					throw new IOException();
				}
				mBuffer.compact();
				mImageLengthParsed = true;
				return true;
			}
			return false;
		}

		private boolean parseDesc() {
			// A description length of 0 parses at once into an empty string; the bytes are decoded
			// with the platform default charset.
			if(mBuffer.position() >= mDescLen) {
				mBuffer.flip();
				byte[] data = new byte[mDescLen];
				mBuffer.get(data);
				mBuffer.compact();
				mDescription = new String(data);
				return true;
			}
			return false;
		}

		private boolean parseHeader() throws IOException {
			if(mBuffer.position() >= HEADER_LENGTH) {
				mBuffer.flip();
				int imgType = mBuffer.getShort();
				if(imgType != 1)
					throw new IOException();
				mBuffer.getInt(); // skip the 4-byte field
				// Masking reads the length as unsigned, so bytes FF FF give 65535 rather than -1.
				mDescLen = mBuffer.getShort() & 0xFFFF;
				mBuffer.compact();
				mHeaderParsed = true;
				return true;
			}
			return false;
		}

		private void updateProgress(int nDownloaded) {
			// Counts every received byte, including header and description, against the stream
			// length set as the progress maximum.
			mNumDownloaded += nDownloaded;
			if(mIsDeterminate) {
				mActivity.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						try {
							mProgress.setProgress(mNumDownloaded);
						} catch (NullPointerException e){}
					}

				});
			}
		}
	}

	/**
	 * Creates the output file, records its FileProvider URI as the only selected image and starts
	 * the camera with that URI as EXTRA_OUTPUT; the result arrives in onActivityResult under
	 * REQUEST_CAPTURE.
	 */
	private void beginPhotoCapture(String outFileName) {
		if(outFileName == null)
			outFileName = String.format("%s-%d-%d.jpg", mPhotoType.toString(), mRecordID, System.currentTimeMillis());
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File folderName = new File(FileHelper.getFileDirectory(this), "photos");
		try {
			if(folderName.exists() || folderName.mkdirs()) {
				File imgFile = new File(folderName, outFileName);
				// The empty file must exist before FileProvider can build its URI; failing to
				// create it, or the folder, leads to DLG_CREATE_ERROR.
				if(!imgFile.exists())
					if(!imgFile.createNewFile())
						throw new Exception();

				mCaptureFileName =  FileProvider.getUriForFile(this, "com.quabelix.android.provider", imgFile);
				// The selection is reset to just this target, so returning to the caller or
				// uploading after capture uses this photo only.
				allSelectedImages = new ArrayList<>(); allSelectedImages.add(mCaptureFileName);


				i.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureFileName);
				// The flags let the camera app access the URI it writes to.
				i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
				startActivityForResult(i, REQUEST_CAPTURE);
			}else{
				throw new Exception();
			}

		} catch (Exception e) {
			RB.handleInfo(e);
			GuiUtils.showSafeDialog(this, DLG_CREATE_ERROR);
		}
	}

	private void capturePhotoAgain(int index) {
		// Any index of 0 or more names the file from that picture tag; -1 falls back to the
		// default name in beginPhotoCapture.
		String fileName = index > -1 ? generatePhotoName(index, mRecordID) : null;
		beginPhotoCapture(fileName);
	}

	private void beginImagePickFromGallery(){
		// Multiple picking needs ACTION_GET_CONTENT with EXTRA_ALLOW_MULTIPLE; otherwise
		// ACTION_PICK returns one image. Both go through a chooser and come back as REQUEST_IMAGE.
		if(canPickMultipleFromGallery){
			Intent pickImage = new Intent(Intent.ACTION_GET_CONTENT);
			pickImage.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
			pickImage.setType("image/*");
			//for api19+
			pickImage.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			startActivityForResult(Intent.createChooser(pickImage,getResources().getString(R.string.select_image_source)), REQUEST_IMAGE);
		}else {
			Intent pickImage = new Intent(Intent.ACTION_PICK);
			pickImage.setType("image/*");
			//for api19+
			pickImage.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			startActivityForResult(Intent.createChooser(pickImage,getResources().getString(R.string.select_image_source)),REQUEST_IMAGE);
		}
	}

	/**
	 * Returns a file name built from the record ID, the selected picture tag and the current date.
	 */
	private String generatePhotoName(int index, int id) {
		// The index must be within pictureTags. Record 42 with tag "after" gives "42_after_"
		// followed by the FsDate file name string and ".jpg".
		PictureTag selectedPhotoTag=pictureTags.get(index);
		StringBuilder nameBuilder = new StringBuilder();
		nameBuilder.append(id).append("_").append(selectedPhotoTag.getTag())
				.append("_").append(new FsDate(new Date()).toFileNameString())
				.append(".jpg");
		return nameBuilder.toString();
	}
}
