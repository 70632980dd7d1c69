package com.quabelix.android.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.fragment.app.Fragment;

import com.quabelix.android.services.ServerResponseHandler;
import com.quabelix.android.services.ServerTalk;
import com.quabelix.android.services.ServerTalk.ResponseContent;
import com.quabelix.android.services.ServerTalk.WebApi;
import com.quabelix.android.services.ServerTalk.WebApiMethod;

import java.util.ArrayList;

/**
 * <p/>
 * This fragment accelerates ServerTalk WebApi usage, making it more maintainable.
 * <p/>
 * The API usage description:
 * <ul>
 * <li>You can use {@link #getWebApi()} directly in any method of the implementation class when API is available.</li>
 * <li>Server response handler ({@link #getResponseHandler()}) can be set directly to the WebApi implementation.</li>
 * <li>{@link #onResponseContentReceived(ServerTalk.WebApiMethod, boolean, ResponseContent, Object)} gets called, when API returns some response content,
 * where {@link #onResponsePreprocessing(ServerTalk.WebApiMethod, boolean, ResponseContent)} return preprocessed data, that is sent
 * directly to the method listed above. It is useful in case e.g. in some case you need to do an SQL query which is not allowed
 * from the main thread. While this fragment is not resumed, response content from API is just stored in the FIFO queue and holds there.
 * Queue is processed when this fragment resumes.</li>
 * </ul>
 * Pay attention: all calls to {@link #onResponsePreprocessing(ServerTalk.WebApiMethod, boolean, ResponseContent)} and
 * {@link #onResponseContentReceived(ServerTalk.WebApiMethod, boolean, ResponseContent, Object)} are synchronized, so be careful with
 * synchronization issues.
 *
 * @param <T> The data type that is returned by {@link #onResponsePreprocessing(ServerTalk.WebApiMethod, boolean, ResponseContent)} and passed to
 *            {@link #onResponseContentReceived(ServerTalk.WebApiMethod, boolean, ResponseContent, Object)}.
 */
public abstract class WebApiFragment<T> extends Fragment {

   private static final int MSG_PROCESS = 12;

   private Handler mHandler;
   private WebApi mApi;
   /**
    * Responses received while the fragment is not resumed wait here in arrival order. The list is
    * only touched on the thread that ran onCreate.
    */
   private ArrayList<ServerResponseEntry<T>> mEntries = new ArrayList<ServerResponseEntry<T>>();

   /**
    * A retained instance keeps the API reference, the reconnect flag and this queue across
    * configuration changes.
    */
   public WebApiFragment(boolean retainInstance) {
      setRetainInstance(retainInstance);
   }

