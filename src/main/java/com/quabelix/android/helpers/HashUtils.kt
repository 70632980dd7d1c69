/*
 * Hashes a string with the named MessageDigest algorithm and returns the digest as uppercase hex.
 * The input bytes come from toByteArray, which in Kotlin defaults to UTF-8. Each digest byte
 * becomes exactly two characters, so SHA-256 gives 64 characters.
 */
package com.quabelix.android.helpers

import java.security.MessageDigest

object HashUtils {
    private const val HEX_CHARS = "0123456789ABCDEF"

    fun sha512(input: String): String = hashString( "SHA-512", input)

    fun sha256(input: String): String = hashString( "SHA-256", input)

    fun sha1(input: String): String = hashString( "SHA-1", input)

    private fun hashString(type: String, input: String): String {
        val bytes = MessageDigest
            .getInstance(type)
            .digest(input.toByteArray())
        val result = StringBuilder(bytes.size * 2)

        bytes.forEach {
            val i = it.toInt()
            // The masks handle negative bytes. For byte -1 (0xFF), i is -1. Then -1 shr 4 is still
            // -1, and masking with 0x0f gives 15, which is 'F'. The next line gives 'F' as well.
            result.append(HEX_CHARS[i shr 4 and 0x0f])
            result.append(HEX_CHARS[i and 0x0f])
        }

        return result.toString()
    }
}

/**
 * Shortcut so callers can write text.sha256().
 */
fun String.sha256() = HashUtils.sha256(this)
