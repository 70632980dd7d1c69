/*
 * Gets the device's push token from Firebase Messaging and sends it to the server. It does this
 * only after it has confirmed that Google Play services are usable. The token arrives
 * asynchronously. In the success callback it is saved in the private "PushRegister" preferences
 * and then passed to webApi.addNotificationToken, with this object registered as the response
 * handler. The activity is used only to host the Play services error dialog, so registerToken
 * should be called while that activity is alive.
 */
package com.quabelix.android.activities.helpers

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

import com.quabelix.android.MyApplication
import com.quabelix.android.RB
import com.quabelix.android.services.ServerResponseHandler
import com.quabelix.android.services.ServerTalk
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.firebase.messaging.FirebaseMessaging

class PushHelper(
        private val webApi: ServerTalk.WebApi,
        private val activity: Activity
) : ServerResponseHandler {

    /**
     * Request code given to the Play services error dialog, so the hosting activity can recognise
     * the dialog's result.
     */
    private val PLAY_SERVICES_RESOLUTION_REQUEST = 9000
    private val PROPERTY_REG_ID = "registration_id"

    fun registerToken() {
        if (checkPlayServices()) {
            val instance = FirebaseMessaging.getInstance()
            // token is a Task, so registerToken returns before any listener runs, and neither the
            // storing nor the server call has happened yet at that point.
            val token = instance.token
            token.addOnSuccessListener { t ->
                storeRegistrationId(t as String)
                registerInBackground(t)
            }

            token.addOnFailureListener { t -> t.printStackTrace() }
        }
    }

    //This method is used for storing  Registered Device Id.
    private fun storeRegistrationId(regId: String) {
        val prefs = getGCMPreferences()
        val editor = prefs.edit()
        editor.putString(PROPERTY_REG_ID, regId)
        // commit writes synchronously and blocks until the value is on disk, so the token is saved
        // before the server call on the next line starts.
        editor.commit()
    }

    private fun getGCMPreferences(): SharedPreferences {
        val prefs = MyApplication.getInstance().getSharedPreferences("PushRegister", Context.MODE_PRIVATE)
        return prefs
    }

    private fun registerInBackground(regid:String) {
        webApi.addNotificationToken(this, regid)
    }

    override fun onServerResponse(method: ServerTalk.WebApiMethod?, hasResponse: Boolean, responseContent: ServerTalk.ResponseContent?) {

    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. For a recoverable error it shows the fix-it
     * dialog, and for any other error it just logs. Both failure paths return false, so
     * registerToken skips the token request.
     */
    private fun checkPlayServices(): Boolean {
        val resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MyApplication.getInstance())
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                val dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST)
                dialog.setOnCancelListener { RB.debug("CLM", "PG services are obligatory.") }
                dialog.show()
            } else {
                RB.debug("CLM", "This device is not supported.")
            }
            return false
        }
        return true
    }
}
