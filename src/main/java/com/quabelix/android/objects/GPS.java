package com.quabelix.android.objects;

import android.location.Location;

import java.util.Date;

public final class GPS {
	public static final int GPS_UPDATE_MIN_DISTANCE = 50; // distance in meters
	/**
	 * 3 * 60 * 1000 = 180000 ms, that is three minutes.
	 */
	public static final int GPS_UPDATE_MIN_TIME = 3 * 60 * 1000; // time in
																	// milliseconds
	public static final int GPS_MIN_TIME_DIFFERENCE_BEFORE_UPDATE = 600000;

	// Suppresses default constructor, ensuring non-instantiability.
	private GPS() {
	}

	public static String getGPSLocationString(Location location) {
		if (location == null) {
			return "unknown";
		} else {
			// prevents reporting a very old (more than 10 minutes)
			// last known location after GPS is turned on
			if ((new Date()).getTime() - location.getTime() > 600000) {
				// A stale fix yields "0.0,0.0", which differs from "unknown" for a missing
				// location.
				return "0.0,0.0";
			} else {
				// Format is "latitude,longitude", for example "40.5,-74.25".
				return location.getLatitude() + "," + location.getLongitude();
			}
		}

	}
}
