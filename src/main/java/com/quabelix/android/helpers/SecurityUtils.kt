/*
 * encode and decode are inverses. encode reverses the string, takes its UTF-8 bytes and
 * Base64-encodes them without line breaks. decode undoes these steps in the opposite order. For
 * example, "ab" becomes "ba", which encodes to "YmE=".
 */
package com.quabelix.android.helpers

import android.util.Base64

import java.nio.charset.Charset

fun String.decode() : String =
    String(Base64.decode(this, Base64.NO_WRAP), Charset.forName("UTF-8")).reversed()

fun String.encode() : String =
    String(Base64.encode(
        this.reversed().toByteArray(Charset.forName("UTF-8")),
        Base64.NO_WRAP),
        Charset.forName("UTF-8"))
