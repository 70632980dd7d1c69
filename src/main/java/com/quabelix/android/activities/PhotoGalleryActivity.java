package com.quabelix.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.quabelix.android.R;
import com.quabelix.android.helpers.FileHelper;
import com.quabelix.android.helpers.GuiUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;

/**
 * Shows the .jpg and .png files from the app's "photos" folder in a Gallery. Tapping one opens
 * PhotoPreviewActivity.
 */
public class PhotoGalleryActivity extends ConfigActivity {
	private String[] mFiles = null;
	private Uri[] mUrls;

	private static final String TAG = "com.quabelix.android.activities.PhotoGalleryActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photo_gallery);

		File folder = new File(FileHelper.getFileDirectory(this) + "/photos");
		File[] photos = folder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// The match is case-sensitive, so ".JPG" or ".jpeg" files are not listed.
				return (filename.endsWith(".jpg") || filename.endsWith(".png"));
			}
		});

		// listFiles returns null when the folder is missing. In that case, or when no files match,
		// only a toast is shown and the gallery gets no adapter.
		if (photos != null && photos.length > 0) {
			mFiles = new String[photos.length];

			for (int i = 0; i < photos.length; i++) {
				mFiles[i] = photos[i].getAbsolutePath();
			}

			mUrls = new Uri[mFiles.length];
			for (int i = 0; i < mFiles.length; i++) {
				mUrls[i] = Uri.parse(mFiles[i]);
			}

			// Find the Gallery view
			Gallery gallery = (Gallery) findViewById(R.id.photo_preview_gallery);

			// Set the adapter that will create the views
			gallery.setAdapter(new ImageAdapter(this));

			// No fancy fade when scrolling
			gallery.setFadingEdgeLength(0);

			// What happens when a picture is clicked
			gallery.setOnItemClickListener(imageClicked);
			gallery.setSpacing(0);
		} else {
			Toast.makeText(this,
					getResources().getString(R.string.no_photos),
					Toast.LENGTH_SHORT).show();
		}

	}

	AdapterView.OnItemClickListener imageClicked = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// Only the file name, not the full path, is passed as "photo_path".
			String uri = mUrls[position].getLastPathSegment();
			Intent i = new Intent(PhotoGalleryActivity.this,
					PhotoPreviewActivity.class);
			i.putExtra("photo_path", uri);
			startActivity(i);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Clearing the arrays makes getCount return 0 while the activity closes.
			mUrls = null;
			mFiles = null;
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		int mGalleryItemBackground;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			// Returning 0 when mUrls is null keeps the adapter usable after the back key cleared
			// it.
			return mUrls == null ? 0 : mUrls.length;
		}

		@Override
		public Object getItem(int position) {
			return mUrls[position].toString();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled view is reused as is. New views are 200 dp squares, the same size Picasso
			// resizes to.
			if (view == null) {
				view = new ImageView(mContext);
				((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
				int size = GuiUtils.dpToPix(mContext, 200);
				view.setLayoutParams(new Gallery.LayoutParams(size, size));
			}

			// If loading fails, a blank ImageView is returned in place of the recycled one, so the
			// gallery keeps working.
			try {
				loadImageWithPicasso(view, (String) getItem(position));
			} catch (OutOfMemoryError oom) {
				return new ImageView(PhotoGalleryActivity.this);
			} catch (FileNotFoundException f) {
				return new ImageView(PhotoGalleryActivity.this);
			} catch (NullPointerException n) {
				return new ImageView(PhotoGalleryActivity.this);
			}
			return view;
		}

		/**
		 * Loads an image into the view with Picasso, resized and
		 * center-cropped, showing a placeholder color while loading and an
		 * error color if loading fails.
		 * 
		 * @param view
		 *            ImageView we're loading the image into
		 * @param imagePath
		 *            full path to the file
		 * @throws FileNotFoundException
		 */
		private void loadImageWithPicasso(View view, String imagePath)
				throws FileNotFoundException {
			int size = GuiUtils.dpToPix(mContext, 200);
			File image = new File(imagePath);
			Picasso.with(mContext).load(image).placeholder(R.color.ltgrayt)
					.error(R.color.dark_gray).resize(size, size).centerCrop()
					.into((ImageView) view);
		}

		/**
		 * Legacy method for loading images
		 * 
		 * @param view
		 *            ImageView that the image is loaded into
		 * @param imagePath
		 *            path to the file comprising the image
		 * @throws FileNotFoundException
		 */
		@SuppressWarnings("unused")
		private void loadImageLegacy(View view, String imagePath)
				throws FileNotFoundException {

			int targetW = 260;
			int targetH = 210;

			// Decode the image file and scale it to the target size
			File bmpFile = new File(imagePath);
			Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(
					bmpFile));
			Bitmap b = Bitmap
					.createScaledBitmap(bitmap, targetW, targetH, false);
			bitmap.recycle();
			((ImageView) view).setImageBitmap(b);

		}

	}
}
