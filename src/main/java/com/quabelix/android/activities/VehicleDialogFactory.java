/*
 * Builds the dialogs used to pick a vehicle before a travel starts, and remembers in shared
 * preferences the last vehicle started through the dropdown. showStartTravelDialog resolves which
 * vehicle to suggest, then either asks to confirm that vehicle or opens a spinner dialog;
 * declining the confirmation also leads to the spinner. The chosen vehicle is delivered through
 * OnVehicleSelectedListener, and UNSELECTED_VEHICLE_ID (0) means no choice, including when nothing
 * has been saved.
 */
package com.quabelix.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.quabelix.android.MyApplication;
import com.quabelix.android.R;
import com.quabelix.android.data.LabeledID;
import com.quabelix.android.data.Vehicle;
import com.quabelix.android.data.visual.ObjectAdapter;
import com.quabelix.android.helpers.GuiUtils;
import com.quabelix.android.widgets.SpinnerEx;

import java.util.ArrayList;
import java.util.List;

public class VehicleDialogFactory
{
    /**
     * Preference file and key holding the last vehicle id saved by the dropdown.
     */
    private static String PREFERENCE_NAME_KEY = "VehicleDialogFactory.PREFERENCES";
    private static String SELECTED_VEHICLE_KEY = "VehicleDialogFactory.SELECTED_VEHICLE";

    /**
     * Means no vehicle; also the default returned when nothing has been saved.
     */
    public static Integer UNSELECTED_VEHICLE_ID = 0;

    /**
     * preselectedVehicleId must not be null, since equals is called on it. Example: passing 0 with
     * 42 saved and vehicle 42 in the list shows the confirm dialog for it; if 42 is missing from
     * the list, the dropdown opens instead.
     */
    public static void showStartTravelDialog(final Activity activity, final List<Vehicle> vehicles, Integer preselectedVehicleId, final OnVehicleSelectedListener onVehicleSelectedListener)
    {
        // getting latest or 0(if nothing saved)
        final Integer latestSelectedVehicleId = getDefaultChosenVehicle();

        if (preselectedVehicleId.equals(UNSELECTED_VEHICLE_ID))
            preselectedVehicleId = latestSelectedVehicleId;

        Vehicle preselectedVehicle = null;

        boolean isExistingSelectedVehicle = false;

        for (int i = 0; i < vehicles.size(); i++) {
            // Linear search for the suggested id that stops at the first match.
            if (vehicles.get(i).getID() == preselectedVehicleId) {
                preselectedVehicle = vehicles.get(i);
                isExistingSelectedVehicle = true;
                break;
            }
        }
        // The dropdown is shown when no id could be resolved or the resolved id is not in the
        // list.
        if (preselectedVehicleId.equals(UNSELECTED_VEHICLE_ID) || !isExistingSelectedVehicle) {
            // no known preselected vehicle, let the user choose one
            showChooseVehicleDropdown(activity, vehicles, preselectedVehicleId, onVehicleSelectedListener);
        }
        else {
            // show start travel with preselected vehicle
            showConfirmVehicleDialog(activity, vehicles, preselectedVehicle, onVehicleSelectedListener);
        }
    }

    /**
     * Yes passes the suggested vehicle straight to the listener without saving it as the default;
     * No reopens the choice as a dropdown with that vehicle preselected.
     */
    private static void showConfirmVehicleDialog(final Activity context, final List<Vehicle> vehicles, final Vehicle preselectedVehicle, final OnVehicleSelectedListener onVehicleSelectedListener)
    {
        final android.content.res.Resources rsrc = context.getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.confirm_vehicle_question);

        String dlgMsg = preselectedVehicle.getName();

        builder.setMessage(dlgMsg);

