/*
 * Declares an empty singleton object that has no members at all.
 */
package com.quabelix.android.data.visual

object ListParseUtils
