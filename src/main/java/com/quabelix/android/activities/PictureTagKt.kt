/*
 * Turns a tag list into an array of display names.
 */
@file:JvmName("PictureTagKt")

package com.quabelix.android.activities

fun List<PictureTag>.getLabels(): Array<String> {
    return map { it.name }.toTypedArray()
}
