/*
 * Runs the start-up login handshake: once the API is reachable it sends the app version, GPS state
 * and screen and storage figures, then acts on the login response. A successful login writes the
 * server's settings to preferences, then checks in order for a newer release, disabled GPS and a
 * pending notification before it requests picture tags and opens the summary screen. Failures lead
 * either to numbered dialogs built in onCreateDialog or to a question fragment that can open a
 * login form, and several dialog choices restart this activity. The response is kept in mResponse
 * and saved across recreation, so the login request isn't sent twice. An inner listener downloads
 * an update package into private storage and hands it to the package installer.
 */
package com.quabelix.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.data.SystemInfo;
import com.quabelix.android.helpers.GuiUtils;
import com.quabelix.android.services.ServerTalk;
import com.quabelix.android.services.periodic.LocationCoordinatorService;
import com.quabelix.android.services.periodic.PeriodicReceiver;

import java.io.BufferedOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ApiConnectedActivity {
	/**
	 * Ids passed to GuiUtils.showSafeDialog and matched in onCreateDialog; each needs its own case
	 * there, since an unmatched id makes onCreateDialog return null.
	 */
	private static final int DLG_ERROR = 0, DLG_UPDATE = 1,
			DLG_UPDATE_ERROR = 2, DLG_NO_GPS = 3,
			DLG_DATA_ERROR = 4, DLG_LOGIN_QUESTION = 5;

	/**
	 * Request code for the login form; onActivityResult restarts this screen on it whatever the
	 * result code.
	 */
	private static final int LOGIN_FORM_REQUEST_CODE = 0xEB;

	/**
	 * Bundle key for the raw login response text, written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String KEY_LOGIN_RESPONSE = "login_response";

	private static final int ADMIN_MODE_ACTIVITY_CODE = 1;
	private static final int ENABLE_GPS_ACTIVITY_CODE = 2;

	/**
	 * Fragment tags; TAG_NOTIFICATION is also looked up to tell whether the notification dialog is
	 * already showing.
	 */
	private static final String TAG_NOTIFICATION = "notification",
			DIALOG_LOGIN_FORM_QUESTION = "DIALOG_LOGIN_FORM_QUESTION";

	/**
	 * Latest login response, kept even when its status isn't OK. While it is non-null
	 * onApiAvailable sends no new login. It also supplies the DLG_ERROR message and the extras for
	 * the summary screen.
	 */
	private ServerTalk.LoginResponse mResponse;
	/**
	 * Read once in onCreate, then sent with the login and checked after a successful one. A change
	 * made in settings only counts after the restart that onActivityResult does for
	 * ENABLE_GPS_ACTIVITY_CODE.
	 */
	private boolean mGpsEnabled;
	/**
	 * Set when showing the notification dialog threw, so onResume tries again.
	 */
	private boolean mPendingNotification;

	@Override
	protected void onCreate(Bundle savedState) {
		// setting an uncaught exception handler
		Thread.setDefaultUncaughtExceptionHandler(new MyApplication.CustomExceptionHandler(
				Thread.getDefaultUncaughtExceptionHandler()));

		super.onCreate(savedState);

		setContentView(R.layout.start_progress);
		((ImageView) findViewById(R.id.start_progress_icon))
				.setImageDrawable(MyApplication.getInstance().getIcon());

		mGpsEnabled = ((LocationManager) getSystemService(LOCATION_SERVICE))
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// Runs on every creation, including each restart through restartLoginScreen.
		PeriodicReceiver.registerAlarmTimers(this);

		// Re-parses the saved raw text and replays the login handling with the transfer marked
		// successful. The flow resumes where it was without contacting the server, because
		// onApiAvailable then skips the request.
		if (savedState != null && savedState.containsKey(KEY_LOGIN_RESPONSE)) {
			mResponse = new ServerTalk.LoginResponse(
					savedState.getString(KEY_LOGIN_RESPONSE));
			onServerResponse(ServerTalk.WebApiMethod.LOGIN, true, mResponse);
		}
	}

	/**
	 * Screen size in pixels and the external storage total and free space in MiB, truncated to
	 * int. Example: 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, / 1,048,576 = 3906.25,
	 * sent as 3906.
	 */
	private SystemInfo getSystemInfo() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		// Block count and block size are multiplied as doubles so the product can't overflow int.
		double totalSDCardSize = ((double) stat.getBlockCount() * (double) stat
				.getBlockSize()) / (double) (1024 * 1024);
		double freeSDCardSpace = ((double) stat.getAvailableBlocks() * (double) stat
				.getBlockSize()) / (double) (1024 * 1024);

		return new SystemInfo(height, width, (int) totalSDCardSize,
				(int) freeSDCardSpace);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored only when present, which is why onCreate checks containsKey before restoring.
		if (mResponse != null)
			outState.putString(KEY_LOGIN_RESPONSE, mResponse.getRawResponse());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Retries a notification that could not be shown earlier; mResponse must still be set.
		if (mPendingNotification && mResponse != null)
			showNotification(mResponse);
	}

	private void showNotification(ServerTalk.LoginResponse response) {
		FragmentManager fm = getSupportFragmentManager();
		// The tag check keeps a second copy from appearing when both onResume and the login flow
		// call this.
		if (fm.findFragmentByTag(TAG_NOTIFICATION) == null) {
			try {
                NotificationDialogFragment fr = NotificationDialogFragment.createInstance(response.getNotification());
                fr.show(fm, TAG_NOTIFICATION);
                mPendingNotification = false;
			} catch (Exception ex) {
				// Keeping the flag set lets onResume show it later.
				mPendingNotification = true;
			}
		}
	}

	@Override
	public void onServerResponse(ServerTalk.WebApiMethod method,
			boolean dataTransferSuccessful, ServerTalk.ResponseContent content) {
		// Responses for any other API method are ignored.
		switch (method) {
			case GET_PICTURES_TAGS:
				handlePicturesTagResponse(dataTransferSuccessful, content);
                break;
			case LOGIN:
				handleLoginResponse(dataTransferSuccessful, content);
                break;
		}
	}

	private void handlePicturesTagResponse(boolean dataTransferSuccessful, ServerTalk.ResponseContent content) {
		// A transfer failure or non-OK status gives the connection dialog; a good status whose
		// body can't be parsed gives the data dialog instead.
		if (dataTransferSuccessful && content.isStatusOK()) {
			if (parseAndSetPicturesTags(content))
				showMainMenu();
			else
				GuiUtils.showSafeDialog(this, DLG_DATA_ERROR);
		} else
			GuiUtils.showSafeDialog(this, DLG_ERROR);
	}

	private boolean parseAndSetPicturesTags(ServerTalk.ResponseContent content) {
		boolean success = false;

		ArrayList<PictureTag> tagList;
		try {
			JSONObject root = content.getJSON();
			JSONObject extraData = root.getJSONObject("extra_data");
			tagList = new ArrayList<>();

			// Only the values of extra_data are used, as display names. The stored value replaces
			// spaces with underscores, so "Before Work" becomes "Before_Work". List order follows
			// the JSONObject's key iteration.
			for (Iterator<String> iterator = extraData.keys();
				 iterator.hasNext();
			) {
				String displayName = extraData.getString(iterator.next());
				String value = normalizePictureTag(displayName);
				PictureTag pt = new PictureTag(value, displayName);
				tagList.add(pt);
			}

			// Reached only when every entry parsed, so a JSONException leaves the previously
			// stored tag list in place.
			MyApplication.appPreferences.setPictureTagList(tagList);
			success = true;
		} catch (JSONException e) {
			RB.handleInfo(e);
		}

		return success;
	}

	private String normalizePictureTag(String s) {
		return s.replace(" ", "_");
	}

	private void handleLoginResponse(boolean dataTransferSuccessful, ServerTalk.ResponseContent content) {
		// Assumes LOGIN content is always a LoginResponse. It is stored even on failure so
		// DLG_ERROR can show the server's message.
		final ServerTalk.LoginResponse response = (ServerTalk.LoginResponse) content;
		mResponse = response;

		// Any transfer failure or non-OK status offers the login-form question instead of going
		// on.
		if (dataTransferSuccessful && content.isStatusOK()) {
			MyApplication.setRollbarUserInfo(response.getCrmUser());

			// All server settings are saved before any dialog, so they hold even if the user then
			// exits at the update or GPS prompt.
			AppPreferences appPreferences = MyApplication.appPreferences;
			appPreferences.setUseUtc(mResponse.isUseUtc());
            appPreferences.setCurrentClient(response.getCrmUser());
			appPreferences.setUsingPhotoUrls(response.isUsingPhotoUrls());
			appPreferences.setLabtechPermissions(response.hasLabtechPermissions());
			appPreferences.setIssueTrackerEnabled(response.isIssueTrackerEnabled());
			appPreferences.setShowDescriptionInWOListEnabled(response.isShowDescriptionInWOListEnabled());
			appPreferences.setShowDescriptionInWODetailsEnabled(response.isShowDescriptionInWODetailsEnabled());
			appPreferences.setPurchaseOrderRequiredOnBills(
					response.requirePurchaseOrderOnBills());

			runOnUiThread(new Runnable() {
				public void run() {
					// Skips the follow-up if the activity is already closing, so no dialog is
					// attached to a finishing window.
					if (!isFinishing()) {
						// Order matters: a newer release wins over everything, then missing GPS,
						// then the notification. Example: latest 42 against APP_VERSION 41 shows
						// the update dialog and GPS is not checked.
						if (response.getLatestAppReleaseVersion() > MyApplication.APP_VERSION)
							showUpdateDialog();
						else if (!mGpsEnabled)
							GuiUtils.showSafeDialog(LoginActivity.this, DLG_NO_GPS);
						else {
							// A null or empty notification goes straight to the picture-tag
							// request; otherwise the dialog's onDismiss continues with
							// onLoginSuccess.
							String notification = response.getNotification();
							if (TextUtils.isEmpty(notification))
								onLoginSuccess();
							else
								showNotification(response);
						}
					}
				}
			});
		} else
			LoginQuestionDialogFragment.createInstance().show(getSupportFragmentManager(),
					DIALOG_LOGIN_FORM_QUESTION);
	}

	private void showUpdateDialog() {
		GuiUtils.showSafeDialog(this, DLG_UPDATE);
	}

	/**
	 * Reports true when the setting can't be found.
	 */
	private boolean isUnSecureSourcesAllowed() {
		try {
			return Settings.Secure.getInt(getContentResolver(),
					Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;
		} catch (Settings.SettingNotFoundException e) {
			return true;
		}
	}

	@Override
	protected void onApiAvailable(ServerTalk.WebApi api) {
		// Null means no login has been answered in this instance; a restored response leaves the
		// request unsent.
		if (mResponse == null) {
			SystemInfo si = getSystemInfo();
			api.requestLogin(MyApplication.APP_VERSION, mGpsEnabled, si, this);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DLG_UPDATE:
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case AlertDialog.BUTTON_POSITIVE:
								doUpdate();
								break;
							case AlertDialog.BUTTON_NEGATIVE:
								finish();
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.update_available));
				builder.setMessage(getResources().getString(R.string.new_version_is_available));
				builder.setPositiveButton(getResources().getString(R.string.update_now), listener);
				builder.setNegativeButton(getResources().getString(R.string.exit_app), listener);
				// Not cancelable, so the user must choose between updating and exiting.
				builder.setCancelable(false);
				builder.setIcon(android.R.drawable.ic_dialog_alert);

				return builder.create();
			case DLG_UPDATE_ERROR:
				listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case AlertDialog.BUTTON_POSITIVE:
								doUpdate();
								break;
							// Declining keeps the user on the progress screen with nothing else
							// started.
							case AlertDialog.BUTTON_NEGATIVE:
								// Nothing for now. We have to survive
						}
					}
				};
				builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.update_failed));
				builder.setMessage(getResources().getString(R.string.downloading_archive_failed));
				builder.setPositiveButton(getResources().getString(R.string.try_again), listener);
				builder.setNegativeButton(getResources().getString(R.string.remind_me_later), listener);
				builder.setCancelable(false);
				builder.setIcon(android.R.drawable.ic_dialog_alert);

				return builder.create();
			case DLG_ERROR:
				listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case AlertDialog.BUTTON_POSITIVE:
								// Restarting builds a fresh instance without saved state, so the
								// login request is sent again.
								restartLoginScreen();
								break;
							case AlertDialog.BUTTON_NEUTRAL:
								// Opens server selection on top of this screen without finishing
								// it.
								Intent intent = new Intent(LoginActivity.this,
										StartActivity.class);
								intent.putExtra(
										"force_server_selection",
										true);
								startActivity(intent);
								break;
							case AlertDialog.BUTTON_NEGATIVE:
								finish();
						}
					}
				};
				builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.warning));
				// The server's own message is shown only for a received non-OK response that
				// carries one; transfer failures get the generic text.
				if (mResponse != null && !mResponse.isStatusOK() && mResponse.getMessage() != null)
					builder.setMessage(mResponse.getMessage());
				else
					builder.setMessage(getResources().getString(
							R.string.connecting_to_server_failed));
				builder.setPositiveButton(getResources().getString(R.string.try_again),
						listener);
				builder.setNeutralButton(getResources().getString(R.string.change_server),
						listener);
				builder.setNegativeButton(getResources().getString(R.string.cancel),
						listener);
				builder.setCancelable(false);
				builder.setIcon(android.R.drawable.ic_dialog_alert);

				return builder.create();
			case DLG_NO_GPS:
				listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case AlertDialog.BUTTON_POSITIVE:
								// Opens location settings for a result; when it returns,
								// onActivityResult restarts this screen so GPS state is read
								// again. If no settings screen can be started, a toast asks for
								// manual enabling.
								Intent intent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								try {
									startActivityForResult(intent,
											ENABLE_GPS_ACTIVITY_CODE);
									Toast.makeText(
											LoginActivity.this,
											getResources().getString(R.string.enable_gps),
											Toast.LENGTH_LONG).show();
								} catch (Exception ex) {
									Toast.makeText(
											LoginActivity.this,
											getResources().getString(R.string.manually_enable_gps),
											Toast.LENGTH_LONG).show();
								}
								break;
							case AlertDialog.BUTTON_NEUTRAL:
								restartLoginScreen();
								break;
							case AlertDialog.BUTTON_NEGATIVE:
								finish();
						}
					}
				};
				builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.warning));
				builder.setMessage(getResources().getString(R.string.gps_not_enabled));
				builder.setPositiveButton(getResources().getString(R.string.change_settings), listener);
				builder.setNeutralButton(getResources().getString(R.string.try_again), listener);
				builder.setNegativeButton(getResources().getString(R.string.exit), listener);
				builder.setCancelable(false);
				builder.setIcon(android.R.drawable.ic_dialog_alert);

				return builder.create();
			case DLG_DATA_ERROR:
				listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case AlertDialog.BUTTON_POSITIVE:
								restartLoginScreen();
								break;
							case AlertDialog.BUTTON_NEUTRAL:
								Intent intent = new Intent(LoginActivity.this,
										StartActivity.class);
								intent.putExtra(
										"force_server_selection",
										true);
								startActivity(intent);
								break;
							case AlertDialog.BUTTON_NEGATIVE:
								finish();
						}
					}
				};
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.login_warning_title);
				builder.setMessage("Problem downloading dynamic content");
				builder.setPositiveButton(R.string.login_try_again, listener);
				builder.setNeutralButton(R.string.login_change_server, listener);
				builder.setNegativeButton(R.string.login_cancel, listener);
				builder.setCancelable(false);
				builder.setIcon(android.R.drawable.ic_dialog_alert);

				return builder.create();
		}

		return null;
	}

	/**
	 * Relaunches with the same intent after finishing; the new instance starts with no saved
	 * state, so mResponse is null and the whole login runs again.
	 */
	private void restartLoginScreen() {
		finish();
		startActivity(getIntent());
	}

	/**
	 * Starts the location service and opens the summary with the last timer and the login message
	 * as extras; finishing first leaves no way back to this screen.
	 */
	private void showMainMenu() {
        this.startService(new Intent(this, LocationCoordinatorService.class));

		Intent intent = new Intent(LoginActivity.this, SummaryActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("timers", mResponse.getHumanReadableLastTimer());
		intent.putExtra("notes", mResponse.getMessage());
		finish();
		this.startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// All three request codes restart the login, whatever the result code.
		switch (requestCode) {
			case LoginActivity.ADMIN_MODE_ACTIVITY_CODE:
			case ENABLE_GPS_ACTIVITY_CODE:
            case LOGIN_FORM_REQUEST_CODE:
				restartLoginScreen();
		}
	}

	/**
     * Updates the app through its store listing.
	 */
	private void doUpdate() {
		updateGP();
	}

	private void updateGP() {
		final String appPackageName = "com.quabelix.android";

        // Opens the app's store listing by package name, then closes this screen.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName));
            startActivity(intent);
        finish();
    }
    
	/**
	 * Starts the direct download flow in Updater.
	 */
	private void updateInternal() {
		new Updater().start();
	}

	private void onLoginSuccess() {
		// When the API is unavailable nothing is requested and the progress screen stays.
		if (isApiAvailable())
			getApi().requestPicturesTags(this);
	}

	private void onLoginFormRequest() {
		// Its result is handled by onActivityResult, which restarts the login.
		startActivityForResult(LoginFormActivity.createIntent(this), LOGIN_FORM_REQUEST_CODE);
	}

	/**
	 * Download listener: start shows a progress dialog and begins the request; onStreamStarted
	 * sizes the progress bar and chooses a chunk size; onChunkProcessed writes each chunk to a
	 * private file; onStreamCompleted closes it and launches the installer; onError closes it and
	 * shows DLG_UPDATE_ERROR.
	 */
	private class Updater implements ServerTalk.StreamRequestListener {
		private boolean mDeterminate;
		private File mFile;
		private int mDownloadCount;
		private ProgressDialog mDownloadProgress;
		private BufferedOutputStream mOutFile;

		public void start() {
			// Drops any earlier download so a stale package can't be reused.
			deleteFile("update.apk");
			runOnUiThread(new Runnable() {
				public void run() {
					mDownloadProgress = new ProgressDialog(
							LoginActivity.this);
					mDownloadProgress.setTitle("");
					mDownloadProgress.setMessage(getResources().getString(
							R.string.requesting_update_archive));
					mDownloadProgress
							.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mDownloadProgress.setIndeterminate(true);
					mDownloadProgress.setOwnerActivity(LoginActivity.this);
					mDownloadProgress.setCancelable(false);
					mDownloadProgress.show();

					// Begun only after the dialog exists, so callbacks that touch
					// mDownloadProgress find it set.
					getApi().beginSimpleFileDownoad(
							Updater.this,
							"https://updates.example/crm/crm-fs-mobile.apk");
				}
			});
		}

		public boolean onChunkProcessed(byte[] buffer, int size) {
			// The output file is opened lazily on the first chunk with a 32 KiB buffer; mFile is
			// kept for the installer URI.
			if (mOutFile == null) {
				mFile = getFileStreamPath("update.apk");
				try {
					mOutFile = new BufferedOutputStream(
							openFileOutput("update.apk",
									Context.MODE_PRIVATE), 32 * 1024);
				} catch (Exception ex) {
					RB.handledException(ex);

					// Returns true on any open or write failure and false after a successful
					// write.
					return true;
				}
			}

			try {
				mOutFile.write(buffer, 0, size);
			} catch (Exception ex) {
				return true;
			}
			// Progress is advanced only when the total length is known; mDownloadCount sums the
			// bytes written.
			if (mDeterminate) {
				mDownloadCount += size;
				runOnUiThread(new Runnable() {
					public void run() {
						mDownloadProgress.setProgress(mDownloadCount);
					}
				});
			}

			return false;
		}

		public void onStreamCompleted(ServerTalk.ResponseContent content) {
			closeFile();
			runOnUiThread(new Runnable() {
				public void run() {
					GuiUtils.dismissSafe(mDownloadProgress);

					Intent intent_up = new Intent(Intent.ACTION_VIEW);
					// The authority string must match the FileProvider declared for the app, or
					// getUriForFile throws.
					Uri asset = FileProvider.getUriForFile(LoginActivity.this, "com.quabelix.android.provider", mFile);
					intent_up.setDataAndType(asset, "application/vnd.android.package-archive");
					intent_up.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					List<ResolveInfo> resolvedIntentActivities = getPackageManager().
							queryIntentActivities(intent_up, PackageManager.MATCH_DEFAULT_ONLY);
					for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
						// On API 19 a persistable permission is taken; on other levels read and
						// write are granted to every package that can handle the install intent.
						if (Build.VERSION.SDK_INT != 19) {
							String packageName = resolvedIntentInfo.activityInfo.packageName;
							grantUriPermission(packageName, asset, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						} else {
							getContentResolver().takePersistableUriPermission(asset,Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						}
					}
					// setFlags replaces the earlier NEW_TASK flag with this full set, including
					// the grant flags.
					intent_up.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_GRANT_READ_URI_PERMISSION |
							Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					startActivity(intent_up);
				}
			});
		}

		public void onError(boolean isCancel) {
			closeFile();
			GuiUtils.dismissSafe(mDownloadProgress);
			GuiUtils.showSafeDialog(LoginActivity.this, DLG_UPDATE_ERROR);
		}

		public int onStreamStarted(ServerTalk.WebApiMethod method, long total) {
			// A total of zero or less means unknown length, so the bar stays indeterminate.
			mDeterminate = (total > 0);
			runOnUiThread(new Runnable() {
				public void run() {
					if (mDeterminate) {
						mDownloadProgress.setIndeterminate(false);
						mDownloadProgress.setMax((int) total);
						mDownloadProgress
								.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						mDownloadProgress.setProgress(0);
					}
					mDownloadProgress.setMessage(getResources().getString(
							R.string.downloading_update_archive));
				}
			});

			// Chunk size is half the total above 32 KiB, otherwise 16 KiB. Example: 1,000,000
			// bytes gives 500,000; 20,000 bytes gives 16,384.
			return (total > 32 * 1024) ? (int) (total / 2) : 16 * 1024;
		}

		/**
		 * Closing flushes the buffered bytes; close errors are swallowed so error and completion
		 * paths go on.
		 */
		private void closeFile() {
			try {
				if (mOutFile != null)
					mOutFile.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * The message travels in the arguments so it survives recreation. However the dialog is
	 * dismissed, the login goes on to the picture-tag request.
	 */
	public static final class NotificationDialogFragment extends DialogFragment {
		private static final String KEY_MESSAGE = "message";

		public static NotificationDialogFragment createInstance(String message) {
			Bundle args = new Bundle();
			args.putString(KEY_MESSAGE, message);

			NotificationDialogFragment instance = new NotificationDialogFragment();
			instance.setArguments(args);
			instance.setCancelable(true);
			
			return instance;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(this.getActivity())
					.setTitle(getResources().getString(R.string.new_notification))
					.setMessage(getArguments().getString(KEY_MESSAGE))
					.setPositiveButton(getResources().getString(R.string.proceed), null)
					.create();
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			// Caught so a detached fragment or a different host activity can't crash the
			// dismissal.
			try {
				((LoginActivity) getActivity()).onLoginSuccess();
			} catch (Exception e) {
				RB.handledException(e);
			}
		}
	}

	/**
	 * Asked after a failed login: the positive button opens the login form and the negative one
	 * shows DLG_ERROR. Cancelling it leaves the progress screen with nothing started.
	 */
	public final static class LoginQuestionDialogFragment extends DialogFragment {

        public static LoginQuestionDialogFragment createInstance() {
            Bundle args = new Bundle();

            LoginQuestionDialogFragment instance = new LoginQuestionDialogFragment();
            // An empty argument bundle; this dialog needs no parameters.
            instance.setArguments(args);
            instance.setCancelable(true);

            return instance;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getContext();
            final String proceedMessage = context.getString(R.string.login_required);

            return new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.login_form_title))
                    .setMessage(proceedMessage)
                    .setPositiveButton("Login Form", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                ((LoginActivity) getActivity())
                                        .onLoginFormRequest();
                            } catch (Exception e) {
                                RB.handledException(e);
                            }
                        }
                    })
                    .setNegativeButton("Use Device Credentials", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Goes to the connection dialog, which shows the server's message when
                            // the failed response carried one.
                            GuiUtils.showSafeDialog(((LoginActivity) getActivity()), DLG_ERROR);
                        }
                    })
                    .create();
        }
	}
}
