package com.quabelix.android.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;

import com.quabelix.android.AppTestSupport;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The host's part for queued uploads: Robolectric only records started services and lets no time
 * pass, while the uploader waits 15 s after a file is queued and 45 s between tries. The
 * uploader's and the queue's clock is therefore Robolectric's (their classes are instrumented),
 * and the host lets that time pass, fires the alarms that come due and runs the started services.
 */
@Config(instrumentedPackages = {
        "com.quabelix.android.services.FileUploader", "com.quabelix.android.services.UploadQueueDatabase"})
public abstract class UploadTestSupport extends AppTestSupport {

    /** Runs the services the app started, lets the upload delays pass and runs what then starts. */
    protected void letUploadsRun() throws Exception {
        runStartedServices();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(46));
        fireDueAlarms();
        runStartedServices();
    }

    /** Runs each IntentService the app started (the upload queue, the uploader), in order. */
    protected void runStartedServices() throws Exception {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(next.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), next)
                        .create().handleIntent().destroy();
            }
        }
    }

    /** Taps the options menu entry with this title (the app puts its entries in one submenu). */
    protected void clickOption(Activity activity, int title) {
        Menu options = shadowOf(activity).getOptionsMenu().getItem(0).getSubMenu();
        for (int i = 0; i < options.size(); i++) {
            if (options.getItem(i).getTitle().toString().equals(app.getString(title))) {
                activity.onOptionsItemSelected(options.getItem(i));
                return;
            }
        }
        throw new AssertionError("no option " + app.getString(title));
    }

    private void fireDueAlarms() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm;
        while ((alarm = alarms.peekNextScheduledAlarm()) != null
                && alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime()) {
            alarms.fireAlarm(alarm);
        }
        ShadowLooper.idleMainLooper();
    }
}
