package com.quabelix.android.services

import android.content.Context
import com.quabelix.android.MyApplication
import com.quabelix.android.helpers.Log
import com.quabelix.android.services.periodic.LocationsDatabase

/**
 * Class for a thread that releases its open database instance when the thread exits.
 */

class LocationWriterThread(runnable: Runnable) : Thread(runnable) {
    @Volatile
    private var mLocationsDatabase: LocationsDatabase? = null

    override fun run() {
        val locationsDatabase = LocationsDatabase.requestInstance(MyApplication.getInstance() as Context)
        Log.v(LocationWorker.TAG, "LocationWriterThread: started")
        try {
            mLocationsDatabase = locationsDatabase
            super.run()
        } finally {
            locationsDatabase.releaseInstance()
            mLocationsDatabase = null
            Log.v(LocationWorker.TAG, "LocationWriterThread: finished")
        }
    }

    companion object {

        /**
         * Get the writer database from current thread.
         *
         * @return Writer database.
         */
        fun getLocationsDatabase(): LocationsDatabase? {
            val thread = Thread.currentThread()
            if (thread is LocationWriterThread) {
                return thread.mLocationsDatabase
            }
            throw IllegalStateException()
        }
    }
}
