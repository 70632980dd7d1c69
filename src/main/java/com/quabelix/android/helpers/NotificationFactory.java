/*
 * Builds and posts status-bar notifications. showNotification posts a simple title-and-text
 * notification that opens the given intent. updateIncompletedEventsNotification shows, refreshes
 * or removes a custom-layout summary of incomplete work-order and calendar events under one fixed
 * id.
 */
package com.quabelix.android.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.quabelix.android.R;
import com.quabelix.android.activities.ListCalendarEventsActivity;
import com.quabelix.android.activities.WorkOrderListActivity;

import java.util.Locale;

public class NotificationFactory {

    /**
     * Intent extra that showNotification reads to choose the notification id and pending-intent
     * request code.
     */
    public static final String NOTIFICATION_ID_TAG = "NOTIFICATION_ID_TAG";
    private static final int    NTF_EVENTS         = R.layout.ntf_incompleted_tasks;
    private static final int NOTIFICATION_ID  = 1000;
    public static final String  ACTION_EMPTY       = "com.quabelix.android.action_empty";
    public static final String  ACTION_LIST_EVENTS = "com.quabelix.android.action_list_events";

    public static void showNotification(Context context, String title, String message, Intent intent) {
        // Defaults to 1000 when the intent has no NOTIFICATION_ID_TAG extra. The same number
        // serves as request code and notification id, so a later call with the same id replaces
        // the earlier notification.
        Integer notificationId = NOTIFICATION_ID;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Crm App");

        builder.setSmallIcon(R.drawable.wo_status_issued);
        builder.setContentTitle(title);
        builder.setContentText(message);
        
        if (intent.hasExtra(NOTIFICATION_ID_TAG)) {
            notificationId = intent.getIntExtra(NOTIFICATION_ID_TAG, notificationId);
        }
        
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with this request code before
        // making the new one, so tapping opens the latest intent with its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, builder.build());
    }

    public static void updateIncompletedEventsNotification(Context context, int numEvents, int numCalendarEvents) {
        final int incompletedSum = numEvents + numCalendarEvents;
        
        // A sum of zero or less removes the notification instead of showing it.
        if (incompletedSum > 0) {
            String msg2 = String
                    .format(Locale.US,
                            context.getString(R.string.you_have) + "%d" + context.getString(R.string.incompleted) + "%s",
                            incompletedSum, (incompletedSum > 1) ? context.getString(R.string.events) : context.getString(R.string.event));
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Crm App");
            
            builder.setSmallIcon(R.drawable.wo_status_issued);

            // Text colors come from GuiUtils; the title view gets its own color and the other text
            // views share the content color.
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.ntf_incompleted_tasks);
            int color = GuiUtils.getNotificationContentTextColor();
            view.setTextColor(R.id.nt_textview_label1, color);
            view.setTextColor(R.id.nt_textview_overall, GuiUtils.getNotificationTitleTextColor());
            view.setTextColor(R.id.nt_textview_wo, color);
            view.setTextColor(R.id.nt_textview_label2, color);
            view.setTextColor(R.id.nt_textview_calendar_events, color);

            view.setTextViewText(R.id.nt_textview_overall, context.getResources().getString(R.string.you_have_incompleted_events));
            view.setTextViewText(R.id.nt_textview_wo, String.valueOf(numEvents));
            view.setTextViewText(R.id.nt_textview_calendar_events, String.valueOf(numCalendarEvents));

            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setContent(view);
            
            Intent intent;
            
            // Picks the target. Both counts positive opens a chooser for ACTION_LIST_EVENTS, only
            // calendar events opens the calendar list, and otherwise the work order list opens;
            // for example, counts 3 and 0 open WorkOrderListActivity.
            if (numEvents > 0 && numCalendarEvents > 0) {
                intent = Intent.createChooser(new Intent(ACTION_LIST_EVENTS), context.getResources().getString(R.string.select_events_to_show));
            } else if (numCalendarEvents > 0) {
                intent = new Intent(context, ListCalendarEventsActivity.class);
            } else {
                intent = new Intent(context, WorkOrderListActivity.class);
            }
            
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            
            builder.setContentIntent(pendingIntent);
            // Later updates while the notification is showing change its contents without alerting
            // again.
            builder.setOnlyAlertOnce(true);
    
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The layout resource id doubles as the notification id, so each update replaces the
            // same notification and the cancel below removes it.
            notificationManager.notify(NTF_EVENTS, builder.build());
            notificationManager.notify(NTF_EVENTS, builder.build());
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NTF_EVENTS); 
        }
    }


}
