package com.quabelix.android.services

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.quabelix.android.helpers.encode

class DeviceCredentialsStore(context: Context) {
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("ldefsdnjisdgsnijgds", Context.MODE_PRIVATE)
    private var login: String? by StringPreferenceDelegate(sharedPreferences, "LSDFdbimodvdifnv", null as String?)
    private var password: String? by StringPreferenceDelegate(sharedPreferences, "vda7e6ke4w0aurfurmu", null as String?)
    private var credentials: Array<String>? = null

    val isLoginDataSaved: Boolean
        get() = !login.isNullOrBlank() && !password.isNullOrBlank()

    val savedLoginData: Array<String>?
        get() {
            return credentials
        }

    init {
        refreshCredentials()
    }

    private fun refreshCredentials() {
        credentials = if (isLoginDataSaved) {
            val username: String = login!!;
            val password: String = password!!;
            arrayOf(username.encode(), password.encode())
        } else {
            null
        }
    }

    fun storeLoginData(login: String, password: String) {
        this.login = login
        this.password = password
        refreshCredentials()
    }

    fun clearLoginData() {
        login = null
        password = null
        refreshCredentials()
    }
}

fun String.toBase64(): String =
        Base64.encodeToString(this.toByteArray(charset("UTF-8")), Base64.DEFAULT)

fun String.fromBase64(): String = String(Base64.decode(this, Base64.DEFAULT),
        charset("UTF-8"))
