package com.quabelix.android.services.periodic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.quabelix.android.R;

/**
 * Alarm target that starts DataSyncService once per DataSyncService.PERIODIC_CYCLE_MS. The alarm
 * fires once; every finished sync run (and every login) arms the next one.
 */
public class PeriodicReceiver extends BroadcastReceiver {
    private static final String TAG = "PeriodicReceiver";
    /**
     * Bridges the gap until DataSyncService holds its own lock; the timeout releases it even if the
     * service never starts.
     */
    private static final long WAKELOCK_TIMEOUT_MS = 10000L;

    /**
     * Handed to DataSyncService when it is constructed, and released by AbstractPowerService on
     * every start command. It is not reference counted, so one release clears any number of
     * acquires and a release while not held does nothing.
     */
    public static PowerManager.WakeLock dataSyncWakeLock;

    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (PeriodicReceiver.class) {
            // Created once, before the service is constructed, then reused for every alarm.
            if (dataSyncWakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                dataSyncWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                dataSyncWakeLock.setReferenceCounted(false);
            }
        }
        dataSyncWakeLock.acquire(WAKELOCK_TIMEOUT_MS);
        ContextCompat.startForegroundService(context, new Intent(context, DataSyncService.class));
    }

    /**
     * Arms the next sync PERIODIC_CYCLE_MS from now. The same intent and request code give the same
     * PendingIntent, so a call replaces the pending alarm instead of adding one.
     */
    public static void registerAlarmTimers(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, PeriodicReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long at = SystemClock.elapsedRealtime() + DataSyncService.PERIODIC_CYCLE_MS;

        // From Android 12 exact alarms need the user's permission; without it an inexact alarm is
        // used, which may fire a little later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
        } else {
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
        }
    }

    /**
     * Puts the service in the foreground with the app's ongoing notification.
     */
    public static void startForegroundWithNotification(Service service) {
        ForegroundServiceUtils.INSTANCE.startForegroundWithNotification(service,
                R.string.foreground_service_description, R.string.foreground_service_description, 997);
    }
}
