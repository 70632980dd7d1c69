/*
 * Sends the app's requests to a work-order web API over HTTP and hands the parsed replies back to
 * callers, running as an Android service. A client that binds gets the WebApi binder. Its methods
 * build a parameter list, often through RequestCreator, and buildApiRequest appends the device
 * credentials, the push registration id and "daction". The list is wrapped in an HttpPost or
 * HttpGet and queued as an ApiHttpRequest or ApiStreamRequest on ExecutorWrapper's single worker
 * thread. ExecutorWrapper keeps the service started in the foreground while tasks are pending and
 * stops it when the count returns to zero. After a text request, WebApiMethod picks the
 * ResponseContent subclass that parses the body, and the handler receives it on the worker thread;
 * ApiUploadRequest sends multipart uploads and reports progress through a StreamRequestListener.
 */
package com.quabelix.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.activities.dynamic.ActionParameter;
import com.quabelix.android.data.PhotoRecord;
import com.quabelix.android.data.SystemInfo;
import com.quabelix.android.data.Vehicle;
import com.quabelix.android.data.visual.VisualDate;
import com.quabelix.android.helpers.ApiUrlService;
import com.quabelix.android.helpers.BasicNameValuePair;
import com.quabelix.android.helpers.FsDate;
import com.quabelix.android.helpers.FsLogger;
import com.quabelix.android.helpers.IOHelper;
import com.quabelix.android.helpers.NameValuePair;
import com.quabelix.android.helpers.TextHelper;
import com.quabelix.android.objects.ContactInfo;
import com.quabelix.android.objects.DashboardGroup;
import com.quabelix.android.objects.GPS;
import com.quabelix.android.services.periodic.PeriodicReceiver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerTalk extends Service
{
	/**
	 * Requested photo dimensions; requestPhoto sends them as the width and height parameters, and
	 * a null PhotoSize leaves both out so the server chooses.
	 */
	public static class PhotoSize
	{
		public PhotoSize(int width, int height)
		{
			this.width = width;
			this.height = height;
		}

		public int width;
		public int height;
	}

	/**
	 * Parameter name under which provideCredentials sends the fixed app version number with every
	 * request it prepares.
	 */
	public static final String APP_VERSION = "app_version";
	private static final String FS_GET_SERVERS_API_URL = "https://crm.service.example/api3/api_list?api=fs";
	private static final String API_IMEI = "imei";
	private static final String API_PHONE_NUMBER = "phone_number";
	/**
	 * Appended to the configured server URL; it ends with '?', so buildPhotoUrl can add a query
	 * string directly, while POST requests carry their parameters in the body.
	 */
	private static final String API_REQUEST_ACTION = "/work_order_web_api/droid/?";
	private static final String API_METHOD = "daction";

	/**
	 * Collects name/value pairs for one API call and turns them into an HttpPost.
	 * createPostRequest passes this same list to buildApiRequest, which appends credentials, push
	 * id and daction to it, so each creator should build its request only once; a second call
	 * would send those entries twice. Null values added here are later dropped by the HttpPost
	 * constructor.
	 */
	protected class RequestCreator
	{
		private final ArrayList<NameValuePair> mParams;
		private final String mAction;
		private String apiUrl;

		public RequestCreator(String action)
		{
			mParams = new ArrayList<>();
			apiUrl = null;
			mAction = action;
		}

		/**
		 * With an explicit URL the request goes there as given: buildApiRequest then adds no
		 * daction parameter, and the URL itself becomes the action used in error reports.
		 */
		public RequestCreator(String action, String apiUrl)
		{
			mParams = new ArrayList<>();
			this.apiUrl = null;
			mAction = action;
			this.apiUrl = apiUrl;
		}

		public HttpPost createPostRequest()
		{
			return apiUrl == null ? buildApiRequest(mAction, mParams) : buildApiRequest(mAction, mParams, apiUrl);
		}

		public void addParam(String name, String value)
		{
			mParams.add(new BasicNameValuePair(name, value));
		}

		public void addParam(String name, int value)
		{
			mParams.add(new BasicNameValuePair(name, String.valueOf(value)));
		}

		/**
		 * Builds the request on the calling thread and queues it; the handler runs later on the
		 * executor's worker thread.
		 */
		public void sendPostRequest(ServerResponseHandler handler, WebApiMethod method)
		{
			mExecutorService.execute(new ApiHttpRequest(handler, method, createPostRequest()));
		}

		/**
		 * The connect timeout comes from the caller and the read timeout is fixed at 1000 ms, both
		 * overriding the resource defaults for this one request; requestServersList uses this
		 * overload with 10000 ms.
		 */
		public void sendPostRequest(ServerResponseHandler handler, WebApiMethod method, Integer connectTimeout)
		{
			HttpPost request = createPostRequest();
			request.setConnectTimeout(connectTimeout.intValue());
			request.setSocketTimeout(1000);
			mExecutorService.execute(new ApiHttpRequest(handler, method, request));
		}
	}

	/** Default socket timeout in milliseconds. */
	private static final int DEFAULT_SO_TIMEOUT = 30000;
	private static final int MSG_LOOP_EXIT = 15727340;
	private static final String TAG = "ServerTalk";
	public static final ServerTalk.PhotoSize DEFAULT_PHOTO_SIZE = new ServerTalk.PhotoSize(128, 128);
	/**
	 * Single binder returned by onBind to every client; a client bound in the same process
	 * receives this object and calls its methods directly.
	 */
	private final Binder mWebApi = new WebApi();
	private Handler mMainHandler;
	private ServerTalk.ExecutorWrapper mExecutorService;
	FsLogger logger = FsLogger.getInstance();
	private Context context;


	/**
	 * Handler that ignores the reply, for logError, where nothing waits for the result.
	 */
	private static final ServerResponseHandler EMPTY_HANDLER = new ServerResponseHandler() {
		@Override
		public void onServerResponse(ServerTalk.WebApiMethod method, boolean status, ServerTalk.ResponseContent response) {
		}
	};

	private String getApiURL()
	{
		return getApiURL(this);
	}

	/**
	 * Reads the base URL from ApiUrlService on each call, so a changed server takes effect on the
	 * next request. Returns null when no URL is set, and buildApiRequest then cannot build an
	 * HttpPost.
	 */
	public static String getApiURL(Context context)
	{
		ApiUrlService mParser = new ApiUrlService(context);
		String url = mParser.getUrl();
		if (url == null) {
			return null;
		}
		return url + API_REQUEST_ACTION;
	}

	private HttpPost buildApiRequest(String requestAction, List<NameValuePair> params)
	{
		return buildApiRequest(requestAction, params, null);
	}

	/**
	 * Mutates params: credentials and the push registration id are appended first, then daction
	 * when the default URL is used. With the default URL, any construction failure, including a
	 * null URL from getApiURL, is reported through RB and null is returned. The queued
	 * ApiHttpRequest then fails inside its own try block and still calls the handler with status
	 * false. With an explicit apiUrl, the constructor's NullPointerException reaches the caller
	 * instead.
	 */
	private HttpPost buildApiRequest(String requestAction, List<NameValuePair> params, String apiUrl)
	{
		HttpPost request;
		provideCredentials(params);
		MyApplication.appendPushRegId(params);
		if (apiUrl == null) {
			params.add(new BasicNameValuePair("daction", requestAction));
			try
			{
				request = new HttpPost(getApiURL(), params);
				// The action name is kept for error reports in logRequestEx and in ResponseContent
				// parsing.
				request.setAction(requestAction);
				return request;
			}
			catch (Exception e) {
				RB.handledException(e);
				return null;
			}
		}
		else {
			request = new HttpPost(apiUrl, params);
			request.setAction(apiUrl);
		}
		return request;
	}

	/**
	 * Runs every request on one background thread, in submission order, and counts tasks that are
	 * queued or running. When the count goes from 0 to 1 the service is started in the foreground;
	 * when the last wrapped task ends and the count returns to 0 the service stops itself.
	 * Example: two requests queued back to back raise the count to 2, and the service stops only
	 * after the second finishes.
	 */
	private class ExecutorWrapper {
		private final AtomicInteger mReferenceCounter = new AtomicInteger();
		private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

		public void execute(Runnable command) {
			// getAndIncrement returns the old value, so only a submission that finds nothing
			// pending sends the start intent.
			if (mReferenceCounter.getAndIncrement() == 0)
			{
				MyApplication application = MyApplication.getInstance();
				// startForegroundService obliges the started service to move itself to the
				// foreground soon after; onCreate and onStartCommand both call
				// PeriodicReceiver.startForegroundWithNotification for each start.
				ContextCompat.startForegroundService(application, new Intent(ServerTalk.this, ServerTalk.class));
			}

			mExecutorService.execute(new RunnableWrapper(command));
		}

		/**
		 * Exposes the raw executor so onDestroy can shut it down; tasks submitted to it directly
		 * would bypass the counter.
		 */
		public ExecutorService getService()
		{
			return this.mExecutorService;
		}

		private class RunnableWrapper implements Runnable
		{
			private final Runnable source;

			public RunnableWrapper(Runnable source)
			{
				this.source = source;
			}

			public void run()
			{
				try {
					this.source.run();
				}
				finally {
					// The decrement sits in finally, so a task that throws, including one whose
					// handler throws, still lets the service stop when nothing else is pending.
					if (mReferenceCounter.decrementAndGet() == 0)
						ServerTalk.this.stopSelf();
				}
			}
		}
	}


	@Override
	public IBinder onBind(Intent arg0)
	{
		return mWebApi;
	}

	/**
	 * Fetches the device credentials: element 0 is sent as imei and element 1 as phone_number,
	 * together with the fixed app version. With null params nothing is appended and the array is
	 * simply returned; sendUserSuggestion uses this to send the same values under other names.
	 */
	private static String[] provideCredentials(List<NameValuePair> params)
	{
		String[] credentials = DeviceIdService.getInstance().getCredentials();
		if (params != null)
		{
			params.add(new BasicNameValuePair(API_IMEI, credentials[0]));
			params.add(new BasicNameValuePair(API_PHONE_NUMBER, credentials[1]));
			params.add(new BasicNameValuePair(APP_VERSION, String.valueOf(262)));
		}
		return credentials;
	}

	/**
	 * Each service instance owns its own ExecutorWrapper, so the queue and its counter last as
	 * long as this instance.
	 */
	public void onCreate()
	{
		super.onCreate();
		PeriodicReceiver.startForegroundWithNotification(this);

		this.mMainHandler = new Handler();
		this.mExecutorService = new ExecutorWrapper();
	}

	/**
	 * Returns 2, the value of START_NOT_STICKY: if the system kills the service, it is not
	 * recreated until a new start intent arrives.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		PeriodicReceiver.startForegroundWithNotification(this);
		this.context = this;
		return 2;
	}

	/**
	 * Lets queued requests finish for up to 10 seconds, then interrupts the rest with shutdownNow.
	 * An interrupt during the wait ends the wait without calling shutdownNow.
	 */
	public void onDestroy()
	{
		super.onDestroy();

		this.mExecutorService.getService().shutdown();
		try {
			if (!this.mExecutorService.getService().awaitTermination(10L, TimeUnit.SECONDS))
				this.mExecutorService.getService().shutdownNow();
		}
		catch (InterruptedException ex) {
		}
	}

	/**
	 * Reports a request failure through RB together with the request's action. Socket errors and
	 * timeouts are skipped, and nothing is reported when the request is null.
	 */
	private void logRequestEx(Exception e, HttpUriRequest request) {
		if (request != null) {
			if (!(e instanceof SocketException)) {
				if (!(e instanceof SocketTimeoutException)) {
					RB.handledException(e, request.getAction());
					return;
				}
			}
		}
	}

	private static void logResponseContent(String content) {

	}

	private static void logDebugLongValue(String tag, String value)
	{
		int maxLogLength = 4000;
		for (int i = 0; i <= value.length() / maxLogLength; i++)
		{
			int start = i * maxLogLength;
			int end = (i + 1) * maxLogLength;
			end = end > value.length() ? value.length() : end;
			Log.d(tag, value.substring(start, end));
		}
	}

	/**
	 * Example: {"a","b","c"} with "," gives "a,b,c". An empty array gives an empty string, and a
	 * null element is written as "null".
	 */
	public static String join(String[] a, String separator)
	{
		StringBuilder sb = new StringBuilder();
		String prefix = "";
		for (String s : a) {
			sb.append(prefix).append(s);
			prefix = separator;
		}
		return sb.toString();
	}

	/**
	 * Request API handed to bound clients. Each method builds its parameters on the caller's
	 * thread and queues one task. Replies reach the given ServerResponseHandler on the executor
	 * thread, or a StreamRequestListener for photo and file downloads. Most methods go through
	 * RequestCreator; the others build their list by hand and call buildApiRequest, and both paths
	 * add the same credentials.
	 */
	public class WebApi extends Binder
	{
		/**
		 * Positional placeholders filled by buildPhotoUrl. This URL is fetched without
		 * buildApiRequest, so the credentials, the app version and daction are written into the
		 * query here.
		 */
		private static final String photoUrl = "type=%1$s&record_id=%2$s&photo_id=%3$s&imei=%4$s&phone_number=%5$s&app_version=%6$s&daction=getphotos&no_json=1&width=%7$s&height=%8$s";

		public void requestServiceCodesList(ServerResponseHandler handler)
		{
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("getservicecodes");
			rc.sendPostRequest(handler, ServerTalk.WebApiMethod.GET_SERVICE_CODES);
		}

		public void requestSuppliersList(ServerResponseHandler handler)
		{
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("getsuppliers");
			rc.sendPostRequest(handler, ServerTalk.WebApiMethod.GET_SUPPLIERS);
		}

		/**
		 * Queries a server directory rather than the configured API. The URL comes from the
		 * server_list_url preference, with a built-in default, and the IMEI goes inside a small
		 * JSON string under "json". The action is null, so no daction is sent, and ServersResponse
		 * parses the reply.
		 */
		public void requestServersList(ServerResponseHandler handler, String imei)
		{
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator(null, MyApplication.getGlobalPreferences().getString("server_list_url", "https://crm.service.example/api3/api_list?api=fs"));
			rc.addParam("json", String.format("{\"imei\":\"%s\"}", new Object[] { imei }));
			rc.sendPostRequest(handler, ServerTalk.WebApiMethod.GET_SERVERS, Integer.valueOf(10000));
		}

		public void sendQuote(ServerResponseHandler handler, String xml, String file_name, long creationDateMs) {
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("quote");
			rc.addParam("quote_action", "send_quote");
			rc.addParam("xml", xml);
			rc.addParam("file_name", file_name);
			rc.addParam("creation_date_ms", "" + creationDateMs);
			rc.sendPostRequest(handler, ServerTalk.WebApiMethod.SEND_QUOTE);
		}

		public void quotesList(ServerResponseHandler handler) {
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("quote");
			rc.addParam("quote_action", "quotes_list");
			rc.sendPostRequest(handler, ServerTalk.WebApiMethod.GET_QUOTES_LIST);
		}

		public void getQuote(ServerResponseHandler handler, String file_name) {
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("quote");
			rc.addParam("quote_action", "get_quote");
			rc.addParam("file_name", file_name);
			rc.sendPostRequest(handler, ServerTalk.WebApiMethod.GET_QUOTE);
		}

		/**
		 * work_order_id is sent only for positive ids; 0 or a negative id searches without it.
		 */
		public void searchForItems(ServerResponseHandler handler, String trim, int workOrderId)
		{
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("bill");
			rc.addParam("bill_action", "search_items");
			rc.addParam("number", trim);
			if (workOrderId > 0)
				rc.addParam("work_order_id", workOrderId);
			rc.sendPostRequest(handler, ServerTalk.WebApiMethod.SEARCH_ITEMS);
		}

		public void searchForDescriptions(ServerResponseHandler handler, String trim, int workOrderId) {
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("bill");
			rc.addParam("bill_action", "search_items_by_description");
			rc.addParam("description", trim);
			if (workOrderId > 0)
				rc.addParam("work_order_id", workOrderId);
			rc.sendPostRequest(handler, ServerTalk.WebApiMethod.SEARCH_DESCRIPTIONS);
		}

		/**
		 * type is optional and is left out when null; searchForEquipmentServices passes
		 * "equipment".
		 */
		public void searchForServices(ServerResponseHandler handler, String trim, int lpwoId, String type) {
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("bill");
			rc.addParam("bill_action", "search_services");
			rc.addParam("description", trim);
			rc.addParam("lpwo_id", lpwoId);
			if (type != null) {
				rc.addParam("type", type);
			}
			rc.sendPostRequest(handler, ServerTalk.WebApiMethod.SEARCH_SERVICES);
		}

		public void searchForEquipmentServices(ServerResponseHandler handler, String trim, int lpwoId) {
			searchForServices(handler, trim, lpwoId, "equipment");
		}

		/**
		 * Posts to a separate suggestions URL read from preferences rather than the API URL, so
		 * none of buildApiRequest's parameters are added; login and phone carry the two credential
		 * values instead.
		 */
		public void sendUserSuggestion(ServerResponseHandler handler, String suggestion, String email)
		{
			String local_ip = "0.0.0.0";
			try {
				for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces()))
				{
					for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
						if (!addr.isLoopbackAddress()) {
							local_ip = addr.getHostAddress();
							break;
						}
					}
				}
			}
			catch (Exception ex)
			{
				FsLogger.getInstance().LogHandledException(ex);
			}
			final String[] credentials = ServerTalk.provideCredentials(null);
			ArrayList params = new ArrayList();
			params.add(new BasicNameValuePair("suggestion", suggestion));
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("login", credentials[0]));
			params.add(new BasicNameValuePair("phone", credentials[1]));
			params.add(new BasicNameValuePair("local_ip", local_ip));
			params.add(new BasicNameValuePair("application_name", "CLMMobile"));

			// No action is set on this request, so any error report from logRequestEx carries an
			// empty action.
			HttpPost req = new HttpPost(
					MyApplication.getGlobalPreferences().getString("suggestions_url", "https://service.example/suggestions.php"), params);
			ServerTalk.this.mExecutorService
					.execute(new ApiHttpRequest(
							handler, WebApiMethod.SUGGESTION, req));
		}

		/**
		 * Optional fields are added only when present: item_id and item_code when non-null, and
		 * purchase_order_entry_id only when non-empty.
		 */
		public void editReceiptEntry(ServerResponseHandler handler, int billEntryId, Integer itemId, String itemCode, int supplierPersonId, String qty, String price, String description, String type, String purchaseOrderEntryId)
		{
			ServerTalk.RequestCreator rc = buildBasicReceiptEditReq(billEntryId, supplierPersonId, qty, price, description, type);
			if (itemId != null) {
				rc.addParam("item_id", itemId.intValue());
			}
			if (!TextUtils.isEmpty(purchaseOrderEntryId)) {
				rc.addParam("purchase_order_entry_id", purchaseOrderEntryId);
			}
			if (itemCode != null) {
				rc.addParam("item_code", itemCode);
			}
			rc.sendPostRequest(handler, ServerTalk.WebApiMethod.EDIT_RECEIPT_ENTRY);
		}

		public void editReceiptEquipmentEntry(ServerResponseHandler handler, int billEntryId, Integer serviceId, int supplierPersonId, String qty, String price, String description, String type)
		{
			ServerTalk.RequestCreator rc = buildBasicReceiptEditReq(billEntryId, supplierPersonId, qty, price, description, type);
			if (serviceId != null) {
				rc.addParam("service_id", serviceId.intValue());
			}
			rc.sendPostRequest(handler, ServerTalk.WebApiMethod.EDIT_RECEIPT_ENTRY);
		}

		/**
		 * Shared core of both edit methods. A null string among these values is dropped later by
		 * HttpPost rather than sent as an empty value.
		 */
		private ServerTalk.RequestCreator buildBasicReceiptEditReq(int billEntryId, int supplierPersonId, String qty, String price, String description, String type) {
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("bill");
			rc.addParam("bill_action", "edit_entry");
			rc.addParam("qty", qty);
			rc.addParam("price", price);
			rc.addParam("type", type);
			rc.addParam("supplier_person_id", supplierPersonId);
			rc.addParam("bill_entry_id", billEntryId);
			rc.addParam("description", description);
			return rc;
		}

		public void addReceipt(ServerResponseHandler handler, int lpwoId, String number, VisualDate date, String description, int companyPersonId) {
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("bill");
			rc.addParam("bill_action", "add");
			rc.addParam("lpwo_id", lpwoId);
			rc.addParam("number", number);
			rc.addParam("description", description);
			rc.addParam("type", description);
			rc.addParam("date", date.getDate());
			rc.addParam("company_person_id", companyPersonId);

			rc.sendPostRequest(handler, ServerTalk.WebApiMethod.ADD_RECEIPT);
		}

		/**
		 * Registers the device token with the server; removeNotificationToken sends the same
		 * action with "remove" and no token.
		 */
		public void addNotificationToken(ServerResponseHandler handler, String deviceToken)
		{
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("auth_helper");
			rc.addParam("helper_action", "set");
			rc.addParam("device_token", deviceToken);

			rc.sendPostRequest(handler, ServerTalk.WebApiMethod.ADD_NOTIFICATION_TOKEN);
		}

		public void removeNotificationToken(ServerResponseHandler handler)
		{
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("auth_helper");
			rc.addParam("helper_action", "remove");

			rc.sendPostRequest(handler, ServerTalk.WebApiMethod.REMOVE_NOTIFICATION_TOKEN);
		}

		/**
		 * misc_expenses=1 marks the receipt as a misc expense. When type is given, it is sent as
		 * type and also as a second description entry after the caller's description, so the form
		 * then carries two description parameters.
		 */
		public void addMiscExpenseReceipt(ServerResponseHandler handler, VisualDate date, String description, int companyPersonId, String type) {
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("bill");
			rc.addParam("bill_action", "add");
			rc.addParam("description", description);
			if (type != null) {
				rc.addParam("type", type);
				rc.addParam("description", type);
			}
			rc.addParam("date", date.getDate());
			rc.addParam("company_person_id", companyPersonId);
			rc.addParam("misc_expenses", 1);

			rc.sendPostRequest(handler, ServerTalk.WebApiMethod.ADD_MISC_EXPENSE_RECEIPT);
		}

		public void addMiscExpenseReceipt(ServerResponseHandler handler, VisualDate date, String description, int companyPersonId) {
			addMiscExpenseReceipt(handler, date, description, companyPersonId, null);
		}

		/**
		 * Both branches send wo_id; any non-positive id goes out as 0, so -3 is sent as wo_id=0.
		 */
		public void getPurchaseOrdersForWorkOrder(ServerResponseHandler handler, int workOrderId) {
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("purchase_order");
			rc.addParam("purchase_order_action", "get_wo_list");
			if (workOrderId > 0)
				rc.addParam("wo_id", workOrderId);
			else {
				rc.addParam("wo_id", 0);
			}
			rc.sendPostRequest(handler, ServerTalk.WebApiMethod.GET_PURCHASE_ORDERS);
		}

		public void getPurchaseOrderEntriesForWorkOrder(ServerResponseHandler handler, String purchaseOrderId) {
			getPurchaseOrderEntriesForBill(handler, purchaseOrderId, 0);
		}

		/**
		 * A bill_entry_id of 0 selects search_po_entries and omits the id; any other value selects
		 * search_po_entries_edit and sends it. getPurchaseOrderEntriesForWorkOrder always passes
		 * 0.
		 */
		public void getPurchaseOrderEntriesForBill(ServerResponseHandler handler, String purchaseOrderId, int bill_entry_id)
		{
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("purchase_order");
			if (bill_entry_id != 0) {
				rc.addParam("purchase_order_action", "search_po_entries_edit");
			}
			else {
				rc.addParam("purchase_order_action", "search_po_entries");
			}
			rc.addParam("po_id", purchaseOrderId);
			if (bill_entry_id != 0) {
				rc.addParam("bill_entry_id", bill_entry_id);
			}
			rc.sendPostRequest(handler, ServerTalk.WebApiMethod.GET_PURCHASE_ORDER_ENTRIES);
		}

		/**
		 * Here purchase_order_entry_id is sent whenever it is non-null, including an empty string,
		 * whereas editReceiptEntry skips empty values.
		 */
		public void addReceiptEntry(ServerResponseHandler handler, int billId, Integer itemId, String itemCode, int supplierPersonId, int typeId, String qty, String price, String description, String type, String poNumber, String purchaseOrderEntryId)
		{
			ServerTalk.RequestCreator rc = buildBasicAddReceiptEntryReq(billId, supplierPersonId, typeId, qty, price, description, type);
			if (itemId != null) {
				rc.addParam("item_id", itemId.intValue());
			}
			if (itemCode != null) {
				rc.addParam("item_code", itemCode);
			}
			if (poNumber != null) {
				rc.addParam("po_number", poNumber);
			}
			if (purchaseOrderEntryId != null) {
				rc.addParam("purchase_order_entry_id", purchaseOrderEntryId);
			}
			rc.sendPostRequest(handler, ServerTalk.WebApiMethod.ADD_RECEIPT_ENTRY);
		}

		public void addReceiptEquipmentEntry(ServerResponseHandler handler, int billId, Integer serviceId, int supplierPersonId, int typeId, String qty, String price, String description, String type)
		{
			ServerTalk.RequestCreator rc = buildBasicAddReceiptEntryReq(billId, supplierPersonId, typeId, qty, price, description, type);
			if (serviceId != null) {
				rc.addParam("service_id", serviceId.intValue());
			}
			rc.sendPostRequest(handler, ServerTalk.WebApiMethod.ADD_RECEIPT_ENTRY);
		}

		private ServerTalk.RequestCreator buildBasicAddReceiptEntryReq(int billId, int supplierPersonId, int typeId, String qty, String price, String description, String type) {
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("bill");
			rc.addParam("bill_action", "add_entry");
			rc.addParam("qty", qty);
			rc.addParam("price", price);
			rc.addParam("type", type);
			rc.addParam("type_id", typeId);
			rc.addParam("supplier_person_id", supplierPersonId);
			rc.addParam("bill_id", billId);
			rc.addParam("description", description);
			return rc;
		}

		/**
		 * Sends any action, using each ActionParameter's parameter as the name and its
		 * appParameter as the value; pairs with an empty name or a null value are dropped by
		 * HttpPost.
		 */
		public void sendGenericRequest(ServerResponseHandler handler, String action, List<ActionParameter> parameterList) {
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator(action);
			for (int i = 0; i < parameterList.size(); i++) {
				rc.addParam(parameterList.get(i).parameter, parameterList.get(i).appParameter);
			}
			rc.sendPostRequest(handler, ServerTalk.WebApiMethod.GENERIC_REQUEST);
		}

		public void getWorkOrderDynamicButtons(ServerResponseHandler handler, String linkPersonWoId, String workOrderId) {
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("wobuttons");
			rc.addParam("link_person_wo_id", linkPersonWoId);
			rc.addParam("work_order_id", workOrderId);
			rc.sendPostRequest(handler, ServerTalk.WebApiMethod.WO_DYNAMIC_BUTTONS);
		}

		/**
		 * Runs only when the issue tracker preference is on; the reply is discarded through
		 * EMPTY_HANDLER.
		 */
		public void logError(String source, String description) {
			if (MyApplication.appPreferences.isIssueTrackerEnabled()) {
				List params = new ArrayList();
				params.add(new BasicNameValuePair("source", source));
				params.add(new BasicNameValuePair("description", description));

				HttpPost req = buildApiRequest("logerror", params);
				mExecutorService.execute(new ApiHttpRequest(ServerTalk.EMPTY_HANDLER, ServerTalk.WebApiMethod.LOG_ERROR, req));
			}
		}

		/**
		 * Fetches any URL with a plain GET and streams the bytes to the listener; no credentials
		 * are added. An empty or null URL makes HttpGet throw NullPointerException on the caller's
		 * thread.
		 */
		public void beginSimpleFileDownoad(ServerTalk.StreamRequestListener listener, String url) {
			HttpGet req = new HttpGet(url);
			ServerTalk.ApiStreamRequest rr = new ServerTalk.ApiStreamRequest(req, ServerTalk.WebApiMethod.DOWNLOAD_FILE, listener);
			mExecutorService.execute(rr);
		}

		/**
		 * Posts getphotos through buildApiRequest and streams the image bytes to the listener
		 * instead of parsing them as text.
		 */
		public void requestPhoto(ServerTalk.StreamRequestListener listener, PhotoType type, int recordId, int photoId, ServerTalk.PhotoSize size)
		{
			List params = new ArrayList();
			params.add(new BasicNameValuePair("type", type.typeMultiName));
			params.add(new BasicNameValuePair("record_id", String.valueOf(recordId)));
			params.add(new BasicNameValuePair("photo_id", String.valueOf(photoId)));
			if (size != null) {
				params.add(new BasicNameValuePair("width", String.valueOf(size.width)));
				params.add(new BasicNameValuePair("height", String.valueOf(size.height)));
			}
			HttpPost req = buildApiRequest("getphotos", params);
			mExecutorService.execute(new ApiStreamRequest(req, ServerTalk.WebApiMethod.GET_PHOTO, listener));
		}

		public void requestPhoto(ServerTalk.StreamRequestListener listener, String url) {
			HttpGet req = new HttpGet(url);
			mExecutorService.execute(new ApiStreamRequest(req, WebApiMethod.GET_PHOTO, listener));
		}

		public void requestRecordPhotos(ServerResponseHandler handler, int recordId, PhotoType type, Integer woId)
		{
			requestRecordPhotosBuilder(handler, recordId, type, woId, "getphotos");
		}

		public void requestRecordPhotosUrl(ServerResponseHandler handler, int recordId, PhotoType type, Integer woId) {
			requestRecordPhotosBuilder(handler, recordId, type, woId, "getphotos_with_urls");
		}

		/**
		 * list_only=1 combined with the action selects the listing variant, getphotos or
		 * getphotos_with_urls; wo_id is added only when given.
		 */
		private void requestRecordPhotosBuilder(ServerResponseHandler handler, int recordId, PhotoType type, Integer woId, String action) {
			List params = new ArrayList();
			if (woId != null) {
				params.add(new BasicNameValuePair("wo_id", String.valueOf(woId)));
			}
			params.add(new BasicNameValuePair("type", type.typeMultiName));
			params.add(new BasicNameValuePair("record_id", String.valueOf(recordId)));
			params.add(new BasicNameValuePair("list_only", "1"));
			HttpPost req = buildApiRequest(action, params);
			mExecutorService.execute(new ApiHttpRequest(handler, ServerTalk.WebApiMethod.RECORD_PHOTOS, req));
		}

		public void requestQuabeLixTechnicians(ServerResponseHandler handler)
		{
			ArrayList params = new ArrayList();
			HttpPost req = buildApiRequest("getusers", params);
			mExecutorService.execute(new ApiHttpRequest(
					handler, WebApiMethod.GET_FS_TECHNICIANS, req));
		}

		/**
		 * Without a bill_id, only receipt-level fields are requested. With one, the field list
		 * also asks for entries and bill_file, and entry fields are requested too, which matches
		 * requestReceiptsListEntries except for the WebApiMethod reported.
		 */
		public void requestReceiptsList(ServerResponseHandler handler, int wo_id, int lpwo_id, Integer bill_id, String purchase_order_number)
		{
			String[] receiptFields = { "purchase_order_number", "link_person_wo_id", "number", "final", "amount", "description", "bill_date", "photo_required" };
			String[] entryFields = null;
			if (bill_id != null) {
				receiptFields = new String[] { "purchase_order_number", "link_person_wo_id", "number", "final", "amount", "description", "bill_date", "photo_required", "entries, bill_file" };

				entryFields = new String[] { "item_id", "purchase_order_entry_id", "description", "qty", "price", "total", "type_id", "item_code" };
				requestReceiptsList(handler, wo_id, lpwo_id, bill_id, receiptFields, entryFields, purchase_order_number, WebApiMethod.RECEIPTS_LIST);
			} else {
				requestReceiptsList(handler, wo_id, lpwo_id, bill_id, receiptFields, null, purchase_order_number, WebApiMethod.RECEIPTS_LIST);
			}
		}

		public void requestReceiptsListEntries(ServerResponseHandler handler, int wo_id, int lpwo_id, Integer bill_id, String purchase_order_number) {
			String[] receiptFields = { "purchase_order_number", "link_person_wo_id", "number", "final", "amount", "description", "bill_date", "photo_required", "entries, bill_file" };

			String[] entryFields = { "item_id", "purchase_order_entry_id", "description", "qty", "price", "total", "type_id", "item_code" };
			requestReceiptsList(handler, wo_id, lpwo_id, bill_id, receiptFields, entryFields, purchase_order_number, WebApiMethod.RECEIPTS_ENTRIES);
		}

		/**
		 * page is sent only when non-null, so a null asks for the server's default page.
		 */
		public void requestMiscExpensesReceiptsList(ServerResponseHandler handler, Integer page) {
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("bill");
			rc.addParam("bill_action", "get");
			rc.addParam("misc_expenses", 1);
			if (page != null) {
				rc.addParam("page", page.intValue());
			}
			rc.sendPostRequest(handler, ServerTalk.WebApiMethod.MISC_EXPENSES_RECEIPTS_LIST);
		}

		/**
		 * A bill_id, when present, replaces wo_id and lpwo_id. Field arrays are joined with
		 * commas, so {"number","final"} becomes "number,final". purchase_order_number travels
		 * under the name "type" and is dropped when null.
		 */
		private void requestReceiptsList(ServerResponseHandler handler, int wo_id, int lpwo_id, Integer bill_id, String[] fields, String[] entryFields, String purchase_order_number, WebApiMethod method) {
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("bill");
			rc.addParam("bill_action", "get");
			if (bill_id != null) {
				rc.addParam("bill_id", bill_id.intValue());
			}
			else {
				rc.addParam("wo_id", wo_id);
				rc.addParam("lpwo_id", lpwo_id);
			}
			if ((fields != null) && (fields.length > 0)) {
				rc.addParam("fields", ServerTalk.join(fields, ","));
			}
			if ((entryFields != null) && (entryFields.length > 0)) {
				rc.addParam("entry_fields", ServerTalk.join(entryFields, ","));
			}
			rc.addParam("type", purchase_order_number);
			rc.sendPostRequest(handler, method);
		}

		public void requestWorkOrderFormData(ServerResponseHandler handler, int customerId)
		{
			List params = new ArrayList();
			params.add(new BasicNameValuePair("customer_id", String.valueOf(customerId)));
			HttpPost req = buildApiRequest(
					"newwoformdata", params);
			mExecutorService.execute(new ApiHttpRequest(
					handler, WebApiMethod.GET_WORK_ORDER_FORM_DATA, req));
		}

		public void requestCounters(ServerResponseHandler handler)
		{
			ArrayList params = new ArrayList();

			HttpPost req = buildApiRequest("count_alerts",
					params);
			mExecutorService.execute(new ApiHttpRequest(handler,
					WebApiMethod.COUNTER_SYNC, req));
		}

		/**
		 * ecd is formatted with Locale.US, so digits stay ASCII, and month, day, hour and minute
		 * are zero-padded to two digits. List values go out as repeated array-style names such as
		 * assign_to[]. assignTo and devices are iterated without a null check; deviceIds and
		 * computerIds may be null.
		 */
		public void saveWorkOrder(int company_person_id, int shop_address_id,
								  String desc, int year, int month, int day, int hour, int min,
								  int estimated_time, int priority_type_id, List<Integer> assignTo,
								  List<Integer> devices, int[] deviceIds, int[] computerIds,
								  ServerResponseHandler handler) {
			List params = new ArrayList();
			String company_person_id_s = String.valueOf(company_person_id);
			params.add(new BasicNameValuePair("company_person_id", company_person_id_s));
			params.add(new BasicNameValuePair("description", desc));
			String ecd = String.format(Locale.US, "%d-%02d-%02d %02d:%02d", new Object[] { Integer.valueOf(year), Integer.valueOf(month), Integer.valueOf(day), Integer.valueOf(hour), Integer.valueOf(min) });

			params.add(new BasicNameValuePair("ecd", ecd));
			String estimated_time_s = String.valueOf(estimated_time);
			params.add(new BasicNameValuePair("estimated_time", estimated_time_s));
			String priority_type_id_s = String.valueOf(priority_type_id);
			params.add(new BasicNameValuePair("priority_type_id", priority_type_id_s));
			String shop_address_id_s = String.valueOf(shop_address_id);
			params.add(new BasicNameValuePair("shop_address_id", shop_address_id_s));
			for (Integer i : assignTo) {
				String i_s = String.valueOf(i.intValue());
				params.add(new BasicNameValuePair("assign_to[]", i_s));
			}
			// "devices" holds the people to notify (NewWorkOrderActivity passes notifyUsers here).
			for (Integer i : devices) {
				params.add(new BasicNameValuePair("notify_people[]", String.valueOf(i)));
			}

			if (deviceIds != null) {
				for (int i : deviceIds) {
					String i_s = String.valueOf(i);
					params.add(new BasicNameValuePair("devices[]", i_s));
				}
			}

			if (computerIds != null) {
				for (int i : computerIds) {
					String i_s = String.valueOf(i);
					params.add(new BasicNameValuePair("computers[]", i_s));
				}

			}

			HttpPost req = buildApiRequest("wocreate", params);
			mExecutorService.execute(new ApiHttpRequest(handler, WebApiMethod.SAVE_WORKORDER, req));
		}

		/**
		 * gps is 1 when mOldEnough is true and 0 otherwise. The app_version given here is added
		 * alongside the fixed one appended by provideCredentials, so the form carries two
		 * app_version entries.
		 */
		public void requestLogin(int appVersion, boolean mOldEnough, SystemInfo systemInfo, ServerResponseHandler handler)
		{
			List params = new ArrayList();
			params.add(new BasicNameValuePair("app_version", String
					.valueOf(appVersion)));
			params.add(new BasicNameValuePair("last_action", "1"));
			int timeSinceLastGPS = !mOldEnough ? 0 : 1;
			params.add(new BasicNameValuePair("gps", String
					.valueOf(timeSinceLastGPS)));

			params.add(new BasicNameValuePair("screen_width",
					"" + systemInfo.screenWidth));
			params.add(new BasicNameValuePair("screen_height",
					"" + systemInfo.screenHeight));
			params.add(new BasicNameValuePair("total_sd_space_mbs",
					"" + systemInfo.totalSDSpaceMBs));
			params.add(new BasicNameValuePair("available_sd_space_mbs",
					"" + systemInfo.availableSDSpaceMBs));

			HttpPost req = buildApiRequest("login", params);
			ServerTalk.this.mExecutorService.execute(new ApiHttpRequest(handler, WebApiMethod.LOGIN, req));
		}

		public void requestWorkOrders(String sorting,
									  String companyPersonId, String usePersonId,
									  ServerResponseHandler handler)
		{
			ArrayList params = new ArrayList();
			params.add(new BasicNameValuePair("sort_by", sorting));
			params.add(new BasicNameValuePair("company_person_id", companyPersonId));
			params.add(new BasicNameValuePair("use_person_id", usePersonId));
			HttpPost req = buildApiRequest("wolist", params);

			mExecutorService.execute(new ApiHttpRequest(handler, WebApiMethod.WORK_ORDER_LIST, req));
		}

		public void requestRoutes(ServerResponseHandler handler)
		{
			requestRoutes(handler, "");
		}

		/**
		 * An empty or null vehicle number leaves out the filter; the one-argument overload passes
		 * an empty string.
		 */
		public void requestRoutes(ServerResponseHandler handler, String vehicleNumber)
		{
			ArrayList params = new ArrayList();
			if (!TextUtils.isEmpty(vehicleNumber)) {
				params.add(new BasicNameValuePair("number", vehicleNumber));
			}
			HttpPost req = buildApiRequest("routelist", params);
			mExecutorService.execute(new ApiHttpRequest(handler, ServerTalk.WebApiMethod.GET_ROUTES, req));
		}

		public void requestClients(ServerResponseHandler handler, String key)
		{
			ArrayList params = new ArrayList();
			params.add(new BasicNameValuePair("starting_with", key));

			HttpPost req = buildApiRequest("labtechclients", params);
			mExecutorService.execute(new ApiHttpRequest(handler,
					WebApiMethod.CLIENTS, req));
		}

		public void requestActivities(ServerResponseHandler handler, int workOrderID)
		{
			ArrayList params = new ArrayList();
			params.add(new BasicNameValuePair("work_order_id", String
					.valueOf(workOrderID)));

			HttpPost req = buildApiRequest("woactivities", params);
			mExecutorService.execute(new ApiHttpRequest(handler,
					WebApiMethod.REQUEST_ACTIVITIES, req));
		}

		/**
		 * simple_list=1 is added only when requested; requestDevices follows the same pattern with
		 * a different action.
		 */
		public void requestComputers(String customerId,
									 ServerResponseHandler handler,
									 boolean mSimpleList) {
			ArrayList params = new ArrayList();
			params.add(new BasicNameValuePair("location_id", customerId));

			if (mSimpleList) {
				params.add(new BasicNameValuePair("simple_list", "1"));
			}
			HttpPost req = buildApiRequest("labtechcomputers",
					params);
			mExecutorService.execute(new ApiHttpRequest(handler,
					WebApiMethod.LOCATION_COMPUTERS, req));
		}

		public void requestDevices(String customerId,
								   ServerResponseHandler handler, boolean mSimpleList)
		{
			ArrayList params = new ArrayList();
			params.add(new BasicNameValuePair("location_id", customerId));

			if (mSimpleList) {
				params.add(new BasicNameValuePair("simple_list", "1"));
			}
			HttpPost req = ServerTalk.this.buildApiRequest("labtechdevices",
					params);
			mExecutorService.execute(new ApiHttpRequest(handler,
					WebApiMethod.LOCATION_DEVICES, req));
		}

		public void requestCalendarEvents(
				ServerResponseHandler handler)
		{
			ArrayList params = new ArrayList();
			HttpPost req = buildApiRequest("calendarevents", params);
			mExecutorService.execute(new ApiHttpRequest(handler,
					WebApiMethod.CALENDAR_EVENTS, req));
		}

		public void requestCalendarEventStausChangedConfirmation(ServerResponseHandler handler, int eventID)
		{
			ArrayList params = new ArrayList();
			params.add(new BasicNameValuePair("event_id", Integer
					.toString(eventID)));
			HttpPost req = buildApiRequest("change_event_status", params);

			mExecutorService.execute(new ApiHttpRequest(handler,
					WebApiMethod.CHANGE_EVENT_STATUS, req));
		}

		/**
		 * Coordinates go out as integer microdegrees truncated toward zero, so latitude 51.5074
		 * becomes 51507400. The timestamp is converted from milliseconds to whole seconds, so
		 * 1234567 ms becomes 1234.
		 */
		public void reportLocation(
				double mLatitude, double mLongitude, int speedMph, int accuracyMetres,
				long timestamp, ServerResponseHandler mHandler

		) {
			List params = new ArrayList();

			int mLatitudeI = (int) (mLatitude * 1e6f);
			int mLongitudeI = (int) (mLongitude * 1e6f);

			params.add(new BasicNameValuePair("lati", String.valueOf(mLatitudeI)));
			params.add(new BasicNameValuePair("lngi", String.valueOf(mLongitudeI)));
			params.add(new BasicNameValuePair("speedMph", String.valueOf(speedMph)));
			params.add(new BasicNameValuePair("accuracyMetres", String.valueOf(accuracyMetres)));
			params.add(new BasicNameValuePair("timestamp",
					String.valueOf(timestamp / 1000L)));

			HttpPost req = buildApiRequest("clientlocation",
					params);
			mExecutorService.execute(new ApiHttpRequest(mHandler,
					WebApiMethod.LOCATION_REPORT, req));
		}

		/**
		 * Location speed is in metres per second and is multiplied by 2.23704 to give miles per
		 * hour, so 10 m/s gives 22.3704. Here speed and accuracy are sent as decimal strings, not
		 * truncated.
		 */
		public void reportLocation(Location location, ServerResponseHandler handler)
		{
			List params = new ArrayList();

			params.add(new BasicNameValuePair("lati", String.valueOf((int) (location.getLatitude() * 1e6f))));
			params.add(new BasicNameValuePair("lngi", String.valueOf((int) (location.getLongitude() * 1e6f))));
			params.add(new BasicNameValuePair("speedMph", String.valueOf(location.getSpeed() * 2.23704F)));
			params.add(new BasicNameValuePair("accuracyMetres", String.valueOf(location.getAccuracy())));
			params.add(new BasicNameValuePair("timestamp", String.valueOf(location.getTime() / 1000L)));

			HttpPost req = buildApiRequest("clientlocation", params);
			mExecutorService.execute(new ApiHttpRequest(handler, WebApiMethod.LOCATION_REPORT, req));
		}

		/**
		 * Packs every location into one object {"locations":[...]} sent as the bulkstream
		 * parameter with action clientlocationBulk; unlike the single-location form, each value is
		 * truncated to int. A JSON failure is logged and nothing is queued, so the handler is
		 * never called in that case.
		 */
		public void reportLocations(Iterable<Location> locations, ServerResponseHandler handler) {
			try {
				JSONObject jsonLocations = new JSONObject();
				JSONArray jsonArr = new JSONArray();
				for (Location location : locations) {
					JSONObject locJson = new JSONObject();
					locJson.put("lati", (int) (location.getLatitude() * 1e6f));
					locJson.put("lngi", (int) (location.getLongitude() * 1e6f));
					locJson.put("speedMph", (int) (location.getSpeed() * 2.23704F));
					locJson.put("accuracyMetres", (int) location.getAccuracy());
					locJson.put("timestamp", (int) (location.getTime() / 1000L));
					jsonArr.put(locJson);
				}
				jsonLocations.put("locations", jsonArr);
				List params = new ArrayList();
				params.add(new BasicNameValuePair("bulkstream", jsonLocations.toString()));
				HttpPost req = buildApiRequest("clientlocationBulk", params);
				mExecutorService.execute(new ApiHttpRequest(handler, WebApiMethod.LOCATION_REPORT, req));
			}
			catch (Exception ex) {
				FsLogger.getInstance().LogHandledException(ex);
			}
		}

		public void putWorkOrderToSleep(ServerResponseHandler handler, int workOrderId, int linkPersonWOId, Date wakeUpDate, String reason)
		{
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("wo_putsleep");
			rc.addParam("link_person_wo_id", linkPersonWOId);
			rc.addParam("work_order_id", workOrderId);
			rc.addParam("wo_wakeup_date", new FsDate(wakeUpDate).toApiString());
			rc.addParam("reason", reason);
			mExecutorService.execute(new ApiHttpRequest(handler, WebApiMethod.WORK_ORDER_PUT_SLEEP, rc.createPostRequest()));
		}

		/**
		 * fresh_timer is sent as the text "true" or "false", and link_person_wo_id only when
		 * given; GPS.getGPSLocationString turns the location into the sent text.
		 */
		public void startTimer(ServerResponseHandler handler, boolean fresh, String timeSheetActionType, Integer linkPersonWOId, Location location)
		{
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("time_sheet");
			rc.addParam("time_sheet_action", "start");
			rc.addParam("fresh_timer", Boolean.toString(fresh));
			rc.addParam("time_sheet_action_type", timeSheetActionType);
			if (linkPersonWOId != null) {
				rc.addParam("link_person_wo_id", String.valueOf(linkPersonWOId));
			}
			rc.addParam("gps_location", GPS.getGPSLocationString(location));
			executeRequest(rc, WebApiMethod.START_TIMER, handler);
		}

		/**
		 * Builds the description in two steps. When both whyNotCompleted and newDate are present,
		 * the text is wrapped with DESCRIPTION, WHY_NOT_COMPLETED and NEW_DATE labels; a non-empty
		 * timerType is then prefixed in double angle brackets. Example: description "fixed",
		 * timerType "work" and no newDate give "<<work>>fixed".
		 */
		public void stopTimer(ServerResponseHandler handler, Integer linkPersonWOId, Location location, String description, String whyNotCompleted, String timerType, Date newDate)
		{
			if (description == null) {
				description = "";
			}
			if ((!TextUtils.isEmpty(whyNotCompleted)) && (newDate != null)) {
				description = String.format(Locale.US, "DESCRIPTION: %s WHY_NOT_COMPLETED: %s NEW_DATE: %s", new Object[] { description, whyNotCompleted, new FsDate(newDate).toApiString() });
			}
			if (!TextUtils.isEmpty(timerType)) {
				description = "<<" + timerType + ">>" + description;
			}
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("time_sheet");
			rc.addParam("time_sheet_action", "stop");
			if (linkPersonWOId != null) {
				rc.addParam("link_person_wo_id", linkPersonWOId.intValue());
			}
			rc.addParam("gps_location", GPS.getGPSLocationString(location));
			rc.addParam("description", description);
			executeRequest(rc, WebApiMethod.STOP_TIMER, handler);
		}

		public void startLunch(ServerResponseHandler handler, Integer linkPersonWOId, Location location) {
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("time_sheet");
			rc.addParam("time_sheet_action", "lunch_break_start");
			rc.addParam("gps_location", GPS.getGPSLocationString(location));
			if (linkPersonWOId != null) {
				rc.addParam("link_person_wo_id", linkPersonWOId.intValue());
			}
			executeRequest(rc, WebApiMethod.START_LUNCH, handler);
		}

		/**
		 * time_sheet_action is an empty string here; HttpPost drops only null values, so the empty
		 * value is still sent.
		 */
		public void makeWOCall(ServerResponseHandler handler, Integer linkPersonWOId, Location location)
		{
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("time_sheet");
			rc.addParam("time_sheet_action", "");
			rc.addParam("gps_location", GPS.getGPSLocationString(location));
			if (linkPersonWOId != null) {
				rc.addParam("link_person_wo_id", linkPersonWOId.intValue());
			}
			executeRequest(rc, WebApiMethod.MAKE_WO_CALL, handler);
		}

		public void stopLunch(ServerResponseHandler handler, Integer linkPersonWOId, Location location) {
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("time_sheet");
			rc.addParam("time_sheet_action", "lunch_break_end");
			rc.addParam("gps_location", GPS.getGPSLocationString(location));
			if (linkPersonWOId != null) {
				rc.addParam("link_person_wo_id", linkPersonWOId.intValue());
			}
			executeRequest(rc, WebApiMethod.STOP_LUNCH, handler);
		}

		public void requestTimeSheetForWeek(ServerResponseHandler handler, int offset)
		{
			requestTimeSheet(handler, WebApiMethod.GET_TIMESHEET_FOR_WEEK, offset, "week");
		}

		public void requestTimeSheetForDay(ServerResponseHandler handler, int offset) {
			requestTimeSheet(handler, WebApiMethod.GET_TIMESHEET_FOR_DAY, offset, "day");
		}

		/**
		 * offset is sent as current_date_offset; the day and week variants differ only in
		 * view_period and the WebApiMethod reported.
		 */
		private void requestTimeSheet(ServerResponseHandler handler, WebApiMethod method, int offset, String viewPeriod) {
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("time_sheet");
			rc.addParam("time_sheet_action", "list");
			rc.addParam("view_period", viewPeriod);
			rc.addParam("current_date_offset", offset);
			executeRequest(rc, method, handler);
		}

		public void requestTimeSheetCheck(ServerResponseHandler handler) {
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("time_sheet");
			rc.addParam("time_sheet_action", "check");
			executeRequest(rc, WebApiMethod.CHECK_TIMESHEET, handler);
		}

		public void requestStopTimerCheck(ServerResponseHandler handler) {
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("time_sheet");
			rc.addParam("time_sheet_action", "check_stop_timer");
			executeRequest(rc, WebApiMethod.CHECK_STOP_TIMER, handler);
		}

		public void requestGpsSettings(ServerResponseHandler handler) {
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("gps");
			mExecutorService.execute(new ServerTalk.ApiHttpRequest(handler, ServerTalk.WebApiMethod.GET_GPS_SETTINGS, rc.createPostRequest()));
		}

		public void requestDashboardGroups(ServerResponseHandler handler) {
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("dashboard_groups");
			executeRequest(rc, ServerTalk.WebApiMethod.GET_DASHBOARD_GROUPS, handler);
		}

		public void requestContactInfo(Integer companyId, ServerResponseHandler handler) {
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("get_company_contact_info");
			rc.addParam("company_id", String.valueOf(companyId));
			executeRequest(rc, ServerTalk.WebApiMethod.GET_COMPANY_CONTACT_INFO, handler);
		}

		public void requestPicturesTags(ServerResponseHandler handler) {
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("types");
			rc.addParam("type", "wo_pictures");
			executeRequest(rc, ServerTalk.WebApiMethod.GET_PICTURES_TAGS, handler);
		}

		public void requestVehicleList(ServerResponseHandler handler) {
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("getvehiclelist_external");
			executeRequest(rc, ServerTalk.WebApiMethod.GET_VEHICLES, handler);
		}

		/**
		 * Equivalent to RequestCreator.sendPostRequest without a timeout: the HttpPost is built
		 * now and queued.
		 */
		private void executeRequest(ServerTalk.RequestCreator rc, ServerTalk.WebApiMethod method, ServerResponseHandler handler) {
			mExecutorService.execute(new ServerTalk.ApiHttpRequest(handler, method, rc.createPostRequest()));
		}

		/**
		 * Only returns a URL; nothing is requested here. width and height are inserted as plain
		 * integers.
		 */
		public String buildPhotoUrl(PhotoRecord photoRecord, int width, int height)
		{
			String[] credentials = DeviceIdService.getInstance().getCredentials();
			// The query string is appended after the '?' of the API URL. The credentials and the
			// fixed app version fill the placeholders in the order listed. Text values are
			// URL-encoded, so a '+' of the Base64 credentials does not arrive as a space.
			return String.format(getApiURL() + photoUrl, new Object[] { android.net.Uri.encode(photoRecord.getType().typeMultiName),
					Integer.valueOf(photoRecord.getParentRecordID()), Integer.valueOf(photoRecord.getID()), android.net.Uri.encode(credentials[0]), android.net.Uri.encode(credentials[1]), Integer.valueOf(262), Integer.valueOf(width), Integer.valueOf(height) });
		}

		/**
		 * companyPersonId is sent under the company_id name.
		 */
		public void sendEmail (Integer companyPersonId, String email, String subject, String body, ServerResponseHandler handler) {
			ServerTalk.RequestCreator rc = new ServerTalk.RequestCreator("send_message");
			rc.addParam("company_id", String.valueOf(companyPersonId));
			rc.addParam("email_address", email);
			rc.addParam("body_plain", body);
			rc.addParam("subject", subject);
			executeRequest(rc, WebApiMethod.SEND_EMAIL, handler);
		}
	}

	/**
	 * Helpers for uploads that run outside the service's executor: the caller receives a Runnable
	 * and chooses where to run it.
	 */
	public static final class DirectWebApi
	{
		/**
		 * Appends credentials and daction to params in place. Unlike buildApiRequest, no push
		 * registration id is added.
		 */
		public static void createApiRequest(String sdcardRoot, String action, List<NameValuePair> params) {
			ServerTalk.provideCredentials(params);
			params.add(new BasicNameValuePair("daction", action));
		}

		/**
		 * streamSize must equal the exact number of bytes the stream yields, because
		 * ApiUploadRequest declares a fixed Content-Length from it. The server URL is posted to as
		 * given.
		 */
		public static Runnable getFileUploadExecutor(Context context, String server, ServerTalk.StreamRequestListener listener, String action, InputStream stream, int streamSize, String filename, String mime, ArrayList<NameValuePair> params)
		{
			ServerTalk.DirectWebApi.createApiRequest(server, action, params);
			return new ApiUploadRequest(ServerTalk.WebApiMethod.UPLOAD_FILE, server, params, stream, streamSize, filename, mime, listener, context);
		}

	}

	/**
	 * Sends one multipart/form-data POST: a text part per variable, then the file part copied from
	 * the input stream, then the closing boundary. Progress goes to the listener chunk by chunk.
	 * One of onStreamCompleted or onError is then called, on whatever thread runs this Runnable.
	 */
	private static class ApiUploadRequest implements Runnable
	{
		private static final String TAG = ApiUploadRequest.class.getSimpleName();
		private static final String HTTP_TWO_DASHES = "--";
		private static final String HTTP_LINE_END = "\r\n";
		/**
		 * A random UUID chosen once per process and shared by every upload; its fixed 36
		 * characters fix the size of the closing marker.
		 */
		private static final String HTTP_BOUNDARY = UUID.randomUUID().toString();
		private static final String HTTP_BOUNDARY_MARK = "--" + HTTP_BOUNDARY + "\r\n";
		private static final String HTTP_DATA_END = "--" + HTTP_BOUNDARY + "--\r\n";
		/**
		 * The CRLF that ends the file data plus the closing boundary: 2 + 2 + 36 + 4 = 44 bytes,
		 * counted in the Content-Length.
		 */
		private static final byte[] DATA_SUFFIX = ("\r\n" + HTTP_DATA_END).getBytes();
		private final StreamRequestListener mHandler;
		private final List<NameValuePair> mVariables;
		private final String mUrl;
		private final InputStream mStream;
		private final int mStreamLength;
		private final String mMime;
		private final String mFileName;
		private final WebApiMethod mMethod;
		private final Context mContext;

		private ApiUploadRequest(WebApiMethod method, String url, List<NameValuePair> variables, InputStream streamSource, int streamLength, String filename, String mime, ServerTalk.StreamRequestListener handler, Context applicationContext) {
			mUrl = url;
			mVariables = variables;
			mHandler = handler;
			mStream = streamSource;
			mMime = mime;
			mFileName = filename;
			mMethod = method;
			mStreamLength = streamLength;
			mContext = applicationContext;
		}

		/**
		 * Builds everything that precedes the file bytes in memory, so its size is known before
		 * connecting. Header lines go through writeBytes, which writes one byte per char. Each
		 * value is UTF-8 encoded, and its byte count rather than its char count goes in
		 * Content-Length: the value "é" is one char but two bytes, giving Content-Length: 2.
		 */
		private ServerTalk.ApiUploadRequest.ByteArrayOutputStreamEx createPrefixContent()
				throws IOException {
			ByteArrayOutputStreamEx bArrayOutPut = null;
			com.quabelix.android.helpers.Log.v(TAG, "Prepare content variables");
			bArrayOutPut = new ByteArrayOutputStreamEx(1024);
			DataOutputStream dataOutputStream = new DataOutputStream(
					bArrayOutPut);
			// Every value must be non-null; getBytes on a null value throws, and run() then
			// reports onError(false).
			for (NameValuePair nvp : mVariables) {
				byte[] bytes = nvp.getValue().getBytes("utf-8");
				dataOutputStream.writeBytes(HTTP_BOUNDARY_MARK);
				dataOutputStream.writeBytes(String.format(
						"Content-Disposition: form-data; name=\"%s\"%s", new Object[] {
								nvp.getName(), "\r\n" }));
				dataOutputStream.writeBytes(String.format(
						"Content-Type: text/plain; charset=utf-8%s", new Object[] { "\r\n" }));
				dataOutputStream.writeBytes(String.format(Locale.US,
						"Content-Length: %d%s", new Object[] {
								Integer.valueOf(bytes.length), "\r\n" }));
				dataOutputStream.writeBytes(String.format(
						"Content-Transfer-Encoding: binary%s", new Object[] { "\r\n" }));
				dataOutputStream.writeBytes("\r\n");
				dataOutputStream.write(bytes);
				dataOutputStream.writeBytes("\r\n");
			}

			dataOutputStream.writeBytes(HTTP_BOUNDARY_MARK);
			dataOutputStream
					.writeBytes(String.format(
							"Content-Disposition: form-data; name=\"file[]\"; filename=\"%s\"%s", new Object[] {
									mFileName, "\r\n" }));
			dataOutputStream.writeBytes(String.format("Content-Type: %s%s",
					new Object[] { mMime, "\r\n" }));
			dataOutputStream.writeBytes(String.format(Locale.US,
					"Content-Length: %d%s", new Object[] {
							Integer.valueOf(mStreamLength), "\r\n" }));
			dataOutputStream.writeBytes(String.format(
					"Content-Transfer-Encoding: binary%s", new Object[] { "\r\n" }));
			dataOutputStream.writeBytes("\r\n");
			return bArrayOutPut;
		}

		/**
		 * Writes the prefix, the file stream and the suffix in that order through one buffer twice
		 * the chunk size; the total must match the fixed length set in run() or the write fails.
		 */
		private void sendRequestPayload(HttpURLConnection connection,
										ByteArrayOutputStreamEx prefix, int chunkSize)
				throws IOException {
			OutputStream out = new BufferedOutputStream(
					connection.getOutputStream(), chunkSize * 2);
			try {
				sendChunks(prefix.openAsInputStream(), out, chunkSize);
				sendChunks(mStream, out, chunkSize);
				sendChunks(DATA_SUFFIX, out, chunkSize);
				out.flush();

			}
			finally {
				IOHelper.close(out);
			}
		}

		/**
		 * Computes the exact body length before connecting, because fixed-length streaming sends
		 * the body without buffering it. Example: a 600-byte prefix and a 10000-byte file give 600
		 * + 10000 + 44 = 10644. onStreamStarted may return a positive chunk size to use instead of
		 * 16384; exceptions from it are ignored.
		 */
		public void run() {
			long nStartTimestamp = SystemClock.elapsedRealtime();
			int chunkSize = 16384;
			HttpURLConnection connection = null;
			try {
				ServerTalk.ApiUploadRequest.ByteArrayOutputStreamEx prefix = createPrefixContent();
				int contentLength = prefix.size() + mStreamLength + DATA_SUFFIX.length;
				try {
					int chunkSizeOverride = mHandler.onStreamStarted(mMethod, contentLength);
					if (chunkSizeOverride > 0) {
						chunkSize = chunkSizeOverride;
					}
				}
				catch (Exception ex) {
				}
				connection = (HttpURLConnection) new URL(mUrl).openConnection();
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setUseCaches(false);
				// Timeouts here are fixed at 60 s to connect and 240 s to read and do not use
				// HttpUriRequest's defaults.
				connection.setConnectTimeout(60000);
				connection.setReadTimeout(240000);
				connection.setFixedLengthStreamingMode(contentLength);
				connection.setRequestProperty("Accept-Encoding", "identity");
				try {
					connection.setRequestMethod("POST");
				} catch (ProtocolException pex) {
				}
				connection.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=" + HTTP_BOUNDARY);

				sendRequestPayload(connection, prefix, chunkSize);

				int responseCode;
				// An EOFException from the first getResponseCode is retried once; a second failure
				// falls to the outer catch and leads to onError(false).
				try {
					responseCode = connection.getResponseCode();
				} catch (EOFException ignore) {
					responseCode = connection.getResponseCode();
				}

				// Any 2xx code counts as success here, whereas ApiHttpRequest requires exactly
				// 200. The body becomes a ResponseContent whose action is the upload URL, which is
				// used only in its error reports.
				if ((responseCode >= HttpURLConnection.HTTP_OK) && (responseCode < HttpURLConnection.HTTP_MULT_CHOICE)) {
					InputStream responseStream = null;
					try {
						responseStream = connection.getInputStream();
						String response = TextHelper.streamToString(responseStream);

						try {
							mHandler.onStreamCompleted(new ServerTalk.ResponseContent(response, mUrl));
						} catch (Exception ex) {
							FsLogger.getInstance().LogHandledException(ex, mUrl);
						}
					} catch (Exception ex) {
						FsLogger.getInstance().LogHandledException(ex);
						try {
							mHandler.onError(false);
						} catch (Exception ex2) {
							FsLogger.getInstance().LogHandledException(ex2);
						}
					} finally {
						if (responseStream != null)
							try {
								responseStream.close();
							} catch (Exception ex) {
								FsLogger.getInstance().LogHandledException(ex);
							}
					}
				}
				else if ((responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) && (responseCode < HttpURLConnection.HTTP_INTERNAL_ERROR)) {
					InputStream errorStream = null;
					try {
						try {
							errorStream = connection.getErrorStream();
							RB.debug(TextHelper.streamToString(errorStream));
						} catch (Exception ex) {
							FsLogger.getInstance().LogHandledException(ex, "Resp: " + responseCode);
						}
					} finally {
						IOHelper.close(errorStream);
					}
					try {
						mHandler.onError(false);
					} catch (Exception ex) {
						FsLogger.getInstance().LogHandledException(ex);
					}
				}
				else {
					try {
						mHandler.onError(false);
					} catch (Exception ex) {
						FsLogger.getInstance().LogHandledException(ex);
					}
				}
			} catch (Exception ex) {
				FsLogger.getInstance().LogHandledException(ex);
				try {
					mHandler.onError(false);
				} catch (Exception ex2) {
					FsLogger.getInstance().LogHandledException(ex2);
				}
			} finally {
				if (connection != null) connection.disconnect();
				long nWorkingDuration = SystemClock.elapsedRealtime() - nStartTimestamp;

				String action = null;
				if (mVariables != null) {
					for (NameValuePair pair : mVariables) {
						if ("daction".equals(pair.getName())) {
							action = pair.getValue();
							break;
						}
					}
				}

				if (!"upload_file".equals(action)) {
					if (!"uploadfile".equals(action)) {
					}
				}
			}
		}

		private void sendChunks(byte[] sourceData, OutputStream destinationStream, int bufferLength)
				throws IOException
		{
			sendChunks(new ByteArrayInputStream(sourceData), destinationStream, bufferLength);
		}

		/**
		 * Copies until end of stream, reusing one buffer, and reports each chunk to the listener
		 * after writing it. The listener's return value is ignored here, so an upload cannot be
		 * cancelled through it, and listener exceptions are logged without stopping the copy.
		 */
		private void sendChunks(InputStream source, OutputStream destination, int bufferLength)
				throws IOException {
			byte[] data = new byte[bufferLength];
			int receivedBytesCount;
			while ((receivedBytesCount = source.read(data)) != -1) {
				destination.write(data, 0, receivedBytesCount);
				try {
					mHandler.onChunkProcessed(data, receivedBytesCount);
				} catch (Exception ex) {
					FsLogger.getInstance().LogHandledException(ex);
					com.quabelix.android.helpers.Log.e(TAG, "aaa send chunk esception", ex);
				}
			}
		}

		/**
		 * openAsInputStream reads the internal buffer directly instead of copying it as
		 * toByteArray would, so nothing should be written after opening.
		 */
		private static final class ByteArrayOutputStreamEx extends ByteArrayOutputStream {
			public ByteArrayOutputStreamEx(int size) {
				super(size);
			}

			public InputStream openAsInputStream() {
				return new ByteArrayInputStream(buf, 0, count);
			}
		}
	}

	/**
	 * Base of the two request kinds: subclasses open and prepare an HttpURLConnection in
	 * executeRequest, and createConnection applies per-request timeout overrides or the
	 * process-wide defaults.
	 */
	public static abstract class HttpUriRequest {
		/**
		 * Process-wide defaults, both set by initializeTimeouts from one resource value; before it
		 * runs both are 0, which HttpURLConnection treats as no timeout.
		 */
		private static volatile int sSocketTimeout;
		private static volatile int sConnectTimeout;
		private String mAction = "";
		/**
		 * -1 means no override; the setters store any other value as given.
		 */
		private int mSocketTimeoutOverride = -1;
		private int mConnectTimeoutOverride = -1;

		public abstract String getURL();

		public abstract HttpURLConnection executeRequest() throws IOException;

		public static void initializeTimeouts(Context context) {
			sSocketTimeout = context.getResources().getInteger(R.integer.default_http_request_timeout);
			sConnectTimeout = context.getResources().getInteger(R.integer.default_http_request_timeout);
		}

		public void setSocketTimeout(int socketTimeout) {
			this.mSocketTimeoutOverride = socketTimeout;
		}

		public void setConnectTimeout(int connectTimeout) {
			this.mConnectTimeoutOverride = connectTimeout;
		}

		public HttpURLConnection createConnection(URL url) throws IOException {
			int connectTimeout;
			HttpURLConnection result = (HttpURLConnection) url.openConnection();
			if (this.mConnectTimeoutOverride == -1) connectTimeout = sConnectTimeout;
			else connectTimeout = this.mConnectTimeoutOverride;
			result.setConnectTimeout(connectTimeout);

			int socketTimeout;
			if (this.mSocketTimeoutOverride == -1) socketTimeout = sSocketTimeout;
			else socketTimeout = this.mSocketTimeoutOverride;
			result.setReadTimeout(socketTimeout);
			return result;
		}

		public String getAction() {
			return this.mAction;
		}

		public void setAction(String action) {
			this.mAction = action;
		}
	}

	public static class HttpGet extends ServerTalk.HttpUriRequest
	{
		private final String mUrl;

		/**
		 * throw null raises NullPointerException, so a null or empty URL fails at construction.
		 */
		public HttpGet(String url) throws NullPointerException {
			if (TextUtils.isEmpty(url))
				throw null;
			this.mUrl = url;
		}

		public String getURL()
		{
			return this.mUrl;
		}

		/**
		 * Only opens and configures the connection; the GET is sent when the caller asks for the
		 * response code.
		 */
		public HttpURLConnection executeRequest() throws IOException
		{
			HttpURLConnection connection = createConnection(new URL(this.mUrl));
			// Asking for identity encoding keeps the platform from requesting gzip, so
			// getContentLength reports the real body size that ApiStreamRequest passes to
			// onStreamStarted.
			connection.setRequestProperty("Accept-Encoding", "identity");
			return connection;
		}
	}

	public static class HttpPost extends ServerTalk.HttpUriRequest
	{
		private final String mUrl;
		private final List<NameValuePair> mParams;

		/**
		 * Removes, from the caller's own list, every pair with an empty name or a null value, so
		 * optional parameters passed as null are left out of the body.
		 */
		public HttpPost(String url, List<NameValuePair> params)
				throws NullPointerException {
			if ((TextUtils.isEmpty(url)) || (params == null)) {
				throw null;
			}
			this.mUrl = url;
			this.mParams = params;
			Iterator it=mParams.iterator();
			while (it.hasNext()) {
				NameValuePair p = (NameValuePair) it.next();
				if ((TextUtils.isEmpty(p.getName())) || (p.getValue() == null)) {
					it.remove();
				}
			}
		}

		public String getURL()
		{
			return this.mUrl;
		}

		/**
		 * Encodes the whole form in memory so a fixed Content-Length can be set, then writes and
		 * closes the output; the caller reads the response from the returned connection. On any
		 * IOException the connection is disconnected before rethrowing.
		 */
		public HttpURLConnection executeRequest() throws IOException
		{
			HttpURLConnection result = null;
			try {
				result = createConnection(new URL(this.mUrl));
				result.setDoOutput(true);
				if (Build.VERSION.SDK_INT > 13) {
					// Asks the server to close the connection after the reply, so each request
					// opens a fresh connection.
					result.setRequestProperty("Connection", "close");
				}
				result.setRequestProperty("Accept-Encoding", "identity");

				result.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				OutputStreamWriter writer = new OutputStreamWriter(buffer);

				int nParamsCount = this.mParams.size();
				int i = nParamsCount - 1;
				// Writes name=value pairs joined by '&'; 61 and 38 are the char codes of '=' and
				// '&', and no '&' follows the last pair. Example: (a, "x y") and (b, "1") give
				// "a=x+y&b=1".
				for (int j = 0; j < nParamsCount; j++) {
					NameValuePair param = (NameValuePair) this.mParams.get(j);
					writer.write(URLEncoder.encode(param.getName()));
					writer.write(61);
					writer.write(URLEncoder.encode(param.getValue()));
					if (j < i)
						writer.write(38);
				}
				writer.flush();

				result.setFixedLengthStreamingMode(buffer.size());
				OutputStream stream = result.getOutputStream();
				try {
					buffer.writeTo(stream);
					buffer.flush();
				} finally {
					if (stream != null)
						try {
							stream.close();
						} catch (Exception ex) {
						}
				}
				return result;
			} catch (IOException ex) {
				if (result != null)
					try {
						result.disconnect();
					} catch (Exception ignore) {
					}
				throw ex;
			}
		}
	}

	/**
	 * Runs one text request on the worker thread. Status is true only for HTTP 200, and the
	 * content stays null when the body cannot be read. The handler is called from finally even
	 * after an exception, and WebApiMethod builds the matching ResponseContent from the body or
	 * from null.
	 */
	private class ApiHttpRequest implements Runnable
	{
		private final WebApiMethod mMethod;
		private final HttpUriRequest mRequest;
		private final ServerResponseHandler mHandler;

		private ApiHttpRequest(ServerResponseHandler handler, WebApiMethod method, HttpUriRequest request) {
			this.mHandler = handler;
			this.mRequest = request;
			this.mMethod = method;
		}

		public void run() {
			HttpURLConnection connection = null;
			boolean responseStatus = false;
			String responseContent = null;
			try {
				connection = this.mRequest.executeRequest();
				try {
					// An EOFException from the first getResponseCode is retried once and then
					// logged.
					responseStatus = connection.getResponseCode() == 200;
				}
				catch (EOFException ex) {
					responseStatus = connection.getResponseCode() == 200;
					FsLogger.getInstance().LogHandledException(ex);
				}
				if (responseStatus) {
					InputStream stream = null;
					try {
						stream = connection.getInputStream();
						String responseString = TextHelper.streamToString(stream);
						logResponseContent(responseString);
						responseContent = responseString;
					} catch (Exception ex) {
						FsLogger.getInstance().LogHandledException(ex);
					} finally {
						if (stream != null) try {
							stream.close();
						} catch (Exception ex) {
							FsLogger.getInstance().LogHandledException(ex);
						}
					}
				} else {
					// A non-200 body is only written to the debug log; the handler still receives
					// status false.
					InputStream errorStream = connection.getErrorStream();
					try {
						RB.debug(TextHelper.streamToString(errorStream));
					} catch (Exception ex) {
						FsLogger.getInstance().LogHandledException(ex);
					} finally {
						try {
							errorStream.close();
						} catch (Exception ex) {
						}
					}
				}
			} catch (Exception ex) {
				// Every exception ends here, including the NullPointerException from a null
				// request left by a failed buildApiRequest; status stays false and the content
				// stays null.
				ServerTalk.this.logRequestEx(ex, this.mRequest);
			} finally {
				if (connection != null) try {
					connection.disconnect();
				} catch (Exception ex) {
				}
				String action = this.mRequest != null ? this.mRequest.mAction : "unknown";
				// If WebApiMethod cannot build the response object, the handler receives null as
				// the response.
				this.mHandler.onServerResponse(this.mMethod, responseStatus, this.mMethod.getHandler(responseContent, action));
			}
		}
	}


	/**
	 * Streams a binary reply to a StreamRequestListener. Only HTTP 200 counts as success. The
	 * listener picks the chunk size, sees each chunk and can cancel by returning true, which leads
	 * to onError(true); a full read leads to onStreamCompleted(null). A non-200 code or an
	 * exception leads to onError(false).
	 */
	private class ApiStreamRequest implements Runnable
	{
		private static final int CHUNK_SIZE_BYTES = 16384;
		private final ServerTalk.WebApiMethod mMethod;
		private final HttpUriRequest mRequest;
		private final StreamRequestListener mHandler;

		private ApiStreamRequest(HttpUriRequest method, WebApiMethod handler, StreamRequestListener requestContentWriter) {
			this.mRequest = method;
			this.mMethod = handler;
			this.mHandler = requestContentWriter;
		}

		public void run() {
			long nWorkStart = SystemClock.elapsedRealtime();
			HttpURLConnection connection = null;
			boolean responseStatus = false;
			try {
				connection = this.mRequest.executeRequest();

				int responseCode;
				try {
					responseCode = connection.getResponseCode();
				} catch (EOFException ignore) {
					responseCode = connection.getResponseCode();
				}
				boolean responseOk = responseCode == 200;

				if (responseOk) {
					// getContentLength is -1 when the server sends no length, and onStreamStarted
					// then receives -1.
					long remoteStreamLength = connection.getContentLength();
					int localChunkSizeBytes = 16384;
					try {
						int suggestedChunkSizeBytes = this.mHandler.onStreamStarted(this.mMethod, remoteStreamLength);
						// Any positive value from the listener replaces the default chunk
						// size.
						if (suggestedChunkSizeBytes > 0) localChunkSizeBytes = suggestedChunkSizeBytes;
					} catch (Exception ex) {
						FsLogger.getInstance().LogHandledException(ex);
					}
					// The buffer is reused for every read, so a listener must copy any bytes it
					// keeps before onChunkProcessed returns.
					byte[] buffer = new byte[localChunkSizeBytes];

					InputStream stream = null;
					try {
						stream = new BufferedInputStream(connection.getInputStream());
						boolean cancelled = false;
						int commitedBytesCount;
						while ((commitedBytesCount = stream.read(buffer, 0, localChunkSizeBytes)) != -1) {
							if (commitedBytesCount > 0) {
								try {
									if (this.mHandler.onChunkProcessed(buffer, commitedBytesCount)) {
										cancelled = true;
										break;
									}
								} catch (Exception ex) {
									FsLogger.getInstance().LogHandledException(ex);
								}
							} else {
								// A zero-byte read waits 200 ms before reading again instead of
								// looping at once.
								SystemClock.sleep(200L);
							}
						}
						// The listener asked to stop before the end of the stream.
						if (cancelled) {
							try {
								this.mHandler.onError(true);
							} catch (Exception ex) {
								FsLogger.getInstance().LogHandledException(ex);
							}
						} else {
							try {
								this.mHandler.onStreamCompleted(null);
								responseStatus = true;
							} catch (Exception ex) {
								FsLogger.getInstance().LogHandledException(ex);
							}
						}
					} catch (Exception ex) {
						FsLogger.getInstance().LogHandledException(ex);
						try {
							this.mHandler.onError(false);
						} catch (Exception ex2) {
							FsLogger.getInstance().LogHandledException(ex2);
						}
					} finally {
						if (stream != null) try {
							stream.close();
						} catch (Exception ex) {
							FsLogger.getInstance().LogHandledException(ex);
						}
					}
				} else {
					try {
						this.mHandler.onError(false);
					} catch (Exception ex) {
						FsLogger.getInstance().LogHandledException(ex);
					}
				}
			} catch (Exception ex) {
				ServerTalk.this.logRequestEx(ex, this.mRequest);
				try {
					this.mHandler.onError(false);
				} catch (Exception ex2) {
					FsLogger.getInstance().LogHandledException(ex2);
				}
			} finally {
				if (connection != null) try {
					connection.disconnect();
				} catch (Exception ex) {
				}
				SystemClock.elapsedRealtime();
			}
			long nWorkingDuration = SystemClock.elapsedRealtime() - nWorkStart;
			// On success, the download time in milliseconds and the method name are written to the
			// debug log.
			if ((responseStatus) && (this.mMethod != null)) {
				String name = this.mMethod.name();
				if (name != null)
					RB.debug("api_download" + nWorkingDuration + name);
			}
		}
	}



	/**
	 * Maps each call to the ResponseContent subclass that parses its reply. A null class yields a
	 * plain ResponseContent built with the action name. The stream methods UPLOAD_FILE, GET_PHOTO
	 * and DOWNLOAD_FILE never reach getHandler, because their runners report through the listener.
	 */
	public static enum WebApiMethod
	{
		SUGGESTION(ServerTalk.ResponseContent.class),
		LOGIN(ServerTalk.LoginResponse.class),
		SEARCH_ITEMS(ServerTalk.ReceiptsResponse.class),
		SEARCH_DESCRIPTIONS(ServerTalk.ReceiptsResponse.class),
		SEARCH_SERVICES(ServerTalk.ReceiptsResponse.class),
		LOG_ERROR(ServerTalk.ResponseContent.class),
		LOCATION_REPORT(ServerTalk.ResponseContent.class),
		RECEIPTS_LIST(ServerTalk.ReceiptsResponse.class),
		RECEIPTS_ENTRIES(ServerTalk.ReceiptsResponse.class),
		MISC_EXPENSES_RECEIPTS_LIST(ServerTalk.ReceiptsResponse.class),
		ADD_RECEIPT(ServerTalk.ReceiptsResponse.class),
		ADD_RECEIPT_ENTRY(ServerTalk.ReceiptsResponse.class),
		EDIT_RECEIPT_ENTRY(ServerTalk.ReceiptsResponse.class),
		ADD_MISC_EXPENSE_RECEIPT(ServerTalk.ReceiptsResponse.class),
		WORK_ORDER_LIST(ServerTalk.ResponseContent.class),
		CLIENTS(ServerTalk.ResponseContent.class),
		CALENDAR_EVENTS(ServerTalk.ResponseContent.class),
		CHANGE_EVENT_STATUS(ServerTalk.ResponseContent.class),
		LOCATION_COMPUTERS(ServerTalk.ResponseContent.class),
		LOCATION_DEVICES(ServerTalk.ResponseContent.class),
		COUNTER_SYNC(ServerTalk.EventSyncResponse.class),
		RECORD_PHOTOS(ServerTalk.ResponseContent.class),
		UPLOAD_FILE(null),
		GET_PHOTO(null),
		DOWNLOAD_FILE(null),
		GET_FS_TECHNICIANS(ServerTalk.ResponseContent.class),
		GET_WORK_ORDER_FORM_DATA(ServerTalk.ResponseContent.class),
		SAVE_WORKORDER(ServerTalk.ResponseContent.class),
		REQUEST_ACTIVITIES(ServerTalk.ResponseContent.class),
		SEND_QUOTE(ServerTalk.ResponseContent.class),
		GET_QUOTE(ServerTalk.ResponseContent.class),
		GET_QUOTES_LIST(ServerTalk.ResponseContent.class),
		GET_SERVERS(ServerTalk.ServersResponse.class),
		GET_SERVICE_CODES(ServerTalk.ResponseContent.class),
		GET_SUPPLIERS(ServerTalk.ResponseContent.class),
		GET_ROUTES(ServerTalk.ResponseContent.class),
		GET_PURCHASE_ORDERS(ServerTalk.ResponseContent.class),
		GET_PURCHASE_ORDER_ENTRIES(ServerTalk.ResponseContent.class),
		WORK_ORDER_PUT_SLEEP(null),
		GET_GPS_SETTINGS(null),
		GET_DASHBOARD_GROUPS(ServerTalk.DashboardGroupsResponse.class),
		GET_COMPANY_CONTACT_INFO(ServerTalk.ContactInfoResponse.class),
		SEND_EMAIL(null),
		STOP_TIMER(null), START_TIMER(null), GET_TIMESHEET_FOR_DAY(null), GET_TIMESHEET_FOR_WEEK(null), CHECK_TIMESHEET(null), CHECK_STOP_TIMER(null), START_LUNCH(null), STOP_LUNCH(null), MAKE_WO_CALL(null), WO_DYNAMIC_BUTTONS(ServerTalk.ResponseContent.class), GENERIC_REQUEST(ServerTalk.ResponseContent.class), GET_PICTURES_TAGS(ServerTalk.ResponseContent.class), GET_VEHICLES(ServerTalk.VehiclesResponse.class), ADD_NOTIFICATION_TOKEN(null), REMOVE_NOTIFICATION_TOKEN(null);

		private final Class<? extends ServerTalk.ResponseContent> sClass;

		private WebApiMethod(Class<? extends ResponseContent> mClass) {
			sClass = mClass;
		}

		/**
		 * Creates the parser reflectively, so every listed class needs a public constructor taking
		 * one String. Any failure is reported through RB and null is returned.
		 */
		protected ResponseContent getHandler(String response, String action) {
			ServerTalk.ResponseContent result = null;
			try {
				if (this.sClass != null) {
					result = this.sClass.getConstructor(new Class[] { String.class }).newInstance(new Object[] { response });
				} else {
					result = new ServerTalk.ResponseContent(response, action);
				}
			} catch (Exception ex) {
				RB.handledException(ex, "exception for action: " + action);
			}
			return result;
		}
	}

	/**
	 * Parses the common envelope: the body must be a JSON object whose "stream" member holds the
	 * payload, and subclasses read further fields from that stored object. Example:
	 * {"stream":{"status":1}} gives true and {"stream":{"status":2}} gives false.
	 */
	public static class ResponseContent
	{
		protected String action;
		protected String rawResponse;
		protected String mMessage;
		protected boolean responseStatus;
		protected JSONObject response;

		public ResponseContent() {
		}

		public ResponseContent(String content) {
			this(content, "");
		}

		public ResponseContent(String content, String action) {
			this.rawResponse = content;
			JSONObject result = null;
			boolean status = false;
			String message = null;
			try {
				JSONObject jsonObject = new JSONObject(content);
				result = jsonObject.getJSONObject("stream");
				// optBoolean accepts a boolean or the text "true"/"false"; any other value falls
				// back to the integer check, where only 1 means true.
				status = result.optBoolean("status", result.optInt(
						"status", 0) == 1);
				// optString yields "" when message is missing, so hasMessage is then false.
				message = result.optString("message");
			}
			catch (Exception ex) {
				// A null or empty body, as after a failed request, is parsed silently to null JSON
				// and status false; only a non-empty body that fails to parse is reported.
				if (!TextUtils.isEmpty(content))
					RB.handledException(ex, "not null response for: " + action + " " + getClass().getCanonicalName());
			}
			this.response = result;
			this.responseStatus = status;
			this.mMessage = message;
		}

		public boolean hasMessage() {
			return !TextUtils.isEmpty(this.mMessage);
		}

		public boolean isStatusOK() {
			return this.responseStatus;
		}

		public String getMessage() {
			return this.mMessage;
		}

		public JSONObject getJSON() {
			return this.response;
		}

		public String getRawResponse()
		{
			return this.rawResponse;
		}
	}

	public static class ServicesResponse extends ServerTalk.ResponseContent
	{
		public ServicesResponse(String content)
		{
			super(content);
		}
	}

	/**
	 * Reads stream.response: its message replaces the envelope message, and result > 0 sets
	 * getResult. If message is missing, the envelope message stays and result stays false; if only
	 * result is missing, the new message is kept.
	 */
	public static final class ReceiptsResponse extends ServerTalk.ResponseContent
	{
		private JSONObject mResponse;
		private boolean mResult;

		public ReceiptsResponse(String content)
		{
			super(content);
			String message = "message";
			try {
				this.mResponse = this.response.getJSONObject("response");

				this.mMessage = this.mResponse.getString(message);

				this.mResult = (this.mResponse.getInt("result") > 0);
			} catch (Exception localException) {
			}
		}

		public JSONObject getSpecificResponse() {
			return this.mResponse;
		}

		public boolean getResult() {
			return this.mResult;
		}
	}

	/**
	 * Builds one DashboardGroup per entry of stream.groups and records the index whose type equals
	 * default_type. The loop does not stop at a match, so the last match wins: types [a, b, a]
	 * with default a give index 2. A parse error logs the body and sets status false, and an error
	 * partway leaves the remaining array slots null.
	 */
	public static class DashboardGroupsResponse extends ServerTalk.ResponseContent {
		private final DashboardGroup[] mGroups;
		private final int mDefaultGroupIndex;

		public DashboardGroupsResponse(String data) {
			super(data);
			DashboardGroup[] groups = null;
			int defaultGroupIndex = -1;
			try {
				JSONObject object = this.response;
				JSONArray jsonArray = object.getJSONArray("groups");
				String defaultGroupType = object.getString("default_type");

				int length = jsonArray.length();
				groups = new DashboardGroup[length];
				for (int i = 0; i < length; i++) {
					DashboardGroup currentGroup = new DashboardGroup(jsonArray.getJSONObject(i));
					groups[i] = currentGroup;
					if (!defaultGroupType.equals(currentGroup.getType()))
						continue;
					defaultGroupIndex = i;
				}
			} catch (Exception ex) {
				FsLogger.getInstance().LogHandledException(ex, data);
				this.responseStatus = false;
			}
			this.mGroups = groups;
			this.mDefaultGroupIndex = defaultGroupIndex;
		}

		public DashboardGroup[] getGroups() {
			return this.mGroups;
		}

		public int getDefaultGroupIndex() {
			return this.mDefaultGroupIndex;
		}

		/**
		 * Returns null when no group matched default_type.
		 */
		public DashboardGroup getDefault() {
			if (this.mDefaultGroupIndex != -1)
				return this.mGroups[this.mDefaultGroupIndex];
			return null;
		}
	}

	/**
	 * ContactInfo is built from the stream object; if its constructor throws, the response is
	 * marked failed and getContactInfo returns null.
	 */
	public static class ContactInfoResponse extends ServerTalk.ResponseContent {
		private ContactInfo contactInfo;

		public ContactInfoResponse(String data) {
			super(data);
			try {
				this.contactInfo = new ContactInfo(this.response);
			} catch (Exception ex) {
				FsLogger.getInstance().LogHandledException(ex, data);
				this.responseStatus = false;
			}
		}

		public ContactInfo getContactInfo() {
			return this.contactInfo;
		}
	}

	/**
	 * Parsed only when the envelope status is true. selected_external_vehicle_id is required,
	 * while vehicle_list is optional and its absence leaves the list empty. A failure midway keeps
	 * the vehicles added so far but sets status false.
	 */
	public static final class VehiclesResponse extends ServerTalk.ResponseContent {
		private List<Vehicle> vehicles = new ArrayList();

		private int selectedExternalVehicleId;

		public VehiclesResponse(String data) {
			super(data);
			if (this.responseStatus)
				try {
					JSONObject object = this.response.getJSONObject("response");
					this.selectedExternalVehicleId = object.getInt("selected_external_vehicle_id");
					if (object.has("vehicle_list")) {
						JSONArray vehiclesList = object.getJSONArray("vehicle_list");
						int length = vehiclesList.length();
						for (int i = 0; i < length; i++)
							this.vehicles.add(new Vehicle(vehiclesList.getJSONObject(i)));
					} 
				} catch (Exception ex) {
					FsLogger.getInstance().LogHandledException(ex, data);
					this.responseStatus = false;
				}  
		}

		public List<Vehicle> getVehicles() {
			return this.vehicles;
		}

		public int getSelectedVehicle() {
			return this.selectedExternalVehicleId;
		}
	}


	/**
	 * Reads three required counters from stream.response when the status is true; a missing
	 * counter sets status false and leaves that counter and the ones after it at 0.
	 */
	public static final class EventSyncResponse extends ServerTalk.ResponseContent
	{
		private int mWorkOrders;
		private int mCalendarEvents;
		private int mLocationPeriodSec;

		public EventSyncResponse(String content)
		{
			super(content);
			if (!this.responseStatus) return;
			try
			{
				JSONObject resultEx = this.response.getJSONObject("response");

				this.mWorkOrders = resultEx.getInt("issued_wo");
				this.mCalendarEvents = resultEx.getInt("calendar_events");
				this.mLocationPeriodSec = resultEx.getInt("location_period_sec");
			}
			catch (Exception ex) {
				FsLogger.getInstance().LogHandledException(ex, content);
				this.responseStatus = false;
			}
		}

		public int getWorkOrders()
		{
			return this.mWorkOrders;
		}

		public int getCalendarEvents()
		{
			return this.mCalendarEvents;
		}

		/**
		 * Converts the server's seconds to milliseconds, so 300 gives 300000.
		 */
		public int getLocationPeriodMs() {
			return this.mLocationPeriodSec * 1000;
		}
	}

	/**
	 * Reads the required keys first: time_sheet_action_type, entry_date, entry_date2, duration and
	 * app_release. If any is missing, the exception skips every later field, so the flags stay
	 * false, the crm user stays null and status becomes false. Optional keys are read only when
	 * present; errors reading is_utc are ignored, and a missing notification becomes an empty
	 * string.
	 */
	public static class LoginResponse extends ServerTalk.ResponseContent
	{
		private String mJobType;
		private FsDate mEntryDate;
		private FsDate mEntryDate2;
		private String mDuration;
		private int mAppRelease;
		private String crmUser;
		private Boolean useUrlInLocationPhotos;
		private boolean mHasLabtechPermissions;
		private boolean mIssueTrackerEnabled;
		private boolean mShowDescriptionInWOListEnabled = false;
		private boolean mShowDescriptionInWODetailsEnabled = false;
		private boolean mRequirePurchaseOrderOnBills = false;
		private String notification;
		private boolean useUtc = false;

		public LoginResponse(String content)
		{
			super(content);
			try {
				JSONObject jObject = this.response;

				this.mJobType = jObject.getString("time_sheet_action_type");
				this.mEntryDate = new FsDate(jObject.getString("entry_date"));
				this.mEntryDate2 = new FsDate(jObject.getString("entry_date2"), false);
				this.mDuration = jObject.getString("duration");
				this.mAppRelease = jObject.getInt("app_release");
				// True only when the key exists and its value is exactly 1.
				this.useUrlInLocationPhotos = Boolean.valueOf((jObject.has("use_urls_in_location_photos")) && (jObject.getInt("use_urls_in_location_photos") == 1));
				try
				{
					this.useUtc = (jObject.getInt("is_utc") == 1);
				}
				catch (Exception localException) {
				}
				try {
					this.notification = jObject.getString("notification");
				} catch (JSONException e) {
					this.notification = "";
				}
				if (jObject.has("labtech_permissions")) {
					this.mHasLabtechPermissions = (jObject.getInt("labtech_permissions") > 0);
				}
				if (jObject.has("issue_tracker")) {
					this.mIssueTrackerEnabled = (jObject.getInt("issue_tracker") > 0);
				}

				if (jObject.has("wo_description_on_list")) {
					this.mShowDescriptionInWOListEnabled = (jObject.getInt("wo_description_on_list") > 0);
				}

				if (jObject.has("wo_description_in_details")) {
					this.mShowDescriptionInWODetailsEnabled = (jObject.getInt("wo_description_in_details") > 0);
				}

				if (jObject.has("require_po_on_bills")) {
					this.mRequirePurchaseOrderOnBills = (jObject.getInt("require_po_on_bills") > 0);
				}

				// A missing crm_user is stored as "unknown".
				if (jObject.has("crm_user"))
					this.crmUser = jObject.getString("crm_user");
				else
					this.crmUser = "unknown";
			}
			catch (Exception ex) {
				FsLogger.getInstance().LogHandledException(ex, content);
				this.responseStatus = false;
			}
		}

		public String getNotification()
		{
			return this.notification;
		}

		public void setNotification(String notification) {
			this.notification = notification;
		}

		public boolean isIssueTrackerEnabled() {
			return this.mIssueTrackerEnabled;
		}

		public boolean isShowDescriptionInWOListEnabled() {
			return this.mShowDescriptionInWOListEnabled;
		}

		public boolean isShowDescriptionInWODetailsEnabled() {
			return this.mShowDescriptionInWODetailsEnabled;
		}

		public boolean requirePurchaseOrderOnBills() {
			return this.mRequirePurchaseOrderOnBills;
		}

		public String getJobType() {
			return this.mJobType;
		}

		public FsDate getEntryDate() {
			return this.mEntryDate;
		}

		public FsDate getEntryDate2() {
			return this.mEntryDate2;
		}

		public String getDuration() {
			return this.mDuration;
		}

		public String getCrmUser() {
			return this.crmUser;
		}

		public Boolean isUsingPhotoUrls() {
			return this.useUrlInLocationPhotos;
		}

		public int getLatestAppReleaseVersion()
		{
			return this.mAppRelease;
		}

		public boolean hasLabtechPermissions()
		{
			return this.mHasLabtechPermissions;
		}

		public boolean isUseUtc() {
			return this.useUtc;
		}

		public void setUseUtc(boolean useUtc) {
			this.useUtc = useUtc;
		}

		/**
		 * Returns a fixed text when any timer field is missing or the job type is the string
		 * "null" in any letter case. Otherwise entry_date2 is shown when it holds a date, and
		 * entry_date when it does not.
		 */
		public String getHumanReadableLastTimer() {
			if ((this.mJobType == null) || (this.mEntryDate == null) || (this.mDuration == null) || (this.mJobType.toLowerCase().contentEquals("null")))
			{
				return "Timer has not been used yet";
			}
			if ((this.mEntryDate2 == null) || (!this.mEntryDate2.hasDate())) {
				return String.format("Previous timer: %s, %s\nended %s", new Object[] { this.mJobType, this.mDuration, this.mEntryDate.toString() });
			}
			return String.format("Previous timer: %s, %s\nended %s", new Object[] { this.mJobType, this.mDuration, this.mEntryDate2.toString() });
		}
	}

	/**
	 * Uses the empty superclass constructor, so the whole body is taken as the JSON object with no
	 * "stream" envelope, the status stays false and the message stays null; callers read getJSON
	 * directly. A parse failure is logged and getJSON returns null.
	 */
	public static class ServersResponse extends ServerTalk.ResponseContent
	{
		public ServersResponse(String content)
		{
			this.rawResponse = content;
			try {
				this.response = new JSONObject(content);
			}
			catch (JSONException ex) {
				FsLogger.getInstance().LogHandledException(ex, content);
			}
		}
	}

	public static abstract interface AfterActionFinishedEvent
	{
		public abstract void afterActionFinishedEvent();
	}

	/**
	 * Callbacks for ApiStreamRequest and ApiUploadRequest, run on the thread executing the
	 * request. onStreamStarted receives the total length and may return a positive chunk size.
	 * onChunkProcessed sees each chunk and, for downloads only, returns true to cancel.
	 * onStreamCompleted gets the server reply for uploads and null for downloads. onError(true)
	 * means the listener cancelled.
	 */
	public static abstract interface StreamRequestListener
	{
		public static final int DEFAULT_CHUNK_BYTES = 16384;

		public abstract int onStreamStarted(ServerTalk.WebApiMethod paramWebApiMethod, long paramLong);

		public abstract boolean onChunkProcessed(byte[] paramArrayOfByte, int paramInt);

		public abstract void onStreamCompleted(ServerTalk.ResponseContent paramResponseContent);

		public abstract void onError(boolean paramBoolean);
	}
}
