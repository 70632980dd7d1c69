package com.quabelix.android.services

import android.content.Context
import android.content.SharedPreferences
import com.quabelix.android.MyApplication
import com.quabelix.android.helpers.FsLogger
import org.json.JSONObject

/**
 * Represent current GPS location update settings:
 *  - [gpsTrackingEnabled] - whether the device should track GPS location
 *  - [gpsSessionPeriodSec], [gpsSessionTimeSec], [gpsSessionDensitySec] - timing of periodic GPS update sessions
 */
object LocationUpdateSettings {
    private val TAG = "LocationUpdateSettings"
    // shared preferences
    private val KEY_GPS_SESSION_TIME_SEC = "gps_session_time_sec";
    private val KEY_GPS_LOCATION_DENSITY_SEC = "gps_location_density_sec";
    private val KEY_GPS_PERIOD_SESSION_SEC = "gps_session_period_sec";
    private val KEY_GPS_TRACKING_ENABLED = "track_gps";

    private val preferences: SharedPreferences by lazy {
        MyApplication.getInstance().getSharedPreferences("location_query_service",
                Context.MODE_PRIVATE);
    };
    // tracking settings

    var gpsSessionPeriodSec: Long = 0
    var gpsSessionTimeSec: Long = 0
    var gpsSessionDensitySec: Long = 0
    var gpsTrackingEnabled: Boolean = false

    fun loadSettings() {
        gpsSessionPeriodSec = preferences.getLong(KEY_GPS_PERIOD_SESSION_SEC, 900);
        gpsSessionTimeSec = preferences.getLong(KEY_GPS_SESSION_TIME_SEC, 60);
        gpsSessionDensitySec = preferences.getLong(KEY_GPS_LOCATION_DENSITY_SEC, 0);
        gpsTrackingEnabled = preferences.getBoolean(KEY_GPS_TRACKING_ENABLED, true);
    }

    /**
     * Save pushed settings to sharedPreferences and local vars.
     *
     * @return true if the settings changed
     */
    fun saveSettings(settings: JSONObject?): Boolean {
        // if have new settings, save them to local vars
        if (settings != null) {
            // snapshot of the current settings
            val hash = listOf(gpsSessionPeriodSec, gpsSessionTimeSec, gpsSessionDensitySec, gpsTrackingEnabled);

            try {
                preferences.edit()
                        .putBoolean(KEY_GPS_TRACKING_ENABLED, settings.getInt(KEY_GPS_TRACKING_ENABLED) == 1).apply();
                preferences.edit()
                        .putLong(KEY_GPS_PERIOD_SESSION_SEC, settings.getInt(KEY_GPS_PERIOD_SESSION_SEC).toLong())
                        .putLong(KEY_GPS_SESSION_TIME_SEC, settings.getInt(KEY_GPS_SESSION_TIME_SEC).toLong())
                        .putLong(KEY_GPS_LOCATION_DENSITY_SEC, settings.getInt(KEY_GPS_LOCATION_DENSITY_SEC).toLong())
                        .apply();
            } catch (e: Exception) {
                FsLogger.getInstance().LogHandledException(e, settings.toString());
            }

            loadSettings();

            // if hash changed, settings did really change
            val newHash = listOf(gpsSessionPeriodSec, gpsSessionTimeSec, gpsSessionDensitySec, gpsTrackingEnabled);

            if (newHash != hash) {
                return true;
            }
        }
        return false;
    }
}
