/*
 * Persists app-wide settings in a private SharedPreferences file named "AppPreferences", one key
 * per setting. Each flag has a getter that reads with a false default and a setter that writes
 * with commit(), so the value is on disk before the setter returns. Picture tags are stored as two
 * parallel strings, one of tag ids and one of display names, each joined with "@@". The getter
 * splits both back and pairs them by position, and falls back to DEFAULT_PICTURE_TAGS when nothing
 * usable is stored.
 */
package com.quabelix.android.activities

import android.content.Context
import android.content.SharedPreferences
import com.quabelix.android.RB

class AppPreferences(context: Context) {
    /**
     * Within a process, every instance built from any Context gets the same named file, so a value
     * set through one instance is read by another.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)

    private val LAB_TECH_PERMISSION_KEY = "LAB_TECH_PERMISSION_KEY"
    fun setLabtechPermissions(enabled: Boolean) {
        preferences.edit().putBoolean(LAB_TECH_PERMISSION_KEY, enabled).commit()
    }

    fun hasLabtechPermissions(): Boolean =
        preferences.getBoolean(LAB_TECH_PERMISSION_KEY, false)

    private val ISSUE_TRACKER_KEY = "ISSUE_TRACKER_KEY"
    fun isIssueTrackerEnabled(): Boolean {
        return preferences.getBoolean(ISSUE_TRACKER_KEY, false)
    }

    fun setIssueTrackerEnabled(issueTrackerEnabled: Boolean) {
        preferences.edit().putBoolean(ISSUE_TRACKER_KEY, issueTrackerEnabled).commit()
    }

    private val SHOW_DESCRIPTION_IN_WO_LIST_KEY = "SHOW_DESCRIPTION_IN_WO_LIST_KEY"
    fun isShowDescriptionInWOListEnabled(): Boolean {
        return preferences.getBoolean(SHOW_DESCRIPTION_IN_WO_LIST_KEY, false)
    }

    fun setShowDescriptionInWOListEnabled(mShowDescriptionInWOListEnabled: Boolean) {
        preferences.edit().putBoolean(SHOW_DESCRIPTION_IN_WO_LIST_KEY, mShowDescriptionInWOListEnabled).commit()
    }

    private val SHOW_DESCRIPTION_IN_WO_DETAILS_KEY = "SHOW_DESCRIPTION_IN_WO_DETAILS_KEY"
    fun isShowDescriptionInWODetailsEnabled(): Boolean {
        return preferences.getBoolean(SHOW_DESCRIPTION_IN_WO_DETAILS_KEY, false)
    }

    fun setShowDescriptionInWODetailsEnabled(mShowDescriptionInWODetailsEnabled: Boolean) {
        preferences.edit().putBoolean(SHOW_DESCRIPTION_IN_WO_DETAILS_KEY, mShowDescriptionInWODetailsEnabled).commit()
    }

    private val PURCHASE_ORDER_REQUIRED_ON_BILL_KEY =
        "PURCHASE_ORDER_REQUIRED_ON_BILL_KEY"

    fun isPurchaseOrderRequiredOnBills(): Boolean {
        return preferences.getBoolean(PURCHASE_ORDER_REQUIRED_ON_BILL_KEY, false)
    }

    fun setPurchaseOrderRequiredOnBills(purchaseOrderRequiredOnBills: Boolean) {
        preferences.edit().putBoolean(
                PURCHASE_ORDER_REQUIRED_ON_BILL_KEY,
                purchaseOrderRequiredOnBills
            ).commit()
    }

    private val PICTURE_TAGS = "PICTURE_TAGS"
    private val PICTURE_TAGS_NAMES = "PICTURE_TAGS_NAMES"
    private val CLIENT_KEY = "CLIENT_KEY"

    /**
     * Returns an empty string, not null, when no client has been stored.
     */
    fun getCurrentClient(): String? {
        return preferences.getString(CLIENT_KEY, "")
    }

    fun setCurrentClient(client: String?) {
        preferences.edit().putString(CLIENT_KEY, client).commit()
    }

    private val IS_USING_PHOTO_URLS = "IS_USING_PHOTO_URLS"

    fun isUsingPhotoUrls(): Boolean {
        return preferences.getBoolean(IS_USING_PHOTO_URLS, false)
    }

    fun setUsingPhotoUrls(usePhotoUrls: Boolean) {
        preferences.edit().putBoolean(IS_USING_PHOTO_URLS, usePhotoUrls).commit()
    }
    private val USE_UTC_KEY = "USE_UTC_KEY"

    fun getUseUtc(): Boolean {
        return preferences.getBoolean(USE_UTC_KEY, false)
    }

    fun setUseUtc(useUtc: Boolean) {
        preferences.edit().putBoolean(USE_UTC_KEY, useUtc).commit()
    }

    fun getPictureTagList(): List<PictureTag> {
        try {
            val tags = preferences.getString(PICTURE_TAGS, "")!!
            val tagArray = convertToArray(tags)
            val names = preferences.getString(PICTURE_TAGS_NAMES, "")!!
            val nameArray = convertToArray(names)

            val pictureTags = mutableListOf<PictureTag>()
            for (i in tagArray.indices) {
                pictureTags.add(PictureTag(tagArray[i], nameArray[i]))
            }

            return if (pictureTags.isEmpty()) {
                DEFAULT_PICTURE_TAGS
            } else {
                pictureTags
            }
        } catch (e : Exception) {
            RB.handledException(e)
            return DEFAULT_PICTURE_TAGS
        }
    }

    /**
     * Writes both parallel strings in one editor and one commit, so tags and names keep the same
     * length and order for getPictureTagList.
     */
    fun setPictureTagList(tags : List<PictureTag>) {
        preferences.edit().apply {
            putString(PICTURE_TAGS, convertToString(tags.map {
                it.tag
            }))
            putString(PICTURE_TAGS_NAMES, convertToString(tags.map {
                it.name
            }))
        }.commit()
    }

    // Lists are stored as a single string joined with "@@"
    private fun convertToString(strings: List<String>): String =
        strings.joinToString(separator = "@@") { it }

    /**
     * Blank text maps to an empty list rather than to the single empty element that split would
     * return, so an unset key reads as no tags.
     */
    private fun convertToArray(text: String): List<String> =
        text.takeIf { it.isNotBlank() }?.split("@@") ?: listOf()

    companion object {
        // Fallback returned by getPictureTagList whenever the stored tags are empty or cannot be
        // read.
        val DEFAULT_PICTURE_TAGS: List<PictureTag> =
            mutableListOf(
                PictureTag("before", "before job"),
                PictureTag("during", "during job"),
                PictureTag("after", "after job"),
                PictureTag("receipt", "receipt"),
                PictureTag("wo_ticket", "work order ticket"),
                PictureTag("quote_form", "quote form")
            )
    }
}
