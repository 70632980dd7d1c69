package com.quabelix.android.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quabelix.android.MyApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * This is simple local db which stores data about failed or postponed upload requests
 */

public final class UploadQueueDatabase extends SQLiteOpenHelper {
    private static final String UPLOAD_QUEUE_DATABASE = "UploadQueueDatabase";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE = "upload_queue";
    private static final String C_UUID = "uuid";
    private static final String C_CREATED = "created_at";
    private static final String C_LAST_ATTEMPT = "last_attempt";
    private static final String C_ATTEMPTS = "attempts";
    private static final String C_LAST_ERROR = "last_error";
    private static final String C_UPLOAD_REQUEST = "upload_request";
    private static final String C_COMPLETED = "completion_status";
    /**
     * Order must match the column indexes read by the QueueItem constructor (0 = created_at … 5 =
     * completion_status); uuid is not selected, so a QueueItem does not carry its row key.
     */
    private static final String[] Q_COLS = new String[] {C_CREATED, C_LAST_ATTEMPT, C_ATTEMPTS, C_LAST_ERROR, C_UPLOAD_REQUEST, C_COMPLETED};


    private static final String WHERE_COMPLETED = C_COMPLETED + "= 1";
    private static final String WHERE_NOT_COMPLETED = "(" + C_COMPLETED + " = 0)";
    private static final String WHERE_COMPLETED_AND_UUID = WHERE_COMPLETED + " AND " + C_UUID + "=?";
    private static final String WHERE_UUID = C_UUID + "=?";
    /**
     * The counter is incremented inside SQL instead of being read and written back. Arguments bind
     * in order: the attempt time first, then the uuid.
     */
    private static final String SQL_MARK_ATTEMPT = "UPDATE " + TABLE + " SET " + C_ATTEMPTS + "=" + C_ATTEMPTS + " + 1, " + C_LAST_ATTEMPT + "= ? WHERE " + WHERE_UUID;

    public static final String ACTION_DATABASE_UPDATED = MyApplication.APP_PACKAGE  + ".action_upload_database_updated";
    /**
     * Rows with 30 or more attempts count as exceeded, both in isAttemptsExceeded and in the reset
     * queries below.
     */
    private static final int MAX_ATTEMPTS = 30;
    private static final String WHERE_ATTEMPTS_EXCEED = C_ATTEMPTS + " >= " + MAX_ATTEMPTS;
    private static final String WHERE_NOT_COMPLETED_AND_ATTEMPTS_EXCEED = WHERE_NOT_COMPLETED + " AND " + WHERE_ATTEMPTS_EXCEED;
    private static final String WHERE_NOT_COMPLETED_AND_ATTEMPTS_EXCEED_AND_UUID = WHERE_NOT_COMPLETED_AND_ATTEMPTS_EXCEED + " AND " +  WHERE_UUID;
    /**
     * uuid is UNIQUE, so inserting the same request twice makes insertOrThrow fail, which surfaces
     * as DBException.
     */
    private static final String SQL_CREATE = "CREATE TABLE " + TABLE + "(" +
                C_UUID + " TEXT UNIQUE NOT NULL, "  +
                C_ATTEMPTS + " INTEGER DEFAULT 0, " +
                C_CREATED + " INTEGER NOT NULL, " +
                C_LAST_ATTEMPT + " INTEGER DEFAULT 0, " +
                C_LAST_ERROR + " TEXT, " +
                C_COMPLETED + " INTEGER DEFAULT 0, " +
                C_UPLOAD_REQUEST + " BLOB NOT NULL)"
            ;

    public final static class QueueItem implements Comparable<QueueItem> {

           public final int attempts;
           public final long createdAt;
           public final long lastAttempt;
           public final String lastError;
           public final boolean isCompleted;

           public final FileUploadRequest request;

           /**
            * A final error is a completed row that still holds a message, which only markError
            * with completed=true produces.
            */
           public boolean isFinalError() {
                     return isCompleted && !TextUtils.isEmpty(lastError);
                 }

           public boolean isFinalSuccess() {
                    return isCompleted && TextUtils.isEmpty(lastError);
                 }

           public boolean isAttemptsExceeded() {
                    return attempts >= MAX_ATTEMPTS;
                }

           /**
            * Reads columns by position, so it depends on the Q_COLS order. A blob that
            * FileUploadRequest cannot parse throws IOException.
            */
           private QueueItem(Cursor c) throws IOException {
                     createdAt = c.getLong(0);
                     lastAttempt = c.getLong(1);
                     attempts = c.getInt(2);
                     if (c.isNull(3))
                               lastError = null;
                     else
                               lastError = c.getString(3);

                     request = new FileUploadRequest(c.getBlob(4));
                     isCompleted = c.getInt(5) == 1;
                 }

           /**
            * Sorts the most recent last_attempt first. Rows never attempted keep the default 0 and
            * sort last.
            */
           @Override
           public int compareTo(UploadQueueDatabase.QueueItem queueItem) {
                     if (queueItem.lastAttempt < lastAttempt)
                               return -1;
                     else if (lastAttempt < queueItem.lastAttempt)
                               return 1;
                     return 0;
                 }
       }

    private static UploadQueueDatabase instance;
    private static int referenceCounter;
    private final Context mContext;

    private static String[] where(UUID uuid) {
        return new String[] {uuid.toString()};
    }

