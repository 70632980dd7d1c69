/*
 * Schedules LocationListenableWorker through WorkManager, either as repeating work or as a single
 * run. start registers periodic work under the unique name "LOCATION_WORKER" every 15 minutes,
 * which is the shortest interval WorkManager allows. REPLACE cancels any existing schedule, so
 * repeated calls restart it rather than stacking copies. startSingle enqueues a non-unique
 * one-time request, so each call adds a separate run.
 */
package com.quabelix.android.helpers

import android.content.Context

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

object LocationWorkerHelper {

    fun start(context: Context) {
        val workManager = WorkManager.getInstance(context)
        val weatherRequest = PeriodicWorkRequest.Builder(
            LocationListenableWorker::class.java,
            15,
            TimeUnit.MINUTES
        ).build()

        workManager.enqueueUniquePeriodicWork(
            "LOCATION_WORKER",
            ExistingPeriodicWorkPolicy.REPLACE,
            weatherRequest
        )
    }

    fun startSingle(context: Context) {
        val workManager = WorkManager.getInstance(context)
        val weatherRequest =
            OneTimeWorkRequest.Builder(LocationListenableWorker::class.java).build()

        workManager.enqueue(weatherRequest)
    }
}
