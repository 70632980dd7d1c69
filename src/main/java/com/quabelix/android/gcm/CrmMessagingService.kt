/*
 * Turns each incoming Firebase data message into a local notification. The title and body come
 * from the data map, and the tap action is built from the "payload" entry by
 * NotificationPayloadUtils. Any exception while building or showing the notification is reported
 * through RB.handledException rather than crashing the service.
 */
package com.quabelix.android.gcm

import com.quabelix.android.ClientUtils
import com.quabelix.android.RB
import com.quabelix.android.helpers.NotificationFactory
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class CrmMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        try {
            // A missing "title" or "body" key yields null, which becomes an empty string.
            val notificationTitle = remoteMessage.data.get("title") as String? ?: ""
            val notificationContent = remoteMessage.data.get("body") as String? ?: ""
            // A null payload makes the helper return the plain calendar events list intent.
            val notificationIntent = NotificationPayloadUtils.extractCalendarActionFromNotification(remoteMessage.data.get("payload") as String?, applicationContext)

            NotificationFactory.showNotification(applicationContext, notificationTitle, notificationContent, notificationIntent)
        }
        catch (e: Exception) {
            RB.handledException(e)
        }
    }

    override fun onNewToken(s: String) { //Called if InstanceID token is updated.
        super.onNewToken(s)

        ClientUtils.isUserLogged()
    }
}
