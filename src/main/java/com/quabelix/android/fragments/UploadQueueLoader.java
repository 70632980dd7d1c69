package com.quabelix.android.fragments;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.quabelix.android.RB;
import com.quabelix.android.services.UploadQueue;
import com.quabelix.android.services.UploadQueueDatabase;
import com.quabelix.android.services.UploadQueueDatabase.QueueItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads the queue items off the main thread and sorts them by QueueItem's natural order.
 */
class UploadQueueLoader extends AsyncTaskLoader<List<QueueItem>> {

   private UploadQueueDatabase mDB;
   private List<QueueItem> mData;

   public UploadQueueLoader(Context context) {
      super(context);
   }

   @Override public List<QueueItem> loadInBackground() {
      List<QueueItem> data = new ArrayList<QueueItem>();
      try {
         // If the query fails, the error is reported and an empty list is returned instead of
         // failing the load.
         data.addAll(mDB.getItems(false));
      } catch (UploadQueue.DBException e) {
         RB.handledException(e);
      }
      Collections.sort(data);
      return data;
   }

   /**
    * Releasing data here closes the database handle rather than touching the list.
    */
   @Override public void deliverResult(List<QueueItem> data) {
      if (isReset()) {
         // An async query came in while the loader is reset
         releaseResources(data);
         return;
      }

      List<QueueItem> oldData = mData;
      mData = data;

      if (isStarted()) {
         super.deliverResult(data);
      }

      // Release the old data
      if (oldData != null && oldData != data) {
         releaseResources(oldData);
      }
   }

   @Override protected void onStartLoading() {
      // Deliver any previously loaded data immediately.
      if (mData != null) {
         deliverResult(mData);
      }

      // The handle is reopened before each forced load because releaseResources sets it to null.
      if (takeContentChanged() || mData == null) {
         // takeContentChanged() returns true after onContentChanged() has been
         // called. If this is the case (or if the current data is null), we
         // force a new load.
         if (mDB == null) {
            mDB = UploadQueueDatabase.requestInstance();
         }
         forceLoad();
      }
   }

   @Override protected void onStopLoading() {
      cancelLoad();
   }

   @Override protected void onReset() {
      onStopLoading();
      if (mData != null) {
         releaseResources(mData);
         mData = null;
      }
   }

   @Override public void onCanceled(List<QueueItem> data) {
      super.onCanceled(data);
      releaseResources(data);
   }

   /**
    * This closes the shared database handle whichever list is passed in. The next onStartLoading
    * that forces a load reopens it.
    */
   private void releaseResources(List<QueueItem> data) {
      if (mDB != null) {
         mDB.close();
         mDB = null;
      }
   }

}
