package com.quabelix.android.services.periodic

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.quabelix.android.R
import com.quabelix.android.activities.MainMenuActivity

/**
 * Builds and shows the ongoing notification a foreground service needs, opening MainMenuActivity
 * when tapped.
 */
object ForegroundServiceUtils {

    fun startForegroundWithNotification(
        service: Service,
        titleRes: Int = R.string.foreground_service_description,
        contentRes: Int = R.string.foreground_service_description,
        notificationId: Int = 997
    ) {
        val notification = createForegroundNotification(service, titleRes, contentRes)
        // A service started with startForegroundService must call startForeground soon after, and
        // the id must be nonzero; 997 is the default.
        service.startForeground(notificationId, notification.build())
    }

    private fun createForegroundNotification(
        context: Context,
        titleRes: Int,
        contentRes: Int
    ): NotificationCompat.Builder {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent rather than
        // creating another.
        val defaultIntent = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainMenuActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT
        )
        // "Crm App" is the channel id; on Android 8+ the notification shows only if that channel
        // exists.
        return NotificationCompat.Builder(
            context,
            "Crm App"
        )
                .setVibrate(null)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSmallIcon(R.drawable.icon_default)
                .setAutoCancel(false)
                .setOngoing(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL and NotificationCompat.DEFAULT_VIBRATE.inv())
                .setDefaults(0)
                .setOnlyAlertOnce(true)
                .setTicker(context.resources.getString(contentRes))
                .setContentTitle(context.resources.getString(titleRes))
                .setContentIntent(defaultIntent)
    }

}
