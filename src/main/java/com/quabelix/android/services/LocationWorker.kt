package com.quabelix.android.services

import android.location.Location
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object LocationWorker {
    internal val TAG = "LocationWorker"

    fun insertLocation(location: Location) {
        insertLocations(listOf(location))
    }

    /**
     * Utility method to insert locations to database.
     *
     * @param locations locations to insert.
     */
    fun insertLocations(locations: List<Location>) {
        val executorService = LazyLoader.EXECUTOR_SERVICE
        executorService.submit(LocationWriteTask(locations))
    }

    internal object LazyLoader {
        val EXECUTOR_SERVICE: ThreadPoolExecutor

        init {
            val corePoolSize = 1
            val maximumPoolSize = 2
            val keepAliveTime: Long = 10 // seconds

            EXECUTOR_SERVICE = ThreadPoolExecutor(corePoolSize,
                    maximumPoolSize,
                    keepAliveTime,
                    TimeUnit.SECONDS,
                    LinkedBlockingQueue<Runnable>(),
                    ThreadFactory { r -> LocationWriterThread(r) })

            EXECUTOR_SERVICE.allowCoreThreadTimeOut(true)
        }
    }
}
