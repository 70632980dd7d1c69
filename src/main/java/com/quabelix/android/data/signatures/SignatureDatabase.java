/*
 * Shares one SQLite helper for a signature table. obtain hands it out and counts each caller;
 * close drops one count, and the last close shuts the database and clears the singleton, so the
 * next obtain builds a new one. Each time the database opens, rows whose created_at is 12 hours or
 * more away from now, in either direction, are deleted. writeSignature inserts rows, and
 * querySignature fetches one by link id and timesheet id, building a SignatureEntry from columns
 * in getColumns order.
 */
package com.quabelix.android.data.signatures;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quabelix.android.MyApplication;
import com.quabelix.android.helpers.Log;

import java.util.Locale;

/**
 * Reference-counted SQLite helper storing signatures.
 *
 */
public class SignatureDatabase extends SQLiteOpenHelper {
    public static final String TAG = "SignatureDatabase";

    private static SignatureDatabase sInstance;
    /**
     * Counts obtain calls not yet matched by close; it is only changed while holding the class
     * lock.
     */
    private int mRefCounter;

    private static final String TABLE = "signature";
    private static final String C_ID = "id";
    private static final String C_CREATED_AT = "created_at";
    private static final String C_LINK_PERSON_WO_ID = "link_person_wo_id";
    private static final String C_TIMESHEET_ID = "time_sheet_id";
    private static final String C_SIGNED_NAME = "signed_name";
    private static final String C_SIGNTURE_DATA = "signature_data";

    /**
     * Both ids are formatted with %d, so the clause gets only digits and a possible minus sign.
     */
    private static final String SELECTION = C_LINK_PERSON_WO_ID + " = %d AND " + C_TIMESHEET_ID + " = %d";

    /**
     * 12 hours in milliseconds, which is 43,200,000.
     */
    private static final long DELETE_PERIOD = 12 * AlarmManager.INTERVAL_HOUR;

    private SignatureDatabase() {
        super(MyApplication.getInstance(), "signatures", null, 1);
    }

    /**
     * Singleton entry point
     * @return instance of the database
     */
    public static SignatureDatabase obtain() {
        synchronized (SignatureDatabase.class) {
            SignatureDatabase result = sInstance;
            if (result == null) {
                // The count is raised on the same object that is returned, inside the lock, so the
                // instance cannot be closed between creation and hand-out.
                result = sInstance = new SignatureDatabase();
            }
            result.incrementRef();
            return sInstance;
        }
    }

    void incrementRef() {
        ++mRefCounter;
    }

    @Override
    public void close() {
        synchronized (SignatureDatabase.class) {
            // Extra close calls beyond the obtain count are ignored because the counter never goes
            // below 0.
            if (mRefCounter > 0) {
                --mRefCounter;
                // Only the current singleton clears sInstance, so closing an older instance does
                // not drop a newer one.
                if (mRefCounter == 0 && sInstance == this) {
                    super.close();
                    sInstance = null;
                }
            }
        }
    }

    private static final String SQL = "CREATE TABLE " + TABLE +
                        "(" +
                        C_ID + " INTEGER PRIMARY KEY, " +
                        C_CREATED_AT + " INTEGER NOT NULL, " +
                        C_LINK_PERSON_WO_ID + " INTEGER NOT NULL, " +
                        C_TIMESHEET_ID + " INTEGER NOT NULL, " +
                        C_SIGNED_NAME + " TEXT NOT NULL, " +
                        C_SIGNTURE_DATA + " BLOB NOT NULL" +
                        ")";
    private static final String SQL_INDEX = "CREATE INDEX idx_link_person_wo_id ON " + TABLE + "(" + C_LINK_PERSON_WO_ID + ")";
    private static final String SQL_INDEX_SEC = "CREATE INDEX idx_time_sheet_id ON " + TABLE + "(" + C_TIMESHEET_ID + ")";

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL);
        db.execSQL(SQL_INDEX);
        db.execSQL(SQL_INDEX_SEC);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        // ABS also removes rows dated in the future. For example, with now=50,000,000 and
        // created_at=6,000,000, the gap is 44,000,000, which is at least 43,200,000, so the row is
        // removed. Locale.US keeps the digits ASCII inside the SQL.
        int removed = db.delete(TABLE, String.format(Locale.US, "ABS(%d - %s) >= %d", System.currentTimeMillis(), C_CREATED_AT, DELETE_PERIOD), null);
        Log.v(TAG, "Removed %d old signatures", removed);

    }

    /**
     * Write signature entry to the database.
     * @param entry data
     * @throws Exception on error
     */
    public void writeSignature(SignatureEntry entry) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put(C_CREATED_AT, entry.getCreatedAt());
        cv.put(C_LINK_PERSON_WO_ID, entry.getLinkPersonWoId());
        cv.put(C_TIMESHEET_ID, entry.getTimeSheetId());
        cv.put(C_SIGNED_NAME, entry.getSignedName());
        cv.put(C_SIGNTURE_DATA, entry.getSignatureData());

        // The id column is left out, so SQLite assigns the INTEGER PRIMARY KEY. insertOrThrow
        // raises an exception on failure instead of returning -1.
        getWritableDatabase().insertOrThrow(TABLE, null, cv);
        Log.d(TAG, "New signature: %s", entry);

    }


    /**
     * Get signature entry from database based on link_person_wo_id and time_sheet_id.
     * @param link_person_wo_id link person wo id
     * @param time_sheet_id timesheet id
     * @return signature entry or null if no signature in database
     * @throws Exception SQL exception
     */
    public SignatureEntry querySignature(int link_person_wo_id, int time_sheet_id) throws Exception {
        // Opening the writable database the first time runs onOpen, so old rows are purged before
        // this lookup.
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE, getColumns(), String.format(Locale.US, SELECTION, link_person_wo_id, time_sheet_id), null, null, null, null);

        if (cursor != null){
            try{
                // Only the first matching row is used, because the table has no unique constraint
                // on the id pair.
                if (cursor.moveToNext()) {
                    SignatureEntry entry = new SignatureEntry(cursor);
                    Log.v(TAG, "Signature found: %s", entry);
                    return entry;
                }
            } finally{
                // The finally block closes the cursor on the found-entry return path as well.
                cursor.close();
            }
        }

        return null;

    }


    /**
     * Columns in SignatureEntry. Used by cursor
     * @return list of the columns
     */
    private static String[] getColumns() {
        // The order must match the fixed column indices 0 to 5 read by SignatureEntry(Cursor).
        return new String[] {
            C_ID,
            C_CREATED_AT,
            C_LINK_PERSON_WO_ID,
            C_TIMESHEET_ID,
            C_SIGNED_NAME,
            C_SIGNTURE_DATA
        };
    }
}
