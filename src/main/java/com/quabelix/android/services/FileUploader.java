/*
 * Uploads queued files to the web API from a background IntentService that alarms wake up.
 * AlarmReceiver holds a short static wake lock and starts the service in the foreground.
 * onStartCommand releases that lock, and onCreate takes the service's own lock and opens the queue
 * database. The worker thread keeps calling processQueue: each pass filters items by age, time
 * since the last attempt and attempt count, then either uploads one eligible item at random
 * through processUpload or sets the next alarm. Each upload hashes the file, streams it while
 * updating a notification and sending local broadcasts, then records success or error in the
 * database.
 */
package com.quabelix.android.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.helpers.FsLogger;
import com.quabelix.android.helpers.GuiUtils;
import com.quabelix.android.helpers.IOHelper;
import com.quabelix.android.services.periodic.PeriodicReceiver;
import com.quabelix.android.widgets.FileAccessUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class FileUploader extends IntentService {
    /**
     * Static wake lock shared between AlarmReceiver, which creates and briefly acquires it, and
     * onStartCommand, which releases it once the service has the start request.
     */
    protected static PowerManager.WakeLock CPU_WAKELOCK;
    private static final String TAG = "FileUploader";
    private static final Random RANDOM = new Random();
    /**
     * An item becomes eligible only this long after its createdAt time.
     */
    private static final long MIN_CREATION_DELAY_MS = 15000L;
    /**
     * Minimum gap between two attempts on the same item, measured from lastAttempt.
     */
    private static final long MIN_ATTEMPT_DELAY_MS = 45000L;
    /**
     * Outcome codes held in the listener's AtomicInteger, or set directly for an invalid request;
     * processUpload maps each one to an error message and a retry flag.
     */
    private static final int SUCCESS = 0;
    private static final int UNFINISHED = -1;
    private static final int UPLOAD_ERROR = -2;
    private static final int INVALID_REQUEST = -3;
    /**
     * Delay before the next alarm when eligible items exist but there is no connected network.
     */
    private static final long NO_CONNECTION_SCHEDULE_MS = 60000L;

    public static final String ACTION_UPLOAD_STATUS_UPDATED =
            MyApplication.APP_PACKAGE + ".action_upload_status_updated";
    public static final String ACTION_UPLOAD_STATUS_FINISHED =
            MyApplication.APP_PACKAGE + ".action_upload_status_finished";
    public static final String KEY_UPLOAD_STATUS = MyApplication.APP_PACKAGE + ".upload_status_p";

    /**
     * The check is attempts > MAX_ATTEMPTS, so an item with exactly 30 recorded attempts is still
     * tried; from 31 on it is skipped.
     */
    public static final int MAX_ATTEMPTS = 30;


    private PowerManager.WakeLock mWakeLock;
    private UploadQueueDatabase mDB;
    private volatile NotificationManager mNotificationManager;
    /**
     * Lets startForeground with the upload notification run only once per service instance, on the
     * first upload.
     */
    private volatile boolean mForegroundModeStarted;
    private Handler mHandler;
    /**
     * Once set, later intents handled by this instance do nothing, and onDestroy sets a 5-second
     * alarm so a new instance tries again.
     */
    private volatile boolean mScheduleOnDestroy;

    public FileUploader() {
        super(TAG);
        // If the process dies while onHandleIntent is still running, the system delivers the start
        // intent again.
        setIntentRedelivery(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Held for the whole life of this instance and released in onDestroy, so the CPU stays
        // awake across the queue loop.
        mWakeLock.acquire();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        PeriodicReceiver.startForegroundWithNotification(this);
        mDB = UploadQueueDatabase.requestInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDB.close();
        mWakeLock.release();
        // The restart alarm is set after the database and wake lock are released; the 5 s delay
        // leaves time for this instance to finish shutting down.
        if (mScheduleOnDestroy) {
            scheduleFor(5000L);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This lock was acquired with a 3 s timeout and is not reference counted, so one release
        // clears it even if several alarms acquired it.
        if (CPU_WAKELOCK != null) {
            CPU_WAKELOCK.release();
        }
        // Repeated on every start, not only in onCreate, because AlarmReceiver launches each start
        // through startForegroundService.
        PeriodicReceiver.startForegroundWithNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!mScheduleOnDestroy) {
            try {
                // Each true result means one upload was attempted, so the queue is filtered again
                // with fresh times. The loop ends when nothing is eligible, there is no network,
                // or a database error occurs.
                while (processQueue()) {
                    // let it work
                }
            } catch (UltimateRestartException e) {
                mScheduleOnDestroy = true;
            }
        }
    }

    private boolean processQueue() {
        try {
            // Items that are not ready are removed from this list, so after the loop it holds only
            // the upload candidates.
            List<UploadQueueDatabase.QueueItem> items = mDB.getItems(true);
            if (items.size() > 0) {
                long now = System.currentTimeMillis();
                boolean nothingToSchedule = true;
                long delayForAttempt = MIN_ATTEMPT_DELAY_MS;
                long delayForFileCreation = MIN_CREATION_DELAY_MS;
                boolean deleteItem;
                boolean exhausted;
                Iterator<UploadQueueDatabase.QueueItem> itemsIter = items.iterator();
                while (itemsIter.hasNext()) {
                    UploadQueueDatabase.QueueItem item = itemsIter.next();
                    // Exhausted items are always dropped, and the time checks are skipped for
                    // them.
                    deleteItem = exhausted = item.attempts > MAX_ATTEMPTS;
                    if (!exhausted) {
                        long delta = now - item.createdAt;
                        // Example: an item created 10 000 ms ago gives 15 000 − 10 000 = 5 000 ms
                        // until it is ready. The Math.min keeps the smallest wait over all skipped
                        // items.
                        if (delta < MIN_CREATION_DELAY_MS) {
                            delayForFileCreation = Math.max(0L, Math.min(delayForFileCreation, MIN_CREATION_DELAY_MS - delta));
                            deleteItem = true;
                        } else if ((delta = now - item.lastAttempt) < MIN_ATTEMPT_DELAY_MS) {
                            delayForAttempt = Math.max(0L, Math.min(delayForAttempt, MIN_ATTEMPT_DELAY_MS - delta));
                            deleteItem = true;
                        }
                    }
                    if (deleteItem) {
                        itemsIter.remove();
                    }
                    // Becomes false at the first item that is not exhausted and stays false. So it
                    // remains true only when every queued item has used up its attempts, and then
                    // no alarm is set.
                    if (nothingToSchedule) {
                        nothingToSchedule = exhausted;
                    }
                }
                int nextIndex = items.size();
                if (nextIndex > 0) {
                    if (isNetworkAvailable()) {
                        // A random pick keeps one item that keeps failing from always being
                        // retried ahead of the others.
                        processUpload(items.get(RANDOM.nextInt(nextIndex)).request);
                        return true;
                    } else {
                        // Returning false ends the loop; the alarm wakes the service again in one
                        // minute.
                        scheduleFor(NO_CONNECTION_SCHEDULE_MS);
                    }
                } else if (!nothingToSchedule) {
                    // Example: waits of 3 000 ms for creation and 40 000 ms for an attempt give
                    // min 3 000, which is raised to the 5 000 ms floor.
                    long delay = Math.min(delayForFileCreation, delayForAttempt);
                    delay = Math.max(5000L, delay);
                    scheduleFor(delay);
                }
            }
        } catch (UploadQueue.DBException e) {
            // On a database error nothing is scheduled, and processQueue returns false.
            FsLogger.getInstance().LogHandledException(e);
        }
        return false;
    }

    private void scheduleFor(long delay) {
        scheduleFor(this, delay);
    }

    /**
     * Every call builds the same broadcast PendingIntent with request code 0, so AlarmManager
     * replaces any earlier alarm instead of adding another.
     */
    private static void scheduleFor(Context context, long delay) {
        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // kitkat adjusts all inexact alarms, so "exact" must be used to ensure alarm execution at optimized time
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, alarmPendingIntent);
        } else {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, alarmPendingIntent);
        }
    }

    /**
     * Static entry point that schedules a queue check from the application context without a
     * running service.
     */
    public static void scheduleUploadCheck(long delay) {
        Context ctx = MyApplication.getInstance();
        scheduleFor(ctx, delay);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means no connection at all.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private static void logSignature(String signature, String eventTag) {
        if (!TextUtils.isEmpty(eventTag)) {
            TextUtils.isEmpty(signature);
        }
    }

    /**
     * Runs one upload on the worker thread from start to end. It records the attempt, hashes the
     * file, streams it through the ServerTalk executor, then writes the result to the database,
     * updates the notification, and always broadcasts ACTION_UPLOAD_STATUS_FINISHED.
     */
    private void processUpload(FileUploadRequest request) {
        final String signature = request.getSignatureEventLabel();
        logSignature(signature, "fu_next_request_attempt");
        String serverUrl = ServerTalk.getApiURL(this);
        if (TextUtils.isEmpty(serverUrl)) {
            logSignature(signature, "fu_web_api_failure");
            // Caught in onHandleIntent, which ends the run and lets onDestroy reschedule. The
            // attempt is not recorded and the item is left unchanged.
            throw new UltimateRestartException();
        }

        if (!mForegroundModeStarted) {
            Notification pendingNtf = new NotificationCompat.Builder(this, "Crm App")
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(android.R.drawable.stat_sys_upload)
                    .setContentTitle(getString(R.string.uploading))
                    .setContentIntent(PendingIntent.getBroadcast(this, 0, new Intent(), 0))
                    .build();
            startForeground(R.id.ntf_file_uploader, pendingNtf);
            mForegroundModeStarted = true;
        }

        try {
            // Done before any file work. A failure here is only logged, and the upload still goes
            // ahead.
            mDB.markNextAttempt(request.uuid);
        } catch (UploadQueue.DBException e) {
            RB.handledException(e);
        }
        // Notification id: the UUID's low 64 bits cast to int, so its low 32 bits. The progress
        // and finished notifications share it, so each one replaces the last.
        final int ntfId = (int) request.uuid.getLeastSignificantBits();
        // Holds either an Integer outcome code or the Exception that ended the attempt; the
        // branches below tell the two apart.
        Object result;
        File fl;
        BufferedInputStream bis = null;
        MD5Result md5r;
        try {
            logSignature(signature, "fu_request_validation");
            if (request.isValid()) {
                Uri uri = request.getFileUri();
                String name = FileAccessUtils.getFileName(uri);
                if (name == null) {
                    RB.debug("uploading, name is null for uri: " + uri.toString());
                }
                String path = FileAccessUtils.getPathFromUri(MyApplication.getInstance(), uri);
                if (path == null) {
                    RB.debug("uploading, path is null for name: " + name + "uri: " + uri.toString());
                }
                // A null path makes this constructor throw NullPointerException. It is caught
                // below and recorded as an unknown error that cannot be retried.
                fl = new File(path);

                logSignature(signature, "fu_request_validation_success");
                logSignature(signature, "fu_request_md5_calc");
                try {
                    try {
                        // The file is read once here to get its digest and byte count, and read
                        // again below for the upload. The count from here is the stream length
                        // given to the executor.
                        md5r = calculateMD5(fl);
                    } catch (Exception e) {
                        logSignature(signature, "fu_request_md5_failure");
                        throw e;
                    }
                    logSignature(signature, "fu_request_md5_success");

                    // The digest goes to the server as lowercase hex in the request's md5
                    // parameter.
                    request.addParam("md5", toHexString(md5r.md5));
                    InputStream is = new FileInputStream(fl);
                    bis = new BufferedInputStream(is, 256 * 1024);
                    // Starts at UPLOAD_ERROR, so if the executor returns without calling
                    // onStreamCompleted, the attempt counts as an error. The AtomicInteger lets
                    // the anonymous listener set a value that this method reads after run().
                    final AtomicInteger statusCode = new AtomicInteger(UPLOAD_ERROR);
                    ServerTalk.StreamRequestListener listener = new ServerTalk.StreamRequestListener() {
                        private int fileLength;
                        private int progress;

                        @Override
                        public int onStreamStarted(ServerTalk.WebApiMethod method, long streamLength) {
                            fileLength = (int) streamLength;
                            notifyUploading(ntfId, request.description, fileLength, 0);
                            notifyUpdateProgress(request.uuid, fileLength, progress);
                            // Value handed back to the executor once the stream starts: 32 KiB.
                            return 32 * 1024;
                        }

                        @Override
                        public void onStreamCompleted(@Nullable ServerTalk.ResponseContent result) {
                            // Only a non-null response with an OK status counts as success; any
                            // other completed response is UNFINISHED.
                            if (result != null && result.isStatusOK()) {
                                statusCode.set(SUCCESS);
                                // try to delete the file, it's no longer needed
                                try {
                                    // The local file is deleted only after a successful upload; a
                                    // failed delete is logged and does not change the result.
                                    fl.delete();
                                } catch (Exception e) {
                                    RB.handledException(e);
                                }
                            } else {
                                statusCode.set(UNFINISHED);
                            }
                        }

                        @Override
                        public void onError(boolean httpError) {
                            statusCode.set(UPLOAD_ERROR);
                        }

                        @Override
                        public boolean onChunkProcessed(byte[] chunk, int bytesRead) {
                            progress += bytesRead;
                            notifyUploading(ntfId, request.description, fileLength, progress);
                            notifyUpdateProgress(request.uuid, fileLength, progress);
                            return false;
                        }
                    };
                    // max 0 shows an indeterminate progress bar with no percent until
                    // onStreamStarted reports the length.
                    notifyUploading(ntfId, request.description, 0, 0);
                    logSignature(signature, "fu_request_upload_started");
                    Runnable radial = ServerTalk.DirectWebApi.getFileUploadExecutor(
                            this, serverUrl, listener, request.droidAction, bis, md5r.streamLength,
                            name, "application/octet-stream", request.getParams());
                    // Runs in place on this worker thread, so the listener callbacks have all
                    // fired by the time statusCode is read.
                    radial.run();
                    result = statusCode.get();
                } finally {
                    // Closes the upload stream whether the upload ended normally or with an
                    // exception.
                    IOHelper.close(bis);
                }
            } else {
                logSignature(signature, "fu_request_validation_failure");
                result = INVALID_REQUEST;
            }
        } catch (Exception e) {
            // Any exception from URI resolution, hashing or uploading becomes the result, so it
            // reaches the error handling below.
            result = e;
        }
        try {
            if (result instanceof Integer && (int) result == SUCCESS) {
                logSignature(signature, "fu_request_upload_success");
                notifyUploadFinished((int) request.uuid.getLeastSignificantBits(),
                        request.description, true);
                try {
                    mDB.markCompleted(request.uuid);
                } catch (UploadQueue.DBException e) {
                    RB.handledException(e);
                }
            } else {
                String message;
                boolean canRetry = true;
                // Retry flags by outcome: invalid request and unexpected codes keep canRetry true,
                // while UPLOAD_ERROR and UNFINISHED set it to false.
                if (result instanceof Integer) {
                    switch ((int)result) {
                        case INVALID_REQUEST:
                            message = getResources().getString(R.string.request_malformed);
                            break;
                        case UPLOAD_ERROR:
                            message = getResources().getString(R.string.disconneceted);
                            canRetry = false;
                            logSignature(signature, "fu_request_upload_error");
                            break;
                        case UNFINISHED:
                            message = getResources().getString(R.string.upload_incomplete);
                            canRetry = false;
                            logSignature(signature, "fu_request_upload_rejected");
                            break;
                        default:
                            message = getResources().getString(R.string.app_bug_contact_support);
                            logSignature(signature, "fu_request_upload_bug");
                            break;
                    }
                } else if (result instanceof FileNotFoundException) {
                    message = getResources().getString(R.string.unable_to_find_file);
                    logSignature(signature, "fu_request_file_not_found");
                } else if (result instanceof IOException) {
                    message = getResources().getString(R.string.cant_open_io_channel);
                    canRetry = false;
                    logSignature(signature, "fu_request_upload_io_error");
                } else {
                    // unknown state
                    message = getResources().getString(R.string.unknown_error);
                    canRetry = false;
                    logSignature(signature, "fu_request_upload_unknown_error");
                }
                // An exception result is also passed on to be logged with the request; Integer
                // codes pass null.
                markError(request, message, canRetry, result instanceof Integer ? null : result);
            }
            // Exceptions are reported a second time through RB, apart from the FsLogger entry made
            // in markError.
            if (result instanceof Exception) {
                RB.handledException((Exception)result, "error during upload");
            }
        } finally {
            // upload status can be consumed by the app
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_UPLOAD_STATUS_FINISHED));
        }
    }

    /**
     * Unchecked exception used to leave the queue loop and the current intent; processQueue does
     * not catch it.
     */
    static final class UltimateRestartException extends RuntimeException {
        public UltimateRestartException() {
        }
    }

    private void markError(FileUploadRequest request, String message, boolean canRetry) {
        markError(request, message, canRetry, null);
    }

    /**
     * Replaces the progress notification with a failure notice, then stores the message and retry
     * flag. A result that is not an Exception is logged as an IllegalStateException together with
     * its text.
     */
    private void markError(FileUploadRequest request, String message, boolean canRetry, Object exc) {
        notifyUploadFinished((int) request.uuid.getLeastSignificantBits(),
                    request.description, false);
        try {
            mDB.markError(request.uuid, message, canRetry);
        } catch (UploadQueue.DBException e) {
            FsLogger.getInstance().LogHandledException(e, request.toString());
        }
        if (exc != null) {
            if (exc instanceof Exception) {
                FsLogger.getInstance().LogHandledException((Exception) exc, request.toString());
            } else {
                IllegalStateException e = new IllegalStateException();
                FsLogger.getInstance().LogHandledException(e, exc.toString(), request.toString());
            }
        }
    }

    /**
     * Sends progress only inside this app through LocalBroadcastManager, as a parcelable
     * UploadStatus under KEY_UPLOAD_STATUS.
     */
    private void notifyUpdateProgress(UUID uuid, int max, int progress) {
        Intent intent = new Intent(ACTION_UPLOAD_STATUS_UPDATED);
        UploadStatus status = new UploadStatus(uuid, max, progress);
        intent.putExtra(KEY_UPLOAD_STATUS, status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void notifyUploading(int ntfId, String description, int max, int progress) {
        final RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.ntf_upload);
        contentView.setTextColor(R.id.text_view_upload_percent, GuiUtils.getNotificationContentTextColor());
        contentView.setTextColor(R.id.text_view_upload_description, GuiUtils.getNotificationTitleTextColor());
        contentView.setTextViewText(R.id.text_view_upload_description, getResources().getString(R.string.uploading2) + description);
        if (max > 0) {
            // Computed in long so large files cannot overflow. Example: 30 000 000 of 60 000 000
            // bytes gives 3 000 000 000 / 60 000 000 = 50%.
            final int percent = (int) (progress * 100L / max);
            contentView.setTextViewText(R.id.text_view_upload_percent, percent + "%");
        }
        // The bar is indeterminate only while max is 0, before the stream length is known.
        contentView.setProgressBar(R.id.progress_bar_upload, max, progress, max == 0);

        final Notification ntf = new Notification(android.R.drawable.stat_sys_upload, getResources().getString(R.string.starting_upload) + description,
                System.currentTimeMillis());
        ntf.contentView = contentView;
        ntf.contentIntent = PendingIntent.getBroadcast(this, 0, new Intent(), 0);
        // FLAG_ONLY_ALERT_ONCE keeps the per-chunk updates from alerting again; ongoing and
        // no-clear keep the user from dismissing it mid-upload.
        ntf.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(ntfId, ntf);
    }

    private void notifyUploadFinished(int ntfId, String description, boolean successful) {
        // The description is appended straight after the status string.
        String title = (successful ? getResources().getString(R.string.upload_completed) : getResources().getString(R.string.upload_failed)) + description;
        final RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.ntf_upload_finished);
        contentView.setTextColor(R.id.text_view_upload_status, GuiUtils.getNotificationTitleTextColor());
        contentView.setTextColor(R.id.text_view_upload_description, GuiUtils.getNotificationContentTextColor());
        contentView.setTextColor(R.id.text_view_upload_hint, GuiUtils.getNotificationContentTextColor());
        contentView.setTextViewText(R.id.text_view_upload_status, title);
        contentView.setTextViewText(R.id.text_view_upload_description, successful ?
                getResources().getString(R.string.file_uploaded_successfully) : getResources().getString(R.string.file_willbe_reuploaded));
        if (!successful) {
            contentView.setImageViewResource(R.id.image_view_upload_status, R.drawable.ic_error);
        }

        final Notification ntf = new Notification(successful ? android.R.drawable.stat_sys_upload_done :
                android.R.drawable.stat_notify_error, title, System.currentTimeMillis());
        ntf.contentView = contentView;
        ntf.contentIntent = PendingIntent.getBroadcast(this, 0, new Intent(), 0);
        ntf.flags = Notification.FLAG_AUTO_CANCEL;
        // Unlike the progress notification, the final one uses the default sound, vibration and
        // lights, and is cancelled when tapped.
        ntf.defaults = Notification.DEFAULT_ALL;
        mNotificationManager.notify(ntfId, ntf);
        if (successful) {
            // A success notice is removed after 15 s. mHandler was made in onCreate, so the
            // removal runs on that thread's looper.
            mHandler.postDelayed(new RemoveNotificationEvent(ntfId), 15000L);
        }
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first. Example: byte 0xA5 (−91) → v =
     * 165 → "a5". An empty array gives "".
     */
    public static String toHexString(byte[] bytes) {
        final char[] chars = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length << 1];
        int p = 0;
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xff;
            hexChars[p++] =  chars[v >>> 4];
            hexChars[p++] =  chars[v & 0x0f];
        }
        return new String(hexChars);
    }

    /**
     * Reads the whole file through a DigestInputStream and returns the bytes read together with
     * the digest. Open and read errors, such as FileNotFoundException, go to the caller.
     */
    public static MD5Result calculateMD5(File file) throws Exception {
        DigestInputStream dis = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            dis = new DigestInputStream(new BufferedInputStream(new FileInputStream(file), 256 * 1024), messageDigest);
            byte[] buffer = new byte[64 * 1024];
            int bytesRead, totalBytesRead = 0;
            // The buffer contents are not used; reading alone feeds every byte into the digest.
            while ((bytesRead = dis.read(buffer)) != -1) {
                totalBytesRead += bytesRead;
            }
            return new MD5Result(totalBytesRead, messageDigest.digest());
        } finally {
            if (dis != null) {
                try {
                    // Errors on close are ignored, so they cannot hide the result or an earlier
                    // exception.
                    dis.close();
                } catch (Exception e) {
                    //ignore
                }
            }
        }
    }

    /**
     * Pairs the byte count read while hashing with the raw MD5 digest bytes.
     */
    protected static class MD5Result {
        public final int streamLength;
        public final byte[] md5;

        public MD5Result(int streamLength, byte[] md5) {
            this.streamLength = streamLength;
            this.md5 = md5;
        }
    }

    /**
     * Delayed task that cancels one notification by id.
     */
    private static final class RemoveNotificationEvent implements Runnable {
        private final int id;

        public RemoveNotificationEvent(int id) {
            this.id = id;
        }

        @Override
        public void run() {
            try {
                // Uses the application context, so the cancel works even if the service has been
                // destroyed by then.
                NotificationManager nm = (NotificationManager) MyApplication.getInstance().getSystemService(NOTIFICATION_SERVICE);
                nm.cancel(id);
            } catch (Exception e) {
                FsLogger.getInstance().LogHandledException(e, String.valueOf(id));
            }
        }
    }

    public static final class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The wake lock is created once per process and made non-reference-counted, so
            // repeated alarms do not stack acquires.
            if (CPU_WAKELOCK == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                CPU_WAKELOCK = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                CPU_WAKELOCK.setReferenceCounted(false);
            }

            // The 3 s timeout keeps the CPU awake until the service starts; onStartCommand
            // releases it earlier if the service starts first.
            CPU_WAKELOCK.acquire(3000L);
            ContextCompat.startForegroundService(context, new Intent(context, FileUploader.class));
        }
    }

    /**
     * Progress snapshot sent in ACTION_UPLOAD_STATUS_UPDATED broadcasts: the item's UUID, the
     * total length, and the bytes sent so far.
     */
    public static class UploadStatus implements Parcelable {
        @NonNull
        public final UUID uuid;
        public final int max;
        public final int progress;

        public UploadStatus(@NonNull UUID uuid, int max, int progress) {
            this.uuid = uuid;
            this.max = max;
            this.progress = progress;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them: UUID text, max, progress.
         */
        private UploadStatus(Parcel src) {
            this.uuid = UUID.fromString(src.readString());
            this.max = src.readInt();
            this.progress = src.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The UUID travels as its string form and is parsed back with UUID.fromString.
            dest.writeString(uuid.toString());
            dest.writeInt(max);
            dest.writeInt(progress);
        }

        /**
         * Creator that the Parcelable contract needs in order to rebuild UploadStatus from the
         * intent extra.
         */
        public static final Parcelable.Creator<UploadStatus> CREATOR =
                new Parcelable.Creator<UploadStatus>() {

                    @Override
                    public UploadStatus[] newArray(int size) {
                        return new UploadStatus[size];
                    }

                    @Override
                    public UploadStatus createFromParcel(Parcel source) {
                        return new UploadStatus(source);
                    }

                };
    }
}