   public WebApiFragment() {
      this(true);
   }

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A Handler built without a Looper uses the calling thread's. Since onCreate runs on the
      // main thread, queued responses are handled there.
      mHandler = new Handler(mHandlerCallback);
   }

   @Override public void onAttach(Activity activity) {
      super.onAttach(activity);
      // The service is bound while attached and unbound in onDetach. BIND_AUTO_CREATE creates the
      // service if it is not running.
      activity.bindService(new Intent(getActivity(), ServerTalk.class), mConnection, Context.BIND_AUTO_CREATE);
   }

   @Override public void onDetach() {
      super.onDetach();
      // An explicit unbind does not call onServiceDisconnected, so the API is cleared and
      // subclasses are told here.
      mApi = null;
      onApiUnavailable();
      getActivity().unbindService(mConnection);
   }

   /**
    * Preprocess data each time server response has been received.
    * This method can perform some lengthy operations, because it is called from a background thread.
    * <p/>
    * Just return the data you want to pass through to the method
    * {@link #onResponseContentReceived(WebApiMethod, boolean, ResponseContent, Object)}
    * <p/>
    * <i>this method is synchronized</i>
    *
    * @param method      Method, which has been called when this response event occurred
    * @param hasResponse true if response was caught, false if error occurred during finding the method requested
    * @param content     Content of the response from server, as returned by the method
    * @return data to be processed
    */
   protected synchronized T onResponsePreprocessing(WebApiMethod method, boolean hasResponse, ResponseContent content) {
      // Unless this is overridden, onResponseContentReceived always gets null preprocessed data.
      return null;
   }

   /**
    * This method gets called each time response from server has been received. It is recommended to perform as less work as possible, because
    * of the UI thread.
    * <p/>
    * <i>this method is synchronized</i>
    *
    * @param method           Method, which has been called when this response event occurred
    * @param hasResponse      true if response was caught, false if error occurred during finding the method requested
    * @param content          Content of the response from server, as returned by the method
    * @param preprocessedData Data preprocessed by {@link #onResponsePreprocessing(ServerTalk.WebApiMethod, boolean, ResponseContent)} method
    *                         before the response content has been stored into the queue
    */
   protected synchronized void onResponseContentReceived(WebApiMethod method, boolean hasResponse, ResponseContent content, T preprocessedData) {
   }

   @Override public void onResume() {
      super.onResume();
      // Replays the responses held while paused in the order they came, then drops them. New
      // responses run through the same main-thread handler, so none are added during this loop.
      for (ServerResponseEntry<T> entry : mEntries) {
         fireEntryEvent(entry);
      }
      mEntries.clear();
   }

   /**
    * @return currently active WebApi instance, if it is available. Otherwise, returns null.
    */
   protected final WebApi getWebApi() {
      return mApi;
   }

   /**
    * @return the handler that preprocesses server responses and passes them to the UI thread
    */
   protected final ServerResponseHandler getResponseHandler() {
      return mResponseHandler;
   }

   /**
    * Called, when API gets available and can be used, after obtaining reference with {@link #getWebApi()}.
    * This function is called once the service is connected, and reconnect flag is passed as the second parameter.
    *
    * @param api         API object, which can be used to call web methods.
    * @param isReconnect true, when this reference gets lost and re-received, like the service has been restarted. false, if called very first time.
    */
   protected void onApiAvailable(WebApi api, boolean isReconnect) {
   }

   /**
    * Called, when API gets unavailable and cannot be used.
    */
   protected void onApiUnavailable() {
   }

   private final ServerResponseHandler mResponseHandler = new ServerResponseHandler() {
      @Override public void onServerResponse(WebApiMethod method, boolean hasResponse, ResponseContent content) {
         // This runs on whatever thread the service calls it from. Preprocessing happens right
         // away, even when the fragment is paused; only delivery is deferred.
         T preprocessedData = onResponsePreprocessing(method, hasResponse, content);
         ServerResponseEntry<T> entry = new ServerResponseEntry<T>(method, hasResponse, content, preprocessedData);
         mHandler.obtainMessage(MSG_PROCESS, entry).sendToTarget();
      }
   };

   private void fireEntryEvent(ServerResponseEntry<T> entry) {
      onResponseContentReceived(entry.method, entry.hasResponse, entry.originalContent, entry.content);
   }

   private final ServiceConnection mConnection = new ServiceConnection() {

      // False only until the first disconnect. After that it stays true, so later connections
      // report a reconnect.
      private boolean mIsReconnect;

      @Override public void onServiceConnected(ComponentName name, IBinder service) {
         // The cast only succeeds if the service returns a WebApi binder in the same process.
         // Otherwise it throws ClassCastException.
         mApi = (WebApi)service;
         onApiAvailable(mApi, mIsReconnect);
      }

      @Override public void onServiceDisconnected(ComponentName name) {
         mApi = null;
         mIsReconnect = true;
         onApiUnavailable();
      }
   };

   private final Handler.Callback mHandlerCallback = new Handler.Callback() {
      @Override public boolean handleMessage(Message msg) {
         if (msg.what == MSG_PROCESS) {
            @SuppressWarnings("unchecked") ServerResponseEntry<T> entry = (ServerResponseEntry<T>)msg.obj;
            // Delivered at once while resumed, otherwise held until onResume.
            if (isResumed()) {
               fireEntryEvent(entry);
            } else {
               mEntries.add(entry);
            }
         }
         // Returning false also lets the Handler's own handleMessage run, which is a no-op for a
         // plain Handler.
         return false;
      }
   };

   /**
    * content holds the result of onResponsePreprocessing, and originalContent holds the raw server
    * response.
    */
   private static final class ServerResponseEntry<X> {

      protected final ResponseContent originalContent;
      protected final WebApiMethod method;
      protected final boolean hasResponse;
      protected final X content;

      protected ServerResponseEntry(WebApiMethod method, boolean hasResponse, ResponseContent originalContent, X content) {
         this.originalContent = originalContent;
         this.method = method;
         this.hasResponse = hasResponse;
         this.content = content;
      }
   }
}
