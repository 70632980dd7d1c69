package com.quabelix.android.services

import kotlin.properties.ReadWriteProperty

/**
 * Represents preference that is backed by shared preferences. Implementation - StringPreferenceDelegate.
 */
abstract class PreferenceDelegate<T> : ReadWriteProperty<Any, T>
