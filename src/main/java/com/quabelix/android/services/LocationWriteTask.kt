package com.quabelix.android.services

import android.location.Location
import com.quabelix.android.services.periodic.LocationsDatabase

/**
 * Utility class to make locations writing threaded
 */

internal class LocationWriteTask(private val locations: List<Location>) : Runnable {

    override fun run() {
        val locationsDatabase = LocationWriterThread.getLocationsDatabase()
        if (locationsDatabase != null) {
            for (location in locations) {
                locationsDatabase.insertLocation(location)
            }
        }
    }
}
