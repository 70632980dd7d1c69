/*
 * Robolectric tests for the app's background jobs against a stub server: location tracking started
 * by login, the sync alarm that uploads stored fixes and posts a counts notification, the dialog
 * and activity note when GPS is turned off, and the foreground notification shared by ServerTalk
 * and FileUploader. Services are built by hand from the intent the app asked to start, and their
 * lifecycle methods are called directly in the platform's order. Helpers build GPS fixes, compute
 * how far off an alarm is, and read the local locations database, releasing its instance after
 * each query.
 */
package com.quabelix.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.startup.InitializationProvider;

import com.quabelix.android.R;
import com.quabelix.android.activities.MainMenuActivity;
import com.quabelix.android.activities.SummaryActivity;
import com.quabelix.android.helpers.NotificationFactory;
import com.quabelix.android.services.periodic.DataSyncService;
import com.quabelix.android.services.periodic.LocationCoordinatorService;
import com.quabelix.android.services.periodic.LocationsDatabase;
import com.quabelix.android.services.periodic.PeriodicReceiver;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends ServiceJobsSupport {

    @Test
    @SuppressWarnings("unchecked")
    public void loginStartsTrackingThatStoresTheFixesOfASession() throws Exception {
        synchronized (server) {
            // The gps settings are changed under the server's lock before login, so the app
            // receives a 600 s session period and a 2 s session time from its gps call.
            Map<String, Object> gps = (Map<String, Object>) server.settings.get("gps");
            gps.put("gps_session_period_sec", 600);
            gps.put("gps_session_time_sec", 2);
        }
        // What the platform does before the app starts: create the manifest's startup provider.
        Robolectric.buildContentProvider(InitializationProvider.class).create(app.getPackageName() + ".androidx-startup");
        logIn("tech1", "secret1", "FS");

        // As the platform does: the start command is delivered before ServerTalk's connection.
        Intent start = startedService(LocationCoordinatorService.class);
        // get() creates no lifecycle calls, so onCreate and onStartCommand are made by hand, with
        // the intent the app started.
        LocationCoordinatorService tracking = Robolectric.buildService(LocationCoordinatorService.class, start).get();
        tracking.onCreate();
        tracking.onStartCommand(start, 0, 1);
        // Fixes are sent only after the service has registered a location listener.
        waitFor(() -> !shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        shadowOf(locationManager()).simulateLocation(fix(39.7817, -89.6501, 1_700_000_000_000L));
        // The second fix is 20 s after the first; both must reach the database.
        shadowOf(locationManager()).simulateLocation(fix(39.7830, -89.6490, 1_700_000_020_000L));
        waitFor(() -> stored().size() == 2);

        // Exactly one gps settings call is expected from this start.
        assertEquals(1, server.calls("gps").size());
        assertEquals(600, LocationUpdateSettings.INSTANCE.getGpsSessionPeriodSec());
        assertEquals(2, LocationUpdateSettings.INSTANCE.getGpsSessionTimeSec());
        // The update alarm fires about one session period away (600 s = 600_000 ms) and the
        // settings alarm about 120_000 ms away, each within 5 s.
        assertEquals(600_000, remainingMs(alarmFor(LocationCoordinatorService.PeriodicUpdateManager.class)), 5_000);
        assertEquals(120_000, remainingMs(alarmFor(LocationCoordinatorService.PeriodicSettingsManager.class)), 5_000);
        List<Location> fixes = stored();
        // Coordinates come back within 1e-6 of the values that were sent.
        assertEquals(39.7817, fixes.get(0).getLatitude(), 1e-6);
        assertEquals(-89.6490, fixes.get(1).getLongitude(), 1e-6);

        // The system restarts the sticky service after its process is killed, with a null intent.
        LocationCoordinatorService restarted = Robolectric.buildService(LocationCoordinatorService.class).get();
        restarted.onCreate();
        restarted.onStartCommand(null, 0, 1);
        // The restart with a null intent is expected to fetch the gps settings again, making two
        // calls.
        waitFor(() -> server.calls("gps").size() == 2);
    }

    @Test
    public void syncAlarmSendsTheStoredFixesAndShowsTheNewWorkCounts() throws Exception {
        logIn("tech1", "secret1", "FS");
        // Fixes are put straight into the database here, skipping the tracking service.
        LocationWorker.INSTANCE.insertLocations(Arrays.asList(
                fix(39.7817, -89.6501, 1_700_000_000_000L), fix(39.7830, -89.6490, 1_700_000_020_000L)));
        waitFor(() -> stored().size() == 2);

        shadowOf(alarmManager()).fireAlarm(alarmFor(PeriodicReceiver.class));
        // The sync service is built from the intent the fired alarm's receiver started, then
        // created and given its start command.
        ServiceController<DataSyncService> sync = Robolectric.buildService(DataSyncService.class,
                startedService(DataSyncService.class)).create().startCommand(0, 1);
        // The service stopping itself marks the end of the sync.
        waitFor(() -> shadowOf(sync.get()).isStoppedBySelf());

        assertEquals(2, server.locations.size());
        assertEquals("tech1", server.locations.get(0).get("login"));
        // The stub holds coordinates as whole numbers: 39.7817 × 1,000,000 = 39781700 and -89.6490
        // × 1,000,000 = -89649000.
        assertEquals(39781700, ((Number) server.locations.get(0).get("lati")).intValue());
        assertEquals(-89649000, ((Number) server.locations.get(1).get("lngi")).intValue());
        // Uploaded fixes are removed from the local database.
        assertTrue(stored().isEmpty());
        // tech1 has WO-1001 issued and two open calendar events in the seed.
        Notification counts = shadowOf(notificationManager()).getNotification(R.layout.ntf_incompleted_tasks);
        // Applying the RemoteViews inflates the notification's layout so its text views can be
        // read.
        View view = counts.contentView.apply(app, null);
        assertEquals("1", ((TextView) view.findViewById(R.id.nt_textview_wo)).getText().toString());
        assertEquals("2", ((TextView) view.findViewById(R.id.nt_textview_calendar_events)).getText().toString());
        // The tap intent carries another intent in EXTRA_INTENT, and that inner intent has the
        // list events action.
        Intent tap = shadowOf(counts.contentIntent).getSavedIntent();
        assertEquals(NotificationFactory.ACTION_LIST_EVENTS,
                ((Intent) tap.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A periodic alarm is still scheduled after the sync.
        assertNotNull(alarmFor(PeriodicReceiver.class));
    }

    @Test
    public void gpsTurnedOffAsksToTurnItOnAndNotesItOnTheWorkOrderInProgress() throws Exception {
        SummaryActivity screen = logIn("tech1", "secret1", "CLM");

        // Robolectric broadcasts PROVIDERS_CHANGED itself, as the platform does.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The test waits both for the dialog fragment and for the activity note sent to the
        // server.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("GPS_DIALOG") != null);
        waitFor(() -> server.lastCall("activityadd") != null);

        AlertDialog dialog = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("GPS_DIALOG")).getDialog();
        // The dialog message is the two strings joined by a newline.
        assertEquals(app.getString(R.string.gps_not_enabled) + "\n" + app.getString(R.string.gps_off_admin_notified),
                shadowOf(dialog).getMessage().toString());
        // WO-1003 (link 5003) is the one tech1 is working on.
        assertEquals(1, server.calls("activityadd").size());
        assertEquals("5003", server.lastCall("activityadd").param("link_person_wo_id"));
        assertEquals(app.getString(R.string.activity_gps_disabled), server.lastCall("activityadd").param("message"));
        Map<String, Object> note = server.activities.get(server.activities.size() - 1);
        assertEquals(1003, ((Number) note.get("work_order_id")).intValue());

        // Idling the main looper runs the click, which starts the location source settings screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void serverTalkAndFileUploaderWorkInTheForegroundWithTheAppsNotification() throws Exception {
        signIn("tech1", "secret1", "FS");
        ServiceController<ServerTalk> talk = Robolectric.buildService(ServerTalk.class).create();
        // onBind gives the service's WebApi binder, through which the request is made.
        ServerTalk.WebApi api = (ServerTalk.WebApi) talk.get().onBind(null);

        AtomicBoolean answered = new AtomicBoolean();
        // answered is set only when the call succeeded and the content has an OK status.
        api.requestCounters((method, success, content) -> answered.set(success && content.isStatusOK()));
        // Making a request starts ServerTalk as a service.
        assertEquals(ServerTalk.class.getName(), startedService(ServerTalk.class).getComponent().getClassName());
        waitFor(() -> answered.get() && shadowOf(talk.get()).isStoppedBySelf());

        // ServerTalk runs in the foreground with notification id 997; FileUploader below uses the
        // same id.
        assertEquals(997, shadowOf(talk.get()).getLastForegroundNotificationId());
        Notification ongoing = shadowOf(talk.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.foreground_service_description),
                ongoing.extras.getString(Notification.EXTRA_TITLE));
        // The notification's channel must already be registered with the notification manager.
        assertNotNull(notificationManager().getNotificationChannel(ongoing.getChannelId()));
        assertEquals(MainMenuActivity.class.getName(),
                shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());

        FileUploader.scheduleUploadCheck(5000);
        // The uploader alarm fires, and the FileUploader started by its receiver is then built
        // from that start intent.
        shadowOf(alarmManager()).fireAlarm(alarmFor(FileUploader.AlarmReceiver.class));
        ServiceController<FileUploader> uploader = Robolectric.buildService(FileUploader.class,
                startedService(FileUploader.class)).create().startCommand(0, 1);
        assertEquals(997, shadowOf(uploader.get()).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.foreground_service_description), shadowOf(uploader.get())
                .getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static long remainingMs(ShadowAlarmManager.ScheduledAlarm alarm) {
        // RTC alarms count in wall clock time and the rest in elapsed realtime, so now is read
        // from the matching clock; an alarm at now + 600_000 gives about 600_000.
        long now = alarm.type == AlarmManager.RTC_WAKEUP || alarm.type == AlarmManager.RTC
                ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
        return alarm.triggerAtTime - now;
    }

    /**
     * Builds a GPS fix with 8 m accuracy whose elapsed realtime is its time turned from ms into
     * ns: 1_700_000_000_000 ms becomes 1.7e18 ns, which still fits in a long.
     */
    private static Location fix(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(8);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1_000_000L);
        return location;
    }

    private List<Location> stored() {
        LocationsDatabase db = LocationsDatabase.requestInstance(app);
        try {
            // With Long.MAX_VALUE as the bound, every stored fix is returned.
            return db.queryLocationsOlderThan(Long.MAX_VALUE);
        } finally {
            // The instance is released even if the query throws.
            db.releaseInstance();
        }
    }
}
