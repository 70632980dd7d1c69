/*
 * Wraps a CalendarPickerView in an AlertDialog with Save and Cancel buttons and reports the chosen
 * date through OnDateSetListener. Both constructors inflate the layout and build the dialog first,
 * then initialise the picker, and show repeats that initialisation shortly after the dialog
 * appears. The picker allows two years either side of the starting calendar and starts on that
 * calendar's date each time, because the field is never updated from a selection.
 */
package com.quabelix.android.activities.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.quabelix.android.R;
import com.squareup.timessquare.CalendarPickerView;

import java.util.Calendar;
import java.util.Date;

public class FsDatePickerDialog {
	private Activity activity;
	private CalendarPickerView calendarPicker;
	private Calendar calendar;
	private AlertDialog innerDialog;
	private View view;
	private OnDateSetListener listener;
	
	
	public interface OnDateSetListener{
	    /**
	     * Called when the dialog date is set.
	     *
	     * @param view the picker associated with the dialog
	     * @param year the selected year
	     * @param monthOfYear the selected month (0-11) for compatibility with
	     *                    {@link java.util.Calendar}.
	     * @param dayOfMonth th selected day of the month (1-31)
	     */
	    void onDateSet(FsDatePickerDialog view, int year, int monthOfYear,int dayOfMonth);
	}
	
	public FsDatePickerDialog(Activity context,OnDateSetListener listener){
		activity=context;
		// Without a calendar argument, the dialog starts at the current date and time.
		calendar=Calendar.getInstance();
		this.listener=listener;
		// createInnerDialog must run before initDate, since initDate looks up the picker in the
		// view it inflates.
		createInnerDialog();
		initDate();
		}
	
	public FsDatePickerDialog(Activity context,OnDateSetListener listener,Calendar calendar){
		activity=context;
		this.calendar=calendar;
		
		this.listener=listener;
	
		createInnerDialog();
		
		initDate();
		
	}
	private void initDate(){
		
		Calendar maxDate = Calendar.getInstance();
		// Copying the millis leaves the caller's calendar unchanged; a start on a given day in
		// year Y gives a range from that day in Y-2 to that day in Y+2.
		maxDate.setTimeInMillis(calendar.getTimeInMillis());
		maxDate.add(Calendar.YEAR, 2);
		
		Calendar minDate = Calendar.getInstance();
		minDate.setTimeInMillis(calendar.getTimeInMillis());
		minDate.add(Calendar.YEAR, -2);
		
		calendarPicker = (CalendarPickerView) view.findViewById(R.id.calendar_view);
		calendarPicker.init(minDate.getTime(), maxDate.getTime()).withSelectedDate(calendar.getTime());	
	
}
	private void createInnerDialog() {
		AlertDialog.Builder builder=new AlertDialog.Builder(activity);
		
		LayoutInflater inflater = activity.getLayoutInflater();

		 view=inflater.inflate(R.layout.fs_date_picker, null);
		 builder.setView(view);
		builder.setPositiveButton(activity.getResources().getString(R.string.save),new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Date date = calendarPicker.getSelectedDate();
				Calendar c = Calendar.getInstance();
				c.setTime(date);
				// Calendar.MONTH is zero-based, so a January pick reports monthOfYear 0, matching
				// the listener's 0-11 range.
				listener.onDateSet(FsDatePickerDialog.this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			}
		  });
		
		builder.setNegativeButton(activity.getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// innerDialog is assigned before the dialog can be shown, so it is set when this
				// runs.
				innerDialog.cancel();
				
			}
		});
	
		innerDialog=builder.create();
	}
	public void setTitle(CharSequence msg){
		innerDialog.setTitle(msg);
	}
	

	/**
	 * Reinitialising 350 ms after showing resets the range and selection to the starting calendar
	 * on every open, discarding any earlier pick.
	 */
	public void show() {
		innerDialog.show();
		
		/**
		 * This will set up CalendarPickerView properly.
		 */
		view.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				initDate();
			}
		}, 350);
		
	}
	
	

}
