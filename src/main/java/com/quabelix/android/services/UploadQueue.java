/*
 * Applies changes to the upload queue database one intent at a time on the IntentService worker
 * thread: inserting a new request, marking one by UUID as attempted, completed or failed, deleting
 * completed records, or resetting failed ones. It can also copy the database file and queue that
 * copy as an upload. A partial wake lock and the database are held from onCreate until onDestroy.
 * New and reset requests start FileUploader, which uploads whatever records are pending.
 */
package com.quabelix.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import androidx.core.content.FileProvider;

import com.quabelix.android.MyApplication;
import com.quabelix.android.RB;
import com.quabelix.android.helpers.FileHelper;
import com.quabelix.android.helpers.FsLogger;
import com.quabelix.android.helpers.IOHelper;
import com.quabelix.android.helpers.NameValuePair;

import java.io.File;
import java.util.UUID;

import org.json.JSONArray;

public class UploadQueue extends IntentService {

    /**
     * Wraps a database failure as the single checked type that the handlers here catch.
     */
    public static class DBException extends Exception {
        public DBException(Throwable cause) {
            super(cause);
        }
    }

    private static final String TAG = UploadQueue.class.getSimpleName();

    /**
     * 5000 ms.
     */
    private static final int UPLOAD_QUEUE_CHECK_PERIOD = 1000*5; //5 sec.

    public final static String KEY_UPLOAD_REQUEST = MyApplication.APP_PACKAGE + ".upload_request";
    public final static String KEY_UUID = MyApplication.APP_PACKAGE + ".uuid";
    public final static String KEY_BOOL_IS_FATAL = MyApplication.APP_PACKAGE + ".is_fatal";
    public final static String KEY_STRING_ERROR = MyApplication.APP_PACKAGE + ".error_reason";

    public static final String ACTION_START_UPLOAD = MyApplication.APP_PACKAGE + ".action_start_upload";
    public static final String ACTION_MARK_ATTEMPT = MyApplication.APP_PACKAGE + ".action_mark_attempt";
    public static final String ACTION_MARK_ERROR = MyApplication.APP_PACKAGE + ".action_mark_error";
    public static final String ACTION_MARK_COMPLETED = MyApplication.APP_PACKAGE + ".action_mark_completed";
    public static final String ACTION_DELETE_COMPLETED = MyApplication.APP_PACKAGE + ".action_delete_completed";
    public static final String ACTION_RESET_FAILED = MyApplication.APP_PACKAGE + ".action_reset_failed_uploads";
    public static final String ACTION_UPLOAD_DATABASE = MyApplication.APP_PACKAGE + ".action_upload_internal_database";

    private UploadQueueDatabase mDB;
    private PowerManager.WakeLock mWakeLock;

