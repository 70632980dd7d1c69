/*
 * Builds the Intent that a notification opens, starting from a JSON payload string. The calendar
 * variant reads b.details.calendar_event_id. The action variant reads b.action.method as a URI
 * whose table_name query parameter picks a work order or bill screen. A null payload, a missing
 * key, a bad number or an unknown table all fall back to the plain ListCalendarEventsActivity
 * intent, and any exception is reported first. Every specific intent also carries a
 * NOTIFICATION_ID_TAG extra derived from the record id.
 */
package com.quabelix.android.gcm

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.quabelix.android.RB
import com.quabelix.android.activities.ListCalendarEventsActivity
import com.quabelix.android.activities.WorkOrderActivity
import com.quabelix.android.activities.receipts.EntryListActivity

import org.json.JSONObject

object NotificationPayloadUtils {
    fun extractCalendarActionFromNotification(payload: String?, context: Context): Intent {
        if (payload == null) {
            return getActivitiesIntent(context)
        }

        return try {
            val json = JSONObject(payload)
            // Example: {"b":{"details":{"calendar_event_id":42}}} gives the redirect intent for
            // event 42. If any key is missing, getJSONObject or getInt throws, and the catch
            // returns the fallback intent.
            val calendarEventId = json.getJSONObject("b").getJSONObject("details").getInt("calendar_event_id")
            getCalendarEventActivity(context, calendarEventId)
        }
        catch (e: Exception) {
            RB.handledException(e)
            getActivitiesIntent(context)
        }
    }

    fun extractActionFromNotification(payload: String?, context: Context): Intent {
        if (payload == null) {
            return getActivitiesIntent(context)
        }

        return try {
            val json = JSONObject(payload)
            // Example: a method of "...?table_name=bill&record_id=7" leads to the bill intent for
            // record 7. Any other table_name, or none at all, gives the fallback.
            val action = Uri.parse(json.getJSONObject("b").getJSONObject("action").getString("method"))
            val tableName = action.getQueryParameter("table_name")

            when (tableName) {
                "work_order" -> getWorkOrderIntent(context, action)
                "bill" -> getBillIntent(context, action)
                else -> getActivitiesIntent(context)
            }
        }
        catch(e: Exception) {
            RB.handledException(e)
            getActivitiesIntent(context)
        }
    }

    private fun getCalendarEventActivity(context: Context, calendarEventId: Int): Intent {
        val intent = ListCalendarEventsActivity.createRedirectIntent(context, calendarEventId)
        intent.putExtra("NOTIFICATION_ID_TAG", calendarEventId)
        return intent
    }

    private fun getWorkOrderIntent(context: Context, url: Uri): Intent {
        // A missing record_id throws on !!, and a non-numeric value throws in toInt. Both
        // exceptions reach the caller's catch, which returns the fallback intent.
        val recordId = url.getQueryParameter("record_id")!!.toInt()
        val intent = WorkOrderActivity.createIntent(context, url.getQueryParameter("record_id")!!.toInt(), recordId)
        intent.putExtra("NOTIFICATION_ID_TAG", recordId)
        return intent
    }

    private fun getBillIntent(context: Context, url: Uri): Intent {
        val recordId = url.getQueryParameter("record_id")!!.toInt()
        val intent = EntryListActivity.createIntent(context, recordId)
        // The offset keeps bill tags apart from work order tags that have the same record id. For
        // example, bill 7 is tagged 1000000007, while work order 7 is tagged 7.
        intent.putExtra("NOTIFICATION_ID_TAG", BILL_TAG_OFFSET + recordId)
        return intent
    }

    private fun getActivitiesIntent(context: Context): Intent {
        return Intent(context, ListCalendarEventsActivity::class.java)
    }

    private const val BILL_TAG_OFFSET = 1000000000
}
