package com.quabelix.android.helpers

import org.json.JSONObject

/**
 * The string value of [name], or null when the key is missing or holds JSON null. Other values
 * are turned into text, so 5 gives "5". Unlike optString, a missing key never becomes "".
 */
fun JSONObject.optStringOrNull(name: String): String? =
    if (isNull(name)) null else optString(name)
