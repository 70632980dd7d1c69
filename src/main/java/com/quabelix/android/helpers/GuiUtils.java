/*
 * Static UI helpers: reading the system notification text colours, showing toasts and dialogs from
 * any thread, converting dp to pixels, collecting checked ListView positions, and formatting
 * prices and UTC timestamps. Work that must run on the main thread goes through one Handler bound
 * to the main looper, created lazily in a holder class. Calls made on the main thread run at once,
 * while calls from other threads are posted and run later. The notification colours are worked out
 * once, on first access, by inflating a sample notification.
 */
package com.quabelix.android.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.quabelix.android.MyApplication;
import com.quabelix.android.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class GuiUtils {

    public static String getPriceString(double price, boolean addCurrencySymbol) {
        // Formats with the US locale, so 3.5 with the symbol gives "3.50$". The width of 2 never
        // pads, because the output always has at least four characters.
        return String.format(US, "%02.2f%s", price,addCurrencySymbol ? "$" : "");
    }

    /**
     * Its static block runs once, on whichever thread first reads a notification colour. It builds
     * a notification with marker texts, inflates the content view into a throwaway layout, and
     * reads the colours of the TextViews showing those exact markers. A marker that is not found
     * falls back to white.
     */
    private static final class LazyColorLoader {
        private static final int titleColor;
        private static final int contentColor;

        static {
            Notification notification = new NotificationCompat.Builder(MyApplication.getInstance(), "Crm App")
                    .setContentText("content_text")
                    .setContentTitle("content_title")
                    .build();
            LinearLayout succesor = new LinearLayout(MyApplication.getInstance());
            @SuppressLint("RestrictedApi") RemoteViews contentView = getContentView(MyApplication.getInstance(), notification);
            succesor.addView(contentView.apply(MyApplication.getInstance(), succesor));

            Integer foundTitleColor = recurseGroup(succesor, "content_title");
            Integer foundContentColor = recurseGroup(succesor, "content_text");

            if (foundTitleColor != null)
                titleColor = foundTitleColor;
            else
                titleColor = Color.WHITE;

            if (foundContentColor != null)
                contentColor = foundContentColor;
            else
                contentColor = Color.WHITE;
        }

        /**
         * Prefers the notification's own contentView. On API 24 and above it rebuilds one through
         * recoverBuilder, and below that it returns null.
         */
        public static RemoteViews getContentView(Context context, Notification notification) {
            if (notification.contentView != null)
                return notification.contentView;
            if (Build.VERSION.SDK_INT >= 24)
                return Notification.Builder.recoverBuilder(context, notification).createContentView();
            else return null;
        }

        /**
         * Depth-first in child order, and the first TextView whose text equals the marker wins.
         * Its default colour is taken from the colour state list.
         */
        private static Integer recurseGroup(ViewGroup gp, String text) {
            final int count = gp.getChildCount();
            for (int i = 0; i < count; ++i) {
                final View child = gp.getChildAt(i);
                if (child instanceof TextView) {
                    final TextView textView = (TextView) child;
                    if (TextUtils.equals(textView.getText(), text))
                        return textView.getTextColors().getDefaultColor();
                } else if (child instanceof ViewGroup) {
                    final Integer result = recurseGroup((ViewGroup) child, text);
                    if (result != null)
                        return result;
                }
            }

            return null;
        }
    }

    public static int getNotificationTitleTextColor() {
        return LazyColorLoader.titleColor;
    }

    public static int getNotificationContentTextColor() {
        return LazyColorLoader.contentColor;
    }

    public static void showCustomToast(Context context, String result, int duration) {
        // The LENGTH_LONG passed here is replaced by the duration argument, and the default view
        // is replaced by the inflated layout whose message TextView shows the text.
        Toast toast = Toast.makeText(context, result, Toast.LENGTH_LONG);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.supertoast, null);
        TextView text = (TextView) view.findViewById(R.id.message);
        text.setText(result);

        toast.setView(view);
        toast.setDuration(duration);
        toast.show();
    }

    public static void showToast(final int resid)
    {
        if(GuiUtils.isUIThread())
            showToastInternal(resid);
        else
        {
            LazyLoader.handler.post(new Runnable() {
                @Override
                public void run() {
                    showToastInternal(resid);
                }
            });
        }
    }

    public static void showToast(final CharSequence message)
    {
        if(GuiUtils.isUIThread())
            showToastInternal(message);
        else
        {
            LazyLoader.handler.post(new Runnable() {
                @Override
                public void run() {
                    showToastInternal(message);
                }
            });
        }
    }

    private static void showToastInternal(int resid)
    {
        Toast toast = Toast.makeText(MyApplication.getInstance(), resid, Toast.LENGTH_LONG);
        toast.show();
    }

    private static void showToastInternal(CharSequence message)
    {
        Toast toast = Toast.makeText(MyApplication.getInstance(), message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Compares threads, while dismissSafe and showSafeDialog compare loopers. Both are true only
     * on the main thread.
     */
    public static boolean isUIThread() {

        boolean ret = false;

        if (Thread.currentThread() == Looper.getMainLooper().getThread())
            ret = true;

        return ret;
    }

    public static int[] extractSelectedIndices(ListView listView) {

        // The array keeps entries for positions that were later unchecked, with the value false,
        // which is why the loop filters. For example, {0:true, 2:false, 5:true} gives [0, 5] in
        // ascending key order.
        SparseBooleanArray checked = listView.getCheckedItemPositions();

        List<Integer> selectedItems = new ArrayList<>(checked.size());
        for (int i = 0; i < checked.size(); i++) {
            // Item position in adapter
            int position = checked.keyAt(i);
            // Add position if it is checked
            if (checked.valueAt(i))
                selectedItems.add(Integer.valueOf(position));
        }

        int[] indices = new int[selectedItems.size()];
        int i = 0;

        for(int v : selectedItems)
            indices[i++] = v;

        return indices;
    }

    public static int dpToPix(Context context, float dps) {

        Resources r = context.getResources();

        // Multiplies by the display density, and the cast truncates. 10 dp at density 1.5 gives
        // 15, but 3 dp at 1.33 gives 3.99, which becomes 3.
        int px = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dps,
                r.getDisplayMetrics()
        );

        return px;
    }

    /**
     * A null dialog is ignored, and any exception thrown by dismiss is swallowed in
     * dismissSafeInternal.
     */
    public static void dismissSafe(final DialogInterface dlg) {
        if( dlg == null )
            return;
        boolean ui_thread = (Looper.getMainLooper() == Looper.myLooper());
        if (ui_thread) {
            dismissSafeInternal(dlg);
        } else {
            LazyLoader.handler.post(new Runnable() {

                @Override
                public void run() {
                    dismissSafeInternal(dlg);
                }
            });
        }
    }

    public static void showSafeDialog(final Activity activity, final int dlgId) {
        if( activity == null )
            return;
        boolean ui_thread = (Looper.getMainLooper() == Looper.myLooper());
        if (ui_thread) {
            showSafeInternal(activity, dlgId);
        } else {
            LazyLoader.handler.post(new Runnable() {

                @Override
                public void run() {
                    showSafeInternal(activity, dlgId);
                }
            });
        }
    }

    /**
     * Skips activities that are finishing. Other failures are logged with the dialog id and the
     * activity's class name.
     */
    private static void showSafeInternal(Activity activity, int dlgId) {
        try {
            if( !activity.isFinishing()) {
                activity.showDialog(dlgId);
            }
        } catch(Exception exc) {
            FsLogger.getInstance().LogHandledException(exc, "Dialog id: " + dlgId + ", activity: " + activity.getClass().getSimpleName());
        }
    }

    private static void dismissSafeInternal(DialogInterface dlg) {
        try {
            dlg.dismiss();
        } catch(Exception e) {
            // ignore
        }
    }

    private static final class LazyLoader
    {
        private static final Handler handler = new Handler(Looper.getMainLooper());
    }
    private final static Locale US = Locale.US;

    /**
     * One formatter is shared by all callers. SimpleDateFormat is not thread-safe, so getIsoDate
     * is synchronized and creates the formatter on first use.
     */
    private static DateFormat sIsoTimeFormat;

    public static synchronized String getIsoDate(long dateTime)
    {
        if(sIsoTimeFormat == null) {
            // 'Z' is a literal character, which is correct only because the zone is set to UTC, so
            // 0 formats as "1970-01-01T00:00:00Z".
            sIsoTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", US);
            sIsoTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        return sIsoTimeFormat.format(dateTime);
    }
}
