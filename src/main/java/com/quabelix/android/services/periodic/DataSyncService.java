package com.quabelix.android.services.periodic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;

import com.quabelix.android.RB;
import com.quabelix.android.helpers.NotificationFactory;
import com.quabelix.android.services.ServerResponseHandler;
import com.quabelix.android.services.ServerTalk;

import java.util.List;

public class DataSyncService extends AbstractPowerService implements ServerResponseHandler {
    private static final String SETTINGS_NAME = "DataSync";
    /**
     * 4 min = 240000 ms between location reports; a periodic cycle is 5 min = 300000 ms.
     */
    private static final int REPORT_PERIOD_MS = 4 * 60 * 1000;
    public static final int PERIODIC_CYCLE_MS = REPORT_PERIOD_MS + (60 * 1000);
    private static final String KEY_LONG_LAST_LOCATION_REPORT = "last_location_report";
    private static final String KEY_LONG_LAST_EVENTS_SYNC = "last_events";

    private LocationsDatabase mDB;
    private SharedPreferences mPrefs;

    public DataSyncService() {
        super(true, PeriodicReceiver.dataSyncWakeLock);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground is requested both here and on every start command, so each start is covered.
        PeriodicReceiver.startForegroundWithNotification(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PeriodicReceiver.startForegroundWithNotification(this);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onServiceInitialized(Intent intent, ServerTalk.WebApi api) {
        mDB = LocationsDatabase.requestInstance(this);

        mPrefs = this.getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);

        long now = System.currentTimeMillis();
        long lastReport = mPrefs.getLong(KEY_LONG_LAST_LOCATION_REPORT, 0);
        // Locations are reported at most once per period. For example, last = 100000 and now =
        // 300000 gives 200000 < 240000, so only counters are requested. The timestamp is saved
        // before the task runs, so a failed report also waits a full period.
        if (now - lastReport >= REPORT_PERIOD_MS) {
            mPrefs.edit().putLong(KEY_LONG_LAST_LOCATION_REPORT, now).apply();
            new LocationReportTask().execute(new Object());
        } else {
            try {
                api.requestCounters(this);
            } catch (Exception e) {
                RB.handledException(e);
                // A failure goes through the same COUNTER_SYNC path, so timers are still
                // rescheduled and the service stops.
                onServerResponse(ServerTalk.WebApiMethod.COUNTER_SYNC, false, null);
            }
        }
    }

    @Override
    protected void onServiceDestroying(boolean selfInitiated) {
        if (mDB != null)
            mDB.releaseInstance();
    }

    @Override
    public void onServerResponse(ServerTalk.WebApiMethod method, boolean success, ServerTalk.ResponseContent response) {
        // COUNTER_SYNC ends every run: timers are rescheduled and the service stops whether or not
        // the sync succeeded.
        switch (method) {
            case COUNTER_SYNC:
                if (success && response != null && response.isStatusOK()) {
                    ServerTalk.EventSyncResponse counters = (ServerTalk.EventSyncResponse) response;
                    NotificationFactory.updateIncompletedEventsNotification(this, counters.getWorkOrders(), counters.getCalendarEvents());
                }
                PeriodicReceiver.registerAlarmTimers(this);
                LocationQueryService.setupTimers(this);

                stopSelfExplicit();
                break;
        }
    }

    protected class LocationReportTask extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Object... params) {
            long upTo = System.currentTimeMillis();

            // The same upTo is used for the query and the removal, so rows added after it are
            // neither sent nor deleted.
            List<Location> list = mDB.queryLocationsOlderThan(upTo);
            try {
                mApi.reportLocations(list, DataSyncService.this);
                mDB.removeLocationsOlderThan(upTo);
                mApi.requestCounters(DataSyncService.this);
                return true;
            } catch (Exception e) {
                RB.handledException(e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success, the response to requestCounters finishes the run. Only a thrown call
            // needs the fallback here.
            if (!result)
                onServerResponse(ServerTalk.WebApiMethod.COUNTER_SYNC, false, null);
        }
    }
}