        builder = builder.setPositiveButton(rsrc.getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        onVehicleSelectedListener.onVehicleSelected(preselectedVehicle);
                    }
                });

        builder = builder.setNegativeButton(rsrc.getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        showChooseVehicleDropdown(context, vehicles, preselectedVehicle.getID(), onVehicleSelectedListener);
                    }
                });

        builder.setCancelable(true);
        AlertDialog dlg = builder.create();
        dlg.setOwnerActivity(context);
        dlg.show();
    }

    /**
     * The spinner starts on preselectedVehicleId when it is in the list, otherwise on its first
     * entry.
     */
    private static void showChooseVehicleDropdown(final Activity context, final List<Vehicle> vehicles, Integer preselectedVehicleId, final OnVehicleSelectedListener onVehicleSelectedListener)
    {
        final android.content.res.Resources rsrc = context.getResources();

        LayoutInflater inflater = LayoutInflater.from(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.start_travel_form_title);

        View formView = inflater.inflate(R.layout.dialog_start_travel, null);
        final SpinnerEx vehicleSpinner = (SpinnerEx) formView.findViewById(R.id.start_travel_vehicle);

        setUpVehicleSpinner(vehicles, preselectedVehicleId, vehicleSpinner);
        // Selection changes need no handling; the value is read when Start is pressed.
        vehicleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l){
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        builder.setView(formView);
        builder = builder.setPositiveButton(rsrc.getString(R.string.start), null);
        builder = builder.setNegativeButton(rsrc.getString(R.string.cancel), null);

        builder.setCancelable(true);
        final AlertDialog dlg = builder.create();
        dlg.setOwnerActivity(context);
        // Keeps the soft keyboard hidden when the dialog opens.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dlg.show();

        // button listeners are set after show() so the start button does not always close the dialog
        Button btnCancel = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                dlg.dismiss();
            }
        });
        Button btnStart = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){

                // Maps the spinner entry back to the matching Vehicle from the list; an entry with
                // no match is wrapped in a new Vehicle built from its id and name.
                LabeledID selectedVehicle = (LabeledID) vehicleSpinner.getSelectedItem();
                Vehicle vehicle = null;
                if (selectedVehicle != null) {
                    for (int i = 0 ; i < vehicles.size(); i++){
                        if (vehicles.get(i).getID() == selectedVehicle.getID()) {
                            vehicle = vehicles.get(i);
                            break;
                        }
                    }
                }

                if (vehicle == null) {
                    // selected vehicle is not in the original vehicle list
                    vehicle = new Vehicle(selectedVehicle.getID(), selectedVehicle.getName());
                }

                // An unselected id shows a toast and returns before dismiss(), so the dialog stays
                // open for another choice.
                if (vehicle.getID() == UNSELECTED_VEHICLE_ID) {
                    GuiUtils.showCustomToast(context, context.getString(R.string.please_select_vehicle), Toast.LENGTH_LONG);
                    return;
                }
                else {
                    // Only this path saves the id as the default, so the next
                    // showStartTravelDialog call with 0 suggests it.
                    if (vehicle.getID() == selectedVehicle.getID()) {
                        // Allow startTravel only with valid vehicle
                        setDefaultChosenVehicle(vehicle.getID());
                        onVehicleSelectedListener.onVehicleSelected(vehicle);
                        dlg.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Fills the spinner with LabeledID.NOT_SELECTED at index 0 followed by each vehicle in list
     * order, so vehicle i sits at index i + 1. Example: vehicles 7 and 9 with preselected 9 give
     * entries [not selected, 7, 9] and selection index 2; an id not in the list leaves index 0.
     */
    public static void setUpVehicleSpinner(List<Vehicle> vehicleList, Integer preselectedVehicleId, SpinnerEx vehicleSpinner)
    {
        ObjectAdapter<LabeledID> adapter = new ObjectAdapter<LabeledID>(new SimpleLabelIdRenderer(R.layout.two_line_spinner_dropdown_item));

        List<LabeledID> vehicleRange = new ArrayList<>();

        // add not selected as first

        vehicleRange.add(LabeledID.NOT_SELECTED);

        int selectedIndex = 0;

        // add all vehicles from list, also find index of selected vehicle
        for (int i = 0; i < vehicleList.size(); i++) {
            Vehicle vehicle = vehicleList.get(i);
            vehicleRange.add(new LabeledID(vehicle.getID(), vehicle.getName()));
            if (vehicle.getID() == preselectedVehicleId){
                // add +1 because of
                // that vehicle range add "not selected" before others
                selectedIndex = i + 1;
            }
        }

        adapter.setRange(vehicleRange);
        vehicleSpinner.setAdapter(adapter);
        vehicleSpinner.setSelection(selectedIndex);
    }

    /**
     * Reads the saved id, or UNSELECTED_VEHICLE_ID when nothing was saved.
     */
    public static Integer getDefaultChosenVehicle()
    {
        SharedPreferences preferences = getVehiclePreferences();
        Integer vehicleId = preferences.getInt(SELECTED_VEHICLE_KEY, UNSELECTED_VEHICLE_ID);

        return vehicleId;
    }
    /**
     * commit() writes synchronously, so the id is stored before the listener runs.
     */
    private static void setDefaultChosenVehicle(int vehicleId)
    {
        SharedPreferences preferences = getVehiclePreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(SELECTED_VEHICLE_KEY, vehicleId);
        editor.commit();
    }

    private static SharedPreferences getVehiclePreferences()
    {
        // Uses the application context, so the preferences do not depend on which activity shows
        // the dialog.
        Context context = MyApplication.getInstance();
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME_KEY,
                Context.MODE_PRIVATE);
        return preferences;
    }

    /**
     * Callback receiving the chosen vehicle; from the dropdown it may be a Vehicle created from
     * the spinner entry rather than one from the given list.
     */
    interface OnVehicleSelectedListener
    {
        void onVehicleSelected(Vehicle selectedVehicle);
    }
}
