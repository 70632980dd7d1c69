package com.quabelix.android.helpers

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.HandlerThread

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.quabelix.android.services.LocationUpdateSettings
import com.quabelix.android.services.LocationWorker

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * One GPS session scheduled by LocationWorkerHelper: collects fixes for
 * [LocationUpdateSettings.gpsSessionTimeSec], at most one per
 * [LocationUpdateSettings.gpsSessionDensitySec], and hands them to [LocationWorker] for storage.
 */
class LocationListenableWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    private val sessionEnd = CountDownLatch(1)

    override fun doWork(): Result {
        if (!LocationUpdateSettings.gpsTrackingEnabled) {
            return Result.success()
        }

        val lm = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is preferred; the network provider is the fallback when GPS is switched off.
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { lm.isProviderEnabled(it) } ?: return Result.success()
        val sessionMs = LocationUpdateSettings.gpsSessionTimeSec * 1000L
        val densityMs = LocationUpdateSettings.gpsSessionDensitySec * 1000L
        val locations = ArrayList<Location>()

        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                synchronized(locations) {
                    // The provider's minimum time is only a hint, so the spacing is enforced here.
                    val last = locations.lastOrNull()
                    if (last == null || location.time - last.time >= densityMs) {
                        locations.add(location)
                    }
                }
                // A session time of 0 asks for a single fix.
                if (sessionMs == 0L) {
                    sessionEnd.countDown()
                }
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

            override fun onProviderEnabled(provider: String) {}

            override fun onProviderDisabled(provider: String) {}
        }

        val thread = HandlerThread(TAG).apply { start() }
        try {
            lm.requestLocationUpdates(provider, densityMs, 0f, listener, thread.looper)
            // onStopped also ends the wait, so the fixes collected so far are still stored.
            if (sessionMs > 0L) {
                sessionEnd.await(sessionMs, TimeUnit.MILLISECONDS)
            } else {
                sessionEnd.await()
            }
            lm.removeUpdates(listener)
        } catch (e: SecurityException) {
            Log.w(TAG, e)
            return Result.failure()
        } finally {
            thread.quitSafely()
        }

        val collected = synchronized(locations) { ArrayList(locations) }
        Log.d(TAG, "session on $provider collected ${collected.size} locations")
        if (collected.isNotEmpty()) {
            LocationWorker.insertLocations(collected)
        }
        return Result.success()
    }

    override fun onStopped() {
        super.onStopped()
        sessionEnd.countDown()
    }

    private companion object {
        const val TAG = "LocationListenableWorker"
    }
}