    public UploadQueue() {
        super(TAG);
        // If the process dies before onHandleIntent returns, the system delivers the same intent
        // again, so a request is not lost before it reaches the database.
        setIntentRedelivery(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Keeps the CPU running until the queued intents are handled; onDestroy releases it after
        // the queue is drained.
        mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mWakeLock.acquire();

        // Paired with the close call in onDestroy.
        mDB = UploadQueueDatabase.requestInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDB.close();
        mWakeLock.release();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_START_UPLOAD.equals(action)) {
            final FileUploadRequest req = intent.getParcelableExtra(KEY_UPLOAD_REQUEST);
            if (req == null) {
                return;
            }

            String woId = null;
            String timeSheetId = null;

            // Only upload_file requests are scanned, and the ids found are used only in the log
            // entries.
            if ("upload_file".equals(req.droidAction)) {
                for (NameValuePair param : req.getParams()) {
                    if ("link_person_wo_id".equals(param.getName())) {
                        woId = param.getValue();
                    } else if ("time_sheet_id".equals(param.getName())) {
                        timeSheetId = param.getValue();
                    }
                }

                // A missing time sheet id shows as null, e.g. "lpwo=42,timesheetid=null".
                if (woId != null) {
                    String data = "lpwo=" + woId + ",timesheetid=" + timeSheetId;
                    FsLogger.getInstance().logSignatureFunnel("upload_request_saving", data);
                }
            }

            // The saving entry is logged before the insert and the saved entry after it, so a
            // saving entry with no saved entry marks an insert that failed.
            try {
                mDB.insertRequest(req);

                if (woId != null) {
                    String data = "lpwo=" + woId + ",timesheetid=" + timeSheetId;
                    FsLogger.getInstance().logSignatureFunnel("upload_request_saved", data);
                }
            } catch (DBException e) {
                // The inner catch keeps a logging failure from leaving the handler; the finally
                // block runs whether the insert succeeded or not.
                try {
                    FsLogger.getInstance().LogHandledException(e, req.toString());
                } catch (Exception ignored) {
                }
            } finally {
                // Start FileUploader here. If there's any request on DB,
                // it will be uploaded by FileUploader.
                startService(new Intent(this, FileUploader.class));

                // Also asks FileUploader for another check UPLOAD_QUEUE_CHECK_PERIOD ms later.
                FileUploader.scheduleUploadCheck(UPLOAD_QUEUE_CHECK_PERIOD);
            }
        } else if (ACTION_MARK_ATTEMPT.equals(action)) {
            // The sender must put a UUID string under KEY_UUID; only DBException is caught here.
            final UUID uuid = UUID.fromString(intent.getStringExtra(KEY_UUID));

            try {
                mDB.markNextAttempt(uuid);
            } catch (DBException e) {
                RB.handledException(e);
            }
        } else if (ACTION_MARK_COMPLETED.equals(action)) {
            final UUID uuid = UUID.fromString(intent.getStringExtra(KEY_UUID));

            try {
                mDB.markCompleted(uuid);
            } catch (DBException e) {
                RB.handledException(e);
            }
        } else if (ACTION_MARK_ERROR.equals(action)) {
            final UUID uuid = UUID.fromString(intent.getStringExtra(KEY_UUID));
            final String errorReason = intent.getStringExtra(KEY_STRING_ERROR);
            // Without the extra, the error is treated as not fatal.
            final boolean isFatal = intent.getBooleanExtra(KEY_BOOL_IS_FATAL, false);

            try {
                mDB.markError(uuid, errorReason, isFatal);
            } catch (DBException e) {
                RB.handledException(e);
            }
        } else if (ACTION_DELETE_COMPLETED.equals(action)) {
            // With a UUID only that completed record is deleted; without one, all completed
            // records are.
            if (intent.hasExtra(KEY_UUID)) {
                final UUID uuid = UUID.fromString(intent.getStringExtra(KEY_UUID));

                try {
                    mDB.deleteCompletedUpload(uuid);
                } catch (DBException e) {
                    RB.handledException(e);
                }
            } else {
                try {
                    mDB.deleteCompletedUploads();
                } catch (DBException e) {
                    RB.handledException(e);
                }
            }
        } else if (ACTION_RESET_FAILED.equals(action)) {
            // With a UUID only that failed upload is reset; without one, all of them are.
            if (intent.hasExtra(KEY_UUID)) {
                final UUID uuid = UUID.fromString(intent.getStringExtra(KEY_UUID));

                try {
                    mDB.resetFailedUpload(uuid);
                } catch (DBException e) {
                    RB.handledException(e);
                }
            } else {
                try {
                    mDB.resetFailedUploads();
                } catch (DBException e) {
                    RB.handledException(e);
                }
            }
            // The reset uploads are tried again by FileUploader, as for a new upload.
            startService(new Intent(this, FileUploader.class));
        } else if (ACTION_UPLOAD_DATABASE.equals(action)) {
            // Each copy gets a random name, so repeated snapshots do not overwrite one another.
            final File internalDBFile = UploadQueueDatabase.getDBFile();
            final File dbCopyFile = new File(FileHelper.getCLMAppDataSubDirectory("db_uploads"),
                    UUID.randomUUID().toString() + ".sqlite");

            try {
                // The upload is queued only when copyFile returns a positive value.
                if (IOHelper.copyFile(internalDBFile, dbCopyFile) > 0) {
                    String signatures = null;

                    try {
                        // Collects the names of plain files in the signatures directory as JSON
                        // array text; on any failure signatures stays null and the database upload
                        // still goes ahead.
                        final JSONArray list = new JSONArray();
                        for (File sigDir : FileHelper.getAppSignaturesDirectory().listFiles()) {
                            if (!sigDir.isDirectory()) {
                                list.put(sigDir.getName());
                            }
                        }
                        signatures = list.toString();
                    } catch (Exception ex) {
                        RB.handledException(ex);
                    }

                    // A FileProvider content URI under this authority exposes the copy; the
                    // authority must match a provider declared for the app.
                    final Uri dbUri = FileProvider.getUriForFile(MyApplication.getInstance(),
                            "com.quabelix.android.provider", dbCopyFile);

                    FileUploadRequest.createDbUpload(dbUri, signatures).scheduleUpload();
                }
            } catch (Exception ex) {
                RB.handledException(ex);
            }
        }
    }

    /**
     * Queues the database snapshot action on this service.
     */
    public static void uploadInternalDatabase() {
        MyApplication.getInstance().startService(new Intent(MyApplication.getInstance(), UploadQueue.class)
                .setAction(UploadQueue.ACTION_UPLOAD_DATABASE));
    }
}
