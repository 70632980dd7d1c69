/*
 * Shows the upload queue as a list with per-row and bulk clear/retry controls. A loader supplies
 * queue items, and onLoadFinished fills the adapter and works out which bulk buttons to enable;
 * updateState then applies that state to the views. A local broadcast receiver, registered in
 * onCreate and unregistered in onDestroy, restarts the loader when the queue database changes and
 * keeps the latest upload progress so that the matching row draws a progress bar. Each click
 * starts the UploadQueue service with a delete or reset action, then puts the screen back into its
 * loading state until the next load finishes.
 */
package com.quabelix.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quabelix.android.R;
import com.quabelix.android.data.visual.ObjectAdapter;
import com.quabelix.android.helpers.FsDate;
import com.quabelix.android.services.FileUploader;
import com.quabelix.android.services.UploadQueue;
import com.quabelix.android.services.UploadQueueDatabase;
import com.quabelix.android.services.UploadQueueDatabase.QueueItem;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class UploadListFragment extends Fragment implements ObjectAdapter.ViewRenderer<QueueItem>, LoaderManager.LoaderCallbacks<List<QueueItem>>, View.OnClickListener {

   /**
    * The same id is used by initLoader and restartLoader, so a restart replaces the loader that
    * onCreate started rather than adding a second one.
    */
   private static final int M_LOADER = 18;

   /**
    * The fragment is its own renderer, so every row is drawn by renderView.
    */
   private final ObjectAdapter<QueueItem> mAdapter = new ObjectAdapter<QueueItem>(this);

   private View mEmptyListView;
   private View mProgressView;
   private ListView mUploadList;
   private Button mClearCompletedUploads;
   private Button mResetFailedUploads;
   /**
    * Holds the latest progress broadcast, or null after a finished broadcast; renderView compares
    * its uuid with each row's request uuid.
    */
   private FileUploader.UploadStatus mLastUploadStatus;

   private boolean mEnableCompletedUploadsClear;
   private boolean mEnableRetryFailedUploads;
   /**
    * Stays false until onLoadFinished runs and is cleared by resetViewState; while it is false
    * updateState shows the progress view.
    */
   private boolean mLoaded;

   @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The loader starts before any view exists, which is why updateState checks whether the
      // views have been created.
      getLoaderManager().initLoader(M_LOADER, null, this);

      IntentFilter filter = new IntentFilter(UploadQueueDatabase.ACTION_DATABASE_UPDATED);
      filter.addAction(FileUploader.ACTION_UPLOAD_STATUS_FINISHED);
      filter.addAction(FileUploader.ACTION_UPLOAD_STATUS_UPDATED);
      // The receiver is registered for the whole fragment lifetime, not just the view's lifetime,
      // so it can fire while no view exists; it only touches the loader and adapter.
      LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateReceiver, filter);
   }

   @Override public void onDestroy() {
      super.onDestroy();
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateReceiver);
   }

   @Override public Loader<List<QueueItem>> onCreateLoader(int id, Bundle args) {
      return new UploadQueueLoader(getActivity());
   }

   @Override public void onLoadFinished(Loader<List<QueueItem>> loader, List<QueueItem> data) {
      mAdapter.setRange(data);

      // Both flags start false for each load and can only go from false to true in the loop, so
      // one matching item enables its button.
      mEnableCompletedUploadsClear = mEnableRetryFailedUploads = false;
      for (QueueItem item : data) {
         if (!mEnableCompletedUploadsClear) {
            mEnableCompletedUploadsClear = item.isCompleted;
         }
         if (!mEnableRetryFailedUploads) {
            // An item counts as retryable only if it is not completed and has exceeded its
            // attempts, so a completed item never enables the retry button.
            mEnableRetryFailedUploads = !item.isCompleted && item.isAttemptsExceeded();
         }
      }

      mLoaded = true;

      updateState();
   }

   @Override public void onLoaderReset(Loader<List<QueueItem>> loader) {
      resetViewState();
   }

   /**
    * Empties the adapter and clears both flags so that the progress view shows and both bulk
    * buttons are disabled until onLoadFinished runs again.
    */
   private void resetViewState() {
      mEnableCompletedUploadsClear = mEnableRetryFailedUploads = false;
      mAdapter.clear();
      mLoaded = false;
      updateState();
   }

   @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.frg_uploadlist, container, false);
      mEmptyListView = view.findViewById(R.id.text_view_empty_upload);
      mProgressView = view.findViewById(R.id.progress_include);
      mUploadList = (ListView)view.findViewById(R.id.list_view_uploads);
      mClearCompletedUploads = (Button)view.findViewById(R.id.button_clear_completed);
      mResetFailedUploads = (Button)view.findViewById(R.id.button_reset_failed);
      mClearCompletedUploads.setOnClickListener(this);
      mResetFailedUploads.setOnClickListener(this);
      mUploadList.setAdapter(mAdapter);
      return view;
   }

   @Override public void onClick(View v) {
      switch (v.getId()) {
      case R.id.button_clear_upload:
         // Row buttons carry the item's UUID as their tag, set in setButton, so the service is
         // told which single item to act on; the bulk buttons below send no UUID.
         getActivity().startService(new Intent(getActivity(), UploadQueue.class).setAction(UploadQueue.ACTION_DELETE_COMPLETED).putExtra(UploadQueue.KEY_UUID, v.getTag().toString()));
         break;
      case R.id.button_retry_upload:
         getActivity().startService(new Intent(getActivity(), UploadQueue.class).setAction(UploadQueue.ACTION_RESET_FAILED).putExtra(UploadQueue.KEY_UUID, v.getTag().toString()));
         break;
      case R.id.button_clear_completed:
         getActivity().startService(new Intent(getActivity(), UploadQueue.class).setAction(UploadQueue.ACTION_DELETE_COMPLETED));
         break;
      case R.id.button_reset_failed:
         getActivity().startService(new Intent(getActivity(), UploadQueue.class).setAction(UploadQueue.ACTION_RESET_FAILED));
         break;
      }
      // This runs for every click, including ids the switch does not match, and leaves the list
      // empty and loading until another load finishes.
      resetViewState();
   }

   @Override public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // Applies any load result that arrived before the view was created.
      updateState();
   }

   private void updateState() {
      // All the views are assigned together in onCreateView, so checking one of them tells whether
      // any can be used.
      if (mUploadList != null) {
         mProgressView.setVisibility(mLoaded ? View.INVISIBLE : View.VISIBLE);
         mClearCompletedUploads.setEnabled(mEnableCompletedUploadsClear);
         mResetFailedUploads.setEnabled(mEnableRetryFailedUploads);
         // The empty text and the list have opposite visibility; before the first load the adapter
         // is empty, so the empty text and the progress view can both be visible.
         mEmptyListView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.INVISIBLE);
         mUploadList.setVisibility(mAdapter.isEmpty() ? View.INVISIBLE : View.VISIBLE);
      }
   }

   @Override public View renderView(QueueItem item, int position, View view, ViewGroup parent) {
      if (view == null) {
         view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_upload, parent, false);
      }

      boolean uploading = mLastUploadStatus != null && mLastUploadStatus.uuid.equals(item.request.uuid);

      setText(view, R.id.text_view_upload_description, item.request.description);
      setText(view, R.id.text_view_upload_created, timeOrNone(item.createdAt));
      setText(view, R.id.text_view_upload_last_attempt, timeOrNone(item.lastAttempt));
      setText(view, R.id.text_view_upload_attempts, String.valueOf(item.attempts));
      // A non-empty lastError takes precedence; otherwise a completed item shows the success text
      // and a pending one shows the uploading or waiting string, depending on the progress status.
      setText(view, R.id.text_view_upload_error, TextUtils.isEmpty(item.lastError) ? (item.isCompleted ? "None. Uploaded successfully." : getResources().getString(uploading ? R.string.uploading : R.string.waiting_for_upload)) : item.lastError);

      boolean showClear = false;
      boolean showReset = false;
      int statusIndicator;
      // Checks run in order, and the first match wins. Both final states offer only clear,
      // exceeded attempts offer clear and retry, and any other item shows the upload icon with
      // both buttons disabled.
      if (item.isFinalSuccess()) {
         statusIndicator = R.drawable.wo_status_completed;
         showClear = true;
      } else if (item.isFinalError()) {
         statusIndicator = R.drawable.ic_error;
         showClear = true;
      } else if (item.isAttemptsExceeded()) {
         statusIndicator = android.R.drawable.stat_notify_error;
         showClear = true;
         showReset = true;
      } else {
         statusIndicator = android.R.drawable.stat_sys_upload;
      }

      ImageView statusView = (ImageView)view.findViewById(R.id.image_view_upload_status);
      statusView.setImageResource(statusIndicator);

      setButton(view, R.id.button_clear_upload, item.request.uuid, showClear);
      setButton(view, R.id.button_retry_upload, item.request.uuid, showReset);

      ProgressBar bar = (ProgressBar)view.findViewById(R.id.progress_bar_upload);
      if (uploading) {
         bar.setVisibility(View.VISIBLE);
         bar.setMax(mLastUploadStatus.max);
         bar.setProgress(mLastUploadStatus.progress);
      } else {
         // Row views are reused, so hiding the bar here stops a bar from an earlier row staying
         // visible on this one.
         bar.setVisibility(View.GONE);
      }

      return view;
   }

   private void setButton(View root, int viewId, UUID uuid, boolean enabled) {
      View view = root.findViewById(viewId);
      view.setEnabled(enabled);
      // Listener and tag are set on every bind because row views are reused; onClick reads the tag
      // as this item's UUID.
      view.setOnClickListener(this);
      view.setTag(uuid);
   }

   private static String timeOrNone(long time) {
      // A zero or negative time means no timestamp and shows "None"; any other value is formatted
      // by FsDate.
      return time <= 0 ? "None" : new FsDate(new Date(time), true).toUsString();
   }

   private static void setText(View view, int id, String text) {
      TextView tv = (TextView)view.findViewById(id);
      tv.setText(text);
   }

   private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

      @Override public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (UploadQueueDatabase.ACTION_DATABASE_UPDATED.equals(action)) {
            // A database change restarts the loader so that the list and the button flags are
            // recomputed; the progress actions below only redraw the existing rows.
            getLoaderManager().restartLoader(M_LOADER, null, UploadListFragment.this);
         } else if (FileUploader.ACTION_UPLOAD_STATUS_UPDATED.equals(action)) {
            mLastUploadStatus = intent.getParcelableExtra(FileUploader.KEY_UPLOAD_STATUS);
            mAdapter.notifyDataSetChanged();
         } else if (FileUploader.ACTION_UPLOAD_STATUS_FINISHED.equals(action)) {
            mLastUploadStatus = null;
            mAdapter.notifyDataSetChanged();
         }
      }
   };

}
