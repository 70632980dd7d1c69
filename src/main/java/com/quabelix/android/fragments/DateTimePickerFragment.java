/*
 * Lets the user pick a date, a time or both through one or two buttons, keeping the chosen instant
 * in a single Calendar. Tapping a button opens a nested picker dialog seeded with the current
 * instant via putCalendar. The dialog hands its result back by calling this fragment's
 * onActivityResult directly as its target. That method merges the picked fields into the calendar,
 * refreshes the button labels through updateState and notifies the host activity. The host must
 * implement OnDateTimeChangeListener, and the mode, from arguments or layout attributes, decides
 * which buttons show.
 */
package com.quabelix.android.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quabelix.android.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTimePickerFragment extends Fragment implements View.OnClickListener {
	/**
	 * Bundle keys; KEY_TIME_MILLIS is also the key that putCalendar writes and loadCalendar reads,
	 * so the outer fragment and the dialogs share it.
	 */
	private static final String KEY_MODE        = "mode";
	private static final String KEY_TIME_MILLIS = "time_millis";


	/**
	 * Display modes: MODE_NORMAL shows both buttons, MODE_DATE only the date button, MODE_TIME
	 * only the time button; newInstance rejects any other value.
	 */
	public static final int MODE_NORMAL = 0;
	public static final int MODE_DATE   = 1;
	public static final int MODE_TIME   = 2;

	/**
	 * Request codes given to the dialogs as target request codes and matched in onActivityResult
	 * to tell a date result from a time result.
	 */
	private static final int REQUEST_DATE = 1;
	private static final int REQUEST_TIME = 2;

	private int mMode;

	/**
	 * Holds the selected instant; date results replace only year, month and day, and time results
	 * replace only hour and minute.
	 */
	private Calendar mCalendar;

	private Button mDateButton;
	private Button mTimeButton;
	private OnDateTimeChangeListener mListener;


	/**
	 * Any int other than the three mode constants throws before a fragment is built, so fragments
	 * made here always carry a known mode.
	 */
	public static DateTimePickerFragment newInstance(int mode) throws IllegalArgumentException {
		if (!(mode == MODE_NORMAL || mode == MODE_DATE || mode == MODE_TIME)) {
			throw new IllegalArgumentException("Invalid mode specified");
		}

		final Bundle args = new Bundle();
		args.putInt(KEY_MODE, mode);
		DateTimePickerFragment fragment = new DateTimePickerFragment();
		fragment.setArguments(args);

		return fragment;
	}

	public static DateTimePickerFragment newInstance() {
		return newInstance(MODE_NORMAL);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the instant saved in onSaveInstanceState when recreated, otherwise starts at
		// the current time.
		mCalendar = GregorianCalendar.getInstance();
		if (savedInstanceState != null) {
			mCalendar.setTimeInMillis(savedInstanceState.getLong(KEY_TIME_MILLIS));
		} else {
			mCalendar.setTimeInMillis(System.currentTimeMillis());
		}

		final Bundle arguments = getArguments();

		// Without arguments, the mode set in onInflate is kept.
		if (arguments != null) {
			mMode = arguments.getInt(KEY_MODE);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fails at attach time so that onActivityResult can call mListener without a null check.
		if (activity instanceof OnDateTimeChangeListener) {
			mListener = (OnDateTimeChangeListener) activity;
		} else {
			throw new IllegalStateException("Activity does not implement OnDateTimeChangeListener");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(KEY_TIME_MILLIS, mCalendar.getTimeInMillis());
	}


	public long getSelectedDateTime() {
		return mCalendar.getTimeInMillis();
	}

	/**
	 * Works on a clone so mCalendar keeps its time; e.g. an instant at 14:35:20.500 yields
	 * 00:00:00.000 of the same day in the calendar's time zone.
	 */
	public long getSelectedDate() {
		final Calendar cal = (Calendar) mCalendar.clone();

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTimeInMillis();
	}

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);

		// Reads the first attribute of the DateTimePickerFragment styleable as the mode,
		// defaulting to 0 (MODE_NORMAL); the TypedArray is recycled even if reading throws.
		final TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.DateTimePickerFragment);

		try {
			mMode = a.getInt(0, 0);
		} finally {
			a.recycle();
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(getFragmentLayout(), container, false );
		mDateButton = (Button) root.findViewById(R.id.button_date_picker);
		mDateButton.setOnClickListener(this);
		mTimeButton = (Button) root.findViewById(R.id.button_time_picker);
		mTimeButton.setOnClickListener(this);

		// Both buttons are cast to LinearLayout params, so they must sit in a LinearLayout; the
		// remaining button loses its weight and takes the full width so it fills the row alone.
		switch (mMode) {
			case MODE_DATE:
				mTimeButton.setVisibility(View.GONE);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mDateButton.getLayoutParams();
				params.weight = 0;
				params.width = LinearLayout.LayoutParams.MATCH_PARENT;
				mDateButton.setLayoutParams(params);
				break;

			case MODE_TIME:
				mDateButton.setVisibility(View.GONE);
				params = (LinearLayout.LayoutParams) mTimeButton.getLayoutParams();
				params.weight = 0;
				params.width = LinearLayout.LayoutParams.MATCH_PARENT;
				mTimeButton.setLayoutParams(params);
				break;

			case MODE_NORMAL:
				break;

		}

		// Runs after both buttons are bound, since it sets the text of each, hidden or not.
		updateState();

		return root;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or non-OK results leave the calendar and listener untouched.
		if (resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
				case REQUEST_DATE:
					// Month is zero-based as in Calendar, so a month extra of 0 means January;
					// hour and minute are kept, and this set overload leaves seconds and
					// milliseconds alone too. E.g. a calendar at 09:15 given day 20 becomes 09:15
					// on day 20.
					mCalendar.set(data.getIntExtra(DatePickerDialogFragment.KEY_YEAR, 0), data.getIntExtra(DatePickerDialogFragment.KEY_MONTH, 0), data.getIntExtra(DatePickerDialogFragment.KEY_DAY, 0),
							mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE));
					updateState();
					mListener.onDateTimeChanged(this, mCalendar.getTimeInMillis());
					break;

				case REQUEST_TIME:
					// Keeps year, month and day and replaces only hour and minute, e.g. hour 18
					// and minute 5 turn 09:15 into 18:05 on the same day.
					mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH),
							data.getIntExtra(TimePickerDialogFragment.KEY_HOUR, 0), data.getIntExtra(TimePickerDialogFragment.KEY_MINUTE, 0));
					updateState();
					mListener.onDateTimeChanged(this, mCalendar.getTimeInMillis());
					break;

			}
		}
	}


	/**
	 * Writes an abbreviated weekday, date and year to the date button and the time in the device's
	 * format to the time button, both from the same instant.
	 */
	private void updateState() {
		final long timeMillis = mCalendar.getTimeInMillis();

		mDateButton.setText(DateUtils.formatDateTime(getActivity(), timeMillis,
			DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH));

		mTimeButton.setText(DateUtils.formatDateTime(getActivity(), timeMillis, DateUtils.FORMAT_SHOW_TIME));
	}


	@Override
	public void onClick(View v) {
		// Each dialog receives the current instant in its arguments, read back by loadCalendar in
		// its onCreate, and gets this fragment as target with the matching request code.
		FragmentManager fragmentManager = getFragmentManager();

		switch (v.getId()) {
			case R.id.button_date_picker:
				DatePickerDialogFragment dateDialog = new DatePickerDialogFragment();
				Bundle args = new Bundle();
				putCalendar(mCalendar, args);
				dateDialog.setArguments(args);
				dateDialog.setTargetFragment(this, REQUEST_DATE);
				dateDialog.show(fragmentManager, "date_picker");
				break;

			case R.id.button_time_picker:
				TimePickerDialogFragment timeDialog = new TimePickerDialogFragment();
				args = new Bundle();
				putCalendar(mCalendar, args);
				timeDialog.setArguments(args);
				timeDialog.setTargetFragment(this, REQUEST_TIME);
				timeDialog.show(fragmentManager, "time_picker");
				break;

		}
	}


	/**
	 * Takes either arguments (on first load) or savedInstanceState (when
	 * recreated) and returns a calendar from it.
	 * @param fragment Fragment to load calendar for
	 * @param savedInstanceState Fragment's recreation bundle
	 * @return calendar for current fragment state
	 */
	protected static Calendar loadCalendar(Fragment fragment, Bundle savedInstanceState) {
		// Saved state takes precedence so a recreated dialog shows what it held, not its first
		// arguments; a bundle without the key yields the current time.
		Bundle bundle = savedInstanceState == null ? fragment.getArguments() : savedInstanceState;
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTimeInMillis(bundle.getLong(KEY_TIME_MILLIS, System.currentTimeMillis()));
		return calendar;
	}

	/**
	 * Stores calendar state in the bundle.
	 * @param calendar Calendar to store
	 * @param bundle Bundle to store calendar in
	 */
	protected static void putCalendar(Calendar calendar, Bundle bundle) {
		bundle.putLong(KEY_TIME_MILLIS, calendar.getTimeInMillis());
	}

	protected int getFragmentLayout() {
		return R.layout.frg_datetime_picker;
	}

	/**
	 * Date dialog: opens on the year, month and day held in its own calendar and reports the pick
	 * to its target fragment.
	 */
	public static class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		public static final String KEY_YEAR = "year";
		public static final String KEY_MONTH = "month";
		public static final String KEY_DAY = "day";
		public static final String KEY_TIME_MILLIS = "time_millis";
		private Calendar mCalendar;

		/**
		 * Builds a dialog whose arguments carry the instant under the same key string that
		 * loadCalendar reads.
		 */
		public static DatePickerDialogFragment newInstance(long mTimeInMillis) {
			Bundle b = new Bundle();
			b.putLong(KEY_TIME_MILLIS, mTimeInMillis);

			DatePickerDialogFragment f = new DatePickerDialogFragment();
			f.setArguments(b);
			return f;
		}

		public DatePickerDialogFragment() {
			super();
		}


		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mCalendar = loadCalendar(this, savedInstanceState);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			putCalendar(mCalendar, outState);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new DatePickerDialog(getActivity(), this, mCalendar.get(Calendar.YEAR),
					mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DATE));
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Fragment target = getTargetFragment();

			if (target != null) {
				// Moves the dialog's own calendar to midnight of the picked day; the explicit
				// millisecond reset is needed because this set overload leaves milliseconds as
				// they were. The outer fragment reads only the year, month and day extras.
				mCalendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
				mCalendar.set(Calendar.MILLISECOND, 0);

				// Calls the target directly instead of going through an activity result, so the
				// target's onActivityResult runs at once with RESULT_OK.
				target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
						new Intent().putExtra(KEY_YEAR, year).putExtra(KEY_DAY, dayOfMonth).putExtra(KEY_MONTH, monthOfYear)
									.putExtra(KEY_TIME_MILLIS, mCalendar.getTimeInMillis()));
			}
		}

	}


	/**
	 * Time dialog: opens on the hour and minute of its calendar in 12- or 24-hour style per the
	 * device setting, and sends only hour and minute back.
	 */
	public static final class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
		public static final String KEY_HOUR = "hour";
		public static final String KEY_MINUTE = "minute";

		private Calendar mCalendar;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mCalendar = loadCalendar(this, savedInstanceState);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			putCalendar(mCalendar, outState);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new TimePickerDialog(getActivity(), this,
					mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Fragment target = getTargetFragment();

			// Nothing is sent when no target is set, and the dialog's own calendar is not updated
			// here.
			if (target != null) {
				target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
						new Intent().putExtra(KEY_HOUR, hourOfDay).putExtra(KEY_MINUTE, minute));
			}
		}

	}

	/**
	 * Implemented by the host activity; called after each accepted pick with the fragment and the
	 * full new instant in milliseconds.
	 */
	public interface OnDateTimeChangeListener {
		void onDateTimeChanged(DateTimePickerFragment fragment, long timeInMillis);
	}
}
