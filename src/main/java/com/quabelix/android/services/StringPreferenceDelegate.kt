package com.quabelix.android.services

import android.content.SharedPreferences
import kotlin.reflect.KProperty

/**
 * Class for getting, setting and persisting *String* values from preferences, stored Base64-encoded.
 * Values are written with commit().
 *
 * @param sharedPreferences Shared Preferences
 * @param key               Key name of the value it has to deal with
 * @param defaultValue      Default value of the preference
 */

class StringPreferenceDelegate(private val sharedPreferences: SharedPreferences, private val key: String, private val defaultValue: String? = "") : PreferenceDelegate<String?>() {

    override fun getValue(thisRef: Any, property: KProperty<*>): String? {
        return sharedPreferences.getString(key, defaultValue)?.fromBase64()
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) {
        sharedPreferences.edit().apply {
            putString(key, value?.toBase64())
            commit()
        }
    }
}
