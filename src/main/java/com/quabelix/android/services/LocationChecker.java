/*
 * Watches which activity is in the foreground and whether the GPS location provider is on,
 * re-checking on every activity resume and on every system location-provider change broadcast.
 * When the GPS state differs from the last one seen, it runs a background work-order task that
 * logs an enabled or disabled activity on each in-progress work order. When GPS is off and the
 * foreground activity is a FragmentActivity, it fetches work orders and then shows a
 * non-cancelable dialog asking the user to turn GPS on. currentActivity is shared by the lifecycle
 * callbacks, the receiver and the fetch task's onPostExecute, and is null between a pause and the
 * next resume.
 */
package com.quabelix.android.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.quabelix.android.ClientUtils;
import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.activities.GetWorkOrdersTask;
import com.quabelix.android.activities.LoginActivity;
import com.quabelix.android.activities.StartActivity;
import com.quabelix.android.activities.WorkOrderActivityAddActivity;
import com.quabelix.android.activities.WorkOrderListActivity;
import com.quabelix.android.objects.WorkOrder;

import java.util.ArrayList;
import java.util.List;

public class LocationChecker implements Application.ActivityLifecycleCallbacks {

    /**
     * Tag used both to show the dialog and to look it up again, so a second copy is not stacked on
     * the first.
     */
    private static final String GPS_DIALOG = "GPS_DIALOG";
    /**
     * Set on resume and cleared on pause, so it is non-null only while an activity is in the
     * foreground.
     */
    private Activity currentActivity;
    /**
     * Starts true, so a first check that finds GPS on sends no notification, while a first check
     * that finds it off does.
     */
    private boolean lastGpsStatus = true;
    /**
     * Runs on any provider change, not only GPS, and checks against the foreground activity; with
     * no activity resumed the check returns at once.
     */
    private BroadcastReceiver gpsStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null &&
                    LocationManager.PROVIDERS_CHANGED_ACTION.matches(intent.getAction())) {
                checkGpsSettings(currentActivity);
            }
        }

    };

    public LocationChecker() {
        // Registered on the application rather than on an activity, so broadcasts keep arriving as
        // activities come and go.
        IntentFilter intentFilter = new IntentFilter(
                LocationManager.PROVIDERS_CHANGED_ACTION);

        // register receiver for changes
        MyApplication.getInstance().registerReceiver(gpsStateReceiver, intentFilter);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        // Every resume checks again, so coming back from the settings screen with GPS still off
        // brings the dialog back.
        checkGpsSettings(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        currentActivity = null;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * The guards run in order: no activity, the start or login screen, or a client other than the
     * one ClientUtils.isClmClient accepts, each end the check. Status changes are reported before
     * the FragmentActivity test, so they are sent from any activity type, but the dialog only
     * appears over a FragmentActivity.
     */
    private void checkGpsSettings(Activity activity) {
        if (activity == null) {
            return;
        }
        if (shouldSkipActivity(activity)) {
            return;
        }

        if (!ClientUtils.isClmClient()) {
            return;
        }

        boolean isActive = checkGpsIsActive(activity);

        // Example: the last status was true and GPS is now off, so the status becomes false and
        // one disabled notice is sent; a later resume with GPS still off finds no change and sends
        // nothing.
        if (isActive != lastGpsStatus){
            lastGpsStatus = isActive;
            new LocationChecker.NotifyGpsStatus(isActive).execute();
        }

        if (isActive) {
            return;
        }

        if (!(activity instanceof FragmentActivity)) {
            return;
        }

        // Skips the fetch while the dialog is already up; the fetch is asynchronous, so its
        // onPostExecute checks everything again.
        if (!isGpsDialogShowing(((FragmentActivity) activity).getSupportFragmentManager())) {
            new GpsHelperGetWorkOrders().execute();
        }
    }

    /**
     * Fetches work orders through the inherited task, then logs a GPS enabled or disabled message
     * on each one that is in progress or in progress and on hold.
     */
    private class NotifyGpsStatus extends GetWorkOrdersTask {

        private boolean isEnabled;

        public NotifyGpsStatus(boolean isEnabled) {
            super("default","","", "1");
            this.isEnabled = isEnabled;
        }

        @Override
        protected WorkOrderListActivity.WorkOrderRequestResult doInBackground(Void... params) {
            WorkOrderListActivity.WorkOrderRequestResult result = super.doInBackground(params);

            try {
                String message = MyApplication.getInstance().getString(R.string.activity_gps_disabled);
                if (isEnabled) {
                    message = MyApplication.getInstance().getString(R.string.activity_gps_enabled);
                }

                // With no work orders the message is built but nothing is logged.
                if (result.workOrders == null || result.workOrders.isEmpty()) {
                    return result;
                }

                for (int i = 0; i < result.workOrders.size(); i++) {
                    WorkOrder wo = result.workOrders.get(i);
                    if ((wo.actual_status == WorkOrder.WO_STATUS_IN_PROGRESS)
                            || (wo.actual_status == WorkOrder.WO_STATUS_IN_PROGRESS_AND_HOLD)) {
                        WorkOrderActivityAddActivity.addActivity(MyApplication.getInstance(), wo.link_person_wo_id, 0, false, false,
                                message, 0);
                    }
                }
            }
            catch (Exception e) {
                // A failure while logging is reported and the fetched result is still returned.
                RB.handledException(e);
            }
            return result;
        }
    }

    /**
     * Fetches work orders and, once they arrive, shows the GPS dialog, telling it whether any of
     * them is in progress.
     */
    private class GpsHelperGetWorkOrders extends GetWorkOrdersTask {
        public GpsHelperGetWorkOrders() {
            super("default","","", "1");
        }

        @Override
        protected void onPostExecute(WorkOrderListActivity.WorkOrderRequestResult res) {
            List<WorkOrder> woList = new ArrayList<>();

            if (res.workOrders != null) {
                for (int i = 0; i < res.workOrders.size(); i++) {
                    WorkOrder wo = res.workOrders.get(i);
                    if ((wo.actual_status == WorkOrder.WO_STATUS_IN_PROGRESS)
                            || (wo.actual_status == WorkOrder.WO_STATUS_IN_PROGRESS_AND_HOLD)) {
                        woList.add(wo);
                    }
                }
            }

            // All conditions are tested again because during the fetch the activity may have
            // paused, GPS may have been turned on, or another dialog may have appeared.
            if (currentActivity != null && currentActivity instanceof FragmentActivity
                    && !checkGpsIsActive(currentActivity)
                    && !isGpsDialogShowing(((FragmentActivity) currentActivity).getSupportFragmentManager())) {
                // showNow commits the fragment at once, so isGpsDialogShowing can find it on the
                // very next check.
                GpsOffDialog.create(!woList.isEmpty()).showNow(((FragmentActivity) currentActivity).getSupportFragmentManager(), GPS_DIALOG);
            }
        }
    }

    /**
     * Warning dialog that can only be closed through its buttons; the in-progress flag adds a line
     * saying the admin has been notified.
     */
    public static final class GpsOffDialog extends DialogFragment {

        public static String IS_IN_PROGRESS = "IS_IN_PROGRESS";

        public static GpsOffDialog create(boolean isInProgress) {
            GpsOffDialog dialog = new GpsOffDialog();

            Bundle arguments = new Bundle();
            arguments.putBoolean(IS_IN_PROGRESS, isInProgress);
            dialog.setArguments(arguments);

            return dialog;
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            DialogInterface.OnClickListener onClickListener  = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        // Exit closes the host activity as well as the dialog.
                        case DialogInterface.BUTTON_NEGATIVE:
                            requireActivity().finish();
                            dismiss();
                            break;
                        // Does nothing here because onResume replaces this button's click
                        // handling.
                        case DialogInterface.BUTTON_NEUTRAL:
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system location settings; if no activity can take the
                            // intent, startActivity throws and a toast asks the user to enable GPS
                            // manually.
                            Intent gpsOptionsIntent = new Intent(
                                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            try {
                                startActivity(gpsOptionsIntent);
                                Toast.makeText(requireContext(), getResources().getString(R.string.enable_gps),
                                        Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                Toast.makeText(requireContext(), getResources().getString(R.string.manually_enable_gps),
                                        Toast.LENGTH_LONG).show();
                            }
                            break;
                    }
                }
            };

            AlertDialog.Builder dialog = new AlertDialog.Builder(requireContext());

            dialog.setTitle(getResources().getString(R.string.warning));
            StringBuilder message = new StringBuilder(getResources().getString(R.string.gps_not_enabled));

            if (getArguments() != null && getArguments().getBoolean(IS_IN_PROGRESS, false)) {
                message.append("\n");
                message.append(getString(R.string.gps_off_admin_notified));
            }
            dialog.setMessage(message.toString());

            dialog.setPositiveButton(getResources().getString(R.string.change_settings), onClickListener);
            dialog.setNeutralButton(getResources().getString(R.string.try_again), onClickListener);
            dialog.setNegativeButton(getResources().getString(R.string.exit), onClickListener);

            // Both calls are needed so that neither the back key nor a touch outside the dialog
            // can dismiss it.
            dialog.setCancelable(false);
            setCancelable(false);

            dialog.setIcon(android.R.drawable.ic_dialog_alert);

            return dialog.create();
        }

        @Override
        public void onResume() {
            super.onResume();

            // The buttons exist only once the dialog has been shown, hence here; a plain
            // AlertDialog button click would dismiss the dialog, so this listener replaces that
            // behaviour.
            AlertDialog dialog = (AlertDialog) getDialog();
            Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

            // the neutral button only closes the dialog once GPS is on
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkGpsIsActive(requireContext())) {
                        dismiss();
                    }
                }
            });
        }
    }

    /**
     * The start and login screens never trigger the GPS check.
     */
    private boolean shouldSkipActivity(Activity activity) {
        return activity instanceof StartActivity ||
                activity instanceof LoginActivity;
    }

    /**
     * Only the GPS provider counts; network-based location being on does not make this true.
     */
    private static boolean checkGpsIsActive(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * A dialog that is being removed does not count as showing, so a new one may be shown while
     * the old one is still closing.
     */
    private boolean isGpsDialogShowing(FragmentManager fm) {
        DialogFragment dialogFragment = (DialogFragment) fm.findFragmentByTag(GPS_DIALOG);

        return dialogFragment != null && dialogFragment.getDialog() != null &&
                dialogFragment.getDialog().isShowing() && !dialogFragment.isRemoving();
    }
}
