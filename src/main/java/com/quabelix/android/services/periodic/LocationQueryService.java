package com.quabelix.android.services.periodic;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.quabelix.android.RB;

/**
 * Static entry points of the location tracking. The scheduling itself lives in
 * LocationCoordinatorService.
 */
public final class LocationQueryService {

    private LocationQueryService() {
    }

    /**
     * Makes sure LocationCoordinatorService runs and keeps its timers. It is started the way
     * LoginActivity starts it, but with its settings-sync action
     * (LocationCoordinatorService.getStartSettingsSyncAction): that requests the tracking settings
     * and re-arms the query timer only when they changed. Starting it without an action would move
     * the pending query alarm a whole period forward on every call, so with a period longer than
     * the sync cycle no query would ever fire.
     */
    public static void setupTimers(Context context) {
        try {
            context.startService(new Intent(context, LocationCoordinatorService.class)
                    .setAction(context.getPackageName() + ".ACTION_SYNC_QUERY_OPTIONS_V2"));
        } catch (IllegalStateException e) {
            // Refused while the app counts as background; the service's own alarms still run.
            RB.handledException(e);
        }
    }

    /**
     * Newest fix any enabled provider knows, or null when there is none or the location permission
     * is missing.
     */
    public static Location getLastKnownLocation(Context context) {
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;

        for (String provider : lm.getProviders(true)) {
            try {
                final Location location = lm.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                // Without the permission no provider answers.
                return null;
            }
        }
        return best;
    }
}
