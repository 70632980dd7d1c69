package com.quabelix.android.services;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Intent;
import android.location.LocationManager;

import com.quabelix.android.AppTestSupport;
import com.quabelix.android.activities.LoginActivity;
import com.quabelix.android.activities.SummaryActivity;

import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part the background jobs need: location permission and GPS, the login that starts
 * them, and the started services and alarms Robolectric only records.
 */
abstract class ServiceJobsSupport extends AppTestSupport {

    protected LocationManager locationManager() {
        return (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
    }

    /** Logs in through LoginActivity with GPS on, up to the summary screen it opens. */
    protected SummaryActivity logIn(String login, String password, String tag) throws Exception {
        signIn(login, password, tag);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LoginActivity activity = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return follow(activity, SummaryActivity.class);
    }

    /** The last start of the given service the app asked for. */
    protected Intent startedService(Class<?> service) {
        ShadowLooper.idleMainLooper();
        Intent found = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName()))
                found = i;
        }
        assertNotNull("no start of " + service.getSimpleName(), found);
        return found;
    }

    /** The pending alarm that broadcasts to the given receiver, or null. */
    protected ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        AlarmManager am = (AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            if (target.getComponent() != null && target.getComponent().getClassName().equals(receiver.getName()))
                return alarm;
        }
        return null;
    }
}