    private void notifyUpdated()  {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_DATABASE_UPDATED));
    }

    /**
     * Reference-counted singleton: every call must be balanced by one close(), or the database
     * stays open.
     */
    public static synchronized UploadQueueDatabase requestInstance() {
        if (instance == null)
            instance = new UploadQueueDatabase(MyApplication.getInstance());
        referenceCounter++;
        return instance;
    }

    /**
     * Closes the helper only when the last holder releases it. Calls made while the count is
     * already zero are ignored.
     */
    @Override
    public void close() {
        synchronized (UploadQueueDatabase.class) {
            if (referenceCounter > 0) {
                referenceCounter--;
                if (referenceCounter == 0) {
                    super.close();
                    instance = null;
                }
            }
        }
    }

    private UploadQueueDatabase(Context c) {
        super(c, UPLOAD_QUEUE_DATABASE, null, DATABASE_VERSION);
        mContext = c;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE);
    }

    /**
     * The update broadcast is sent from finally, so listeners are notified even when the insert
     * fails.
     */
    public void insertRequest(FileUploadRequest request) throws UploadQueue.DBException {
        try {
        ContentValues cv = new ContentValues();
        cv.put(C_UUID, request.uuid.toString());
        cv.put(C_CREATED, System.currentTimeMillis());
        cv.put(C_UPLOAD_REQUEST, request.toByteArray());

        getWritableDatabase().insertOrThrow(TABLE, null, cv);
        } catch (RuntimeException e) {
            throw new UploadQueue.DBException(e);
        } finally {
            notifyUpdated();
        }
    }

    public void markNextAttempt(UUID fileID) throws UploadQueue.DBException {
        try {
            getWritableDatabase().execSQL(SQL_MARK_ATTEMPT, new Object[] {System.currentTimeMillis(), fileID.toString()});
        } catch (RuntimeException e) {
            throw new UploadQueue.DBException(e);
        } finally {
            notifyUpdated();
        }
    }

    /**
     * Without completed the row stays pending and keeps retrying with the message recorded. With
     * completed it becomes a final error.
     */
    public void markError(UUID fileID, String message, boolean completed) throws UploadQueue.DBException {
        try {
            ContentValues cv = new ContentValues();
            cv.put(C_LAST_ERROR, message);

            if (completed)
                cv.put(C_COMPLETED, 1);

            getWritableDatabase().update(TABLE, cv, WHERE_UUID, where(fileID));
        } catch (RuntimeException e) {
            throw new UploadQueue.DBException(e);
        } finally {
            notifyUpdated();
        }
    }

    /**
     * Clearing last_error is what makes isFinalSuccess true for this row.
     */
    public void markCompleted(UUID fileID) throws UploadQueue.DBException {
        try {
            ContentValues cv = new ContentValues();
            cv.put(C_COMPLETED, 1);
            cv.putNull(C_LAST_ERROR);

            getWritableDatabase().update(TABLE, cv, WHERE_UUID, where(fileID));
        } catch (RuntimeException e) {
            throw new UploadQueue.DBException(e);
        } finally {
            notifyUpdated();
        }
    }

    public void deleteCompletedUploads() throws UploadQueue.DBException {
        try {
            getWritableDatabase().delete(TABLE, WHERE_COMPLETED, null);
        } catch (RuntimeException e) {
            throw new UploadQueue.DBException(e);
        } finally {
            notifyUpdated();
        }
    }

    /**
     * Deletes the row only if it is completed; a pending row with this uuid is left in place.
     */
    public void deleteCompletedUpload(UUID fileID) throws UploadQueue.DBException {
        try {
            getWritableDatabase().delete(TABLE, WHERE_COMPLETED_AND_UUID, where(fileID));
        } catch (RuntimeException e) {
            throw new UploadQueue.DBException(e);
        } finally {
            notifyUpdated();
        }
    }

    /**
     * Only pending rows at the attempt limit get attempts set back to 0; last_error and
     * last_attempt are kept.
     */
    public void resetFailedUploads() throws UploadQueue.DBException {
        try {
            ContentValues cv = new ContentValues();
            cv.put(C_ATTEMPTS, 0);
            getWritableDatabase().update(TABLE, cv, WHERE_NOT_COMPLETED_AND_ATTEMPTS_EXCEED, null);
        } catch (RuntimeException e) {
            throw new UploadQueue.DBException(e);
        } finally {
            notifyUpdated();
        }
    }

    public void resetFailedUpload(UUID uuid) throws UploadQueue.DBException {
        try {
            ContentValues cv = new ContentValues();
            cv.put(C_ATTEMPTS, 0);
            getWritableDatabase().update(TABLE, cv, WHERE_NOT_COMPLETED_AND_ATTEMPTS_EXCEED_AND_UUID, where(uuid));
        } catch (RuntimeException e) {
            throw new UploadQueue.DBException(e);
        } finally {
            notifyUpdated();
        }
    }
    /**
     * There is no ORDER BY, so row order is unspecified; sort with QueueItem.compareTo if order
     * matters. Exception is caught so that blob parse errors are wrapped too. One bad row fails
     * the whole call.
     */
    public ArrayList<UploadQueueDatabase.QueueItem> getItems(boolean pendingOnly) throws UploadQueue.DBException {
        Cursor c = null;
        try {
            c = getWritableDatabase().query(TABLE, Q_COLS, pendingOnly ? WHERE_NOT_COMPLETED : null, null, null, null, null);
            ArrayList<UploadQueueDatabase.QueueItem> list = new ArrayList<UploadQueueDatabase.QueueItem>();
            while (c.moveToNext()) {
                list.add(new UploadQueueDatabase.QueueItem(c));
            }
            return list;
        }
        catch (Exception e) {
            throw new UploadQueue.DBException(e);
        } finally {
            if (c != null)
                c.close();
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * Returns only the path where the database file lives; it does not open or create the
     * database.
     */
    public static File getDBFile() {
        Context c = MyApplication.getInstance();
        return c.getDatabasePath(UPLOAD_QUEUE_DATABASE);
    }
}
