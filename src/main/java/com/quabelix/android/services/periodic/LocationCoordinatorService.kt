package com.quabelix.android.services.periodic

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.content.ContextCompat

import com.quabelix.android.helpers.LocationWorkerHelper
import com.quabelix.android.helpers.Log
import com.quabelix.android.services.LocationUpdateSettings
import com.quabelix.android.services.ServerResponseHandler
import com.quabelix.android.services.ServerTalk

import org.json.JSONObject

/**
 * Keeps the location-query and settings-sync alarms scheduled. Each alarm broadcast restarts this
 * service with its action, and that command schedules the next alarm.
 */
class LocationCoordinatorService :
    AbstractPowerService(true, null),
    ServerResponseHandler {

    private var wakeLock: PowerManager.WakeLock? = null
    private var syncStarted = false

    override fun onCreate() {
        super.onCreate()
        Log.d(Companion.TAG, "on Create")
        // Called here and again in onStartCommand, so startForeground runs promptly however the
        // service was started.
        setAsForegroundService()
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // A partial wake lock, taken once per service creation, keeps the CPU running while the
        // service is alive.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationCoordinatorService::lock").apply {
            acquire()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(Companion.TAG, "on start command")
        setAsForegroundService()
        super.onStartCommand(intent, flags, startId)
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Log.d(Companion.TAG, "on task removed")
        // Re-arms both alarms when the app's task is removed, so syncing continues without the UI.
        setupTimerForSettings()
        setupTimers()
    }

    private fun setAsForegroundService() {
        ForegroundServiceUtils.startForegroundWithNotification(this)
    }

    override fun onServiceInitialized(intent: Intent?, api: ServerTalk.WebApi) {
        onServiceCommandReceived(intent, api)
    }

    override fun onServiceDestroying(selfDestroy: Boolean) {
        Log.d(Companion.TAG, "on Destroying")
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
    }

    override fun onServiceCommandReceived(intent: Intent?, api: ServerTalk.WebApi) {
        // Actions are package-prefixed strings; a null intent (the system's restart of this
        // sticky service), a null or an unrecognized action falls through to else.
        when (intent?.action) {

            getStartQueryAction(this) -> {
                onRequestLocations()
                setupTimers()
            }
            getStartSettingsSyncAction(this) -> {
                onRequestSettingsUpdate(api)
                setupTimerForSettings()
            }
            else -> {
                // Unknown action: request settings and schedule both timers
                onRequestSettingsUpdate(api)
                setupTimerForSettings()
                setupTimers()
            }
        }
    }

    private fun onSyncCompleted(settings: JSONObject) {
        if (saveSettings(settings)) {
            setupTimers()
        }
        // Only the first successful settings response triggers an immediate location request.
        // Later responses only reschedule, and only when saveSettings returns true.
        if (!syncStarted) {
            syncStarted = true
            onRequestLocations()
        }
    }

    private fun setupTimers() {
        val alarmMgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val queryIntent = PendingIntent.getBroadcast(
            this, 0,
            Intent(getStartQueryAction(this))
                .setClass(this, PeriodicUpdateManager::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The same action, class and request code yield the same PendingIntent, so this drops any
        // earlier alarm and at most one stays pending.
        alarmMgr.cancel(queryIntent)

        // With tracking off the alarm stays cancelled until a later sync turns it back on.
        if (LocationUpdateSettings.gpsTrackingEnabled
        ) {
            // From Android 6, alarms fire once, and each query command arms the next. With
            // gpsSessionPeriodSec = 300 the next query fires 300000 ms from now.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmMgr.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + LocationUpdateSettings.gpsSessionPeriodSec * 1000L,
                    queryIntent
                )
                // This uses wall-clock time, while the alarm above uses elapsed time since boot.
                alarmMgr.setAlarmClock(
                    AlarmManager.AlarmClockInfo(System.currentTimeMillis() + LocationUpdateSettings.gpsSessionPeriodSec * 1000L, queryIntent),
                    queryIntent
                )
            } else {
                // First run is offset by 10 s, then repeats every GPS session period
                alarmMgr.setRepeating(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 10 * 1000,
                    LocationUpdateSettings.gpsSessionPeriodSec * 1000L,
                    queryIntent
                )

            }
        }
    }

    fun setupTimerForSettings() {
        val context = applicationContext
        val manager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = PendingIntent.getBroadcast(
            context, 0,
            Intent(getStartSettingsSyncAction(context))
                .setClass(context, PeriodicSettingsManager::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        manager.cancel(intent)

        // One-shot from Android 6, re-armed on every sync command. Before that, it repeats every 2
        // min after a 3 s first delay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + SYNC_PERIOD_MS,
                intent
            )
        } else {
            manager.setRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 3000,
                SYNC_PERIOD_MS,
                intent
            )
        }
    }


    private fun onRequestLocations() {
        LocationWorkerHelper.startSingle(applicationContext)
    }


    private fun onRequestSettingsUpdate(api: ServerTalk.WebApi) {
        api.requestGpsSettings(this)
    }

    override fun onServerResponse(
        method: ServerTalk.WebApiMethod,
        hasResponse: Boolean,
        responseContent: ServerTalk.ResponseContent
    ) {
        if (responseContent.isStatusOK) {
            onSyncCompleted(responseContent.json)
        } else {
            // scheduling retry of the same
            setupTimerForSettings()
        }
    }

    private fun saveSettings(settings: JSONObject): Boolean {
        return LocationUpdateSettings.saveSettings(settings)
    }

    companion object {

        private const val TAG = "LocationCoordinatorService"
        private const val SYNC_PERIOD_MS: Long = 2 * 60 * 1_000L // 2 min
        private fun getStartSettingsSyncAction(context: Context): String {
            return context.packageName + ".ACTION_SYNC_QUERY_OPTIONS_V2"
        }

        private fun getStartQueryAction(context: Context): String {
            return context.packageName + ".ACTION_QUERY_DEVICE_LOCATIONS_V2"
        }
    }

    /**
     * Both receivers forward the alarm's action and extras to the service through
     * startForegroundService.
     */
    class PeriodicSettingsManager : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, LocationCoordinatorService::class.java)
                    .putExtras(intent)
                    .setAction(intent.action)
            )
        }
    }

    class PeriodicUpdateManager : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, LocationCoordinatorService::class.java)
                    .putExtras(intent)
                    .setAction(intent.action)
            )
        }
    }
}
