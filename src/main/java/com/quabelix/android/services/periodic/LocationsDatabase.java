package com.quabelix.android.services.periodic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Local store of collected fixes until DataSyncService reports them.
 */
public final class LocationsDatabase extends SQLiteOpenHelper {
    private static final String LOCATIONS_DATABASE = "LocationsDatabase";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE = "locations";
    private static final String C_STORED = "stored_at";
    private static final String C_PROVIDER = "provider";
    private static final String C_TIME = "time";
    private static final String C_LATITUDE = "latitude";
    private static final String C_LONGITUDE = "longitude";
    private static final String C_ACCURACY = "accuracy";
    private static final String C_SPEED = "speed";
    /**
     * Order must match the column indexes read by toLocation.
     */
    private static final String[] Q_COLS = new String[] {C_PROVIDER, C_TIME, C_LATITUDE, C_LONGITUDE, C_ACCURACY, C_SPEED};

    /**
     * "Older" means stored earlier, so a row inserted after the caller took its limit is neither
     * returned nor removed, whatever time the fix itself carries.
     */
    private static final String WHERE_STORED_BEFORE = C_STORED + " < ?";

    /**
     * Accuracy and speed stay NULL when the fix has none.
     */
    private static final String SQL_CREATE = "CREATE TABLE " + TABLE + "(" +
                C_STORED + " INTEGER NOT NULL, " +
                C_PROVIDER + " TEXT, " +
                C_TIME + " INTEGER NOT NULL, " +
                C_LATITUDE + " REAL NOT NULL, " +
                C_LONGITUDE + " REAL NOT NULL, " +
                C_ACCURACY + " REAL, " +
                C_SPEED + " REAL)";

    private static LocationsDatabase instance;
    private static int referenceCounter;

    /**
     * Reference-counted singleton: every call must be balanced by one releaseInstance(), or the
     * database stays open.
     */
    public static synchronized LocationsDatabase requestInstance(Context context) {
        if (instance == null)
            instance = new LocationsDatabase(context.getApplicationContext());
        referenceCounter++;
        return instance;
    }

    /**
     * Closes the helper only when the last holder releases it. Calls made while the count is
     * already zero are ignored.
     */
    public void releaseInstance() {
        synchronized (LocationsDatabase.class) {
            if (referenceCounter > 0) {
                referenceCounter--;
                if (referenceCounter == 0) {
                    close();
                    instance = null;
                }
            }
        }
    }

    private LocationsDatabase(Context c) {
        super(c, LOCATIONS_DATABASE, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    public void insertLocation(Location location) {
        ContentValues cv = new ContentValues();
        cv.put(C_STORED, System.currentTimeMillis());
        cv.put(C_PROVIDER, location.getProvider());
        cv.put(C_TIME, location.getTime());
        cv.put(C_LATITUDE, location.getLatitude());
        cv.put(C_LONGITUDE, location.getLongitude());
        if (location.hasAccuracy())
            cv.put(C_ACCURACY, location.getAccuracy());
        if (location.hasSpeed())
            cv.put(C_SPEED, location.getSpeed());

        getWritableDatabase().insert(TABLE, null, cv);
    }

    /**
     * Fixes stored before the given wall-clock time (ms), oldest fix first.
     */
    public List<Location> queryLocationsOlderThan(long ms) {
        List<Location> list = new ArrayList<Location>();
        Cursor c = getReadableDatabase().query(TABLE, Q_COLS, WHERE_STORED_BEFORE,
                new String[] {String.valueOf(ms)}, null, null, C_TIME);
        try {
            while (c.moveToNext())
                list.add(toLocation(c));
        } finally {
            c.close();
        }
        return list;
    }

    public void removeLocationsOlderThan(long ms) {
        getWritableDatabase().delete(TABLE, WHERE_STORED_BEFORE, new String[] {String.valueOf(ms)});
    }

    private static Location toLocation(Cursor c) {
        Location location = new Location(c.getString(0));
        location.setTime(c.getLong(1));
        location.setLatitude(c.getDouble(2));
        location.setLongitude(c.getDouble(3));
        if (!c.isNull(4))
            location.setAccuracy(c.getFloat(4));
        if (!c.isNull(5))
            location.setSpeed(c.getFloat(5));
        return location;
    }
}
