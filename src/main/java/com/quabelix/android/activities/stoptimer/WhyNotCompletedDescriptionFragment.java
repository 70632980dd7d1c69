/*
 * Screen where the user explains why the work was not completed and picks the date work will
 * resume, then returns both to the host activity. The chosen date lives in mSelectedDate, is saved
 * as milliseconds across re-creation, and is shown on the date button by updateUI. A date arrives
 * through onDatePicked, either from the dialog opened in showDatePickerDialog or from a picker
 * fragment whose result comes through onActivityResult. The save menu item checks that both a
 * reason and a date are present before finishing the activity with RESULT_OK and the two extras.
 */
package com.quabelix.android.activities.stoptimer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quabelix.android.R;
import com.quabelix.android.activities.helpers.FsDatePickerDialog;
import com.quabelix.android.fragments.DateTimePickerFragment;
import com.quabelix.android.helpers.FsDate;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class WhyNotCompletedDescriptionFragment extends Fragment implements View.OnClickListener
{
    private EditText mEditTextWyNotCompletedDescription;
    private Button mButtonNewDate;
    /**
     * Request code that ties a picker fragment's result to this fragment in onActivityResult.
     */
    private static final int REQUEST_DATE = 18;

    private static final String STATE_LONG_SELECTED_DATE = "state.long.selectedDate";

    /**
     * Null until the user picks a date; saving is refused while it is null.
     */
    private Calendar mSelectedDate;

    public WhyNotCompletedDescriptionFragment()
    {

    }

    /**
     * The fragment arguments are the launching intent's extras, so every key the activity received
     * is visible to this fragment.
     */
    public static WhyNotCompletedDescriptionFragment newInstance(Intent extras)
    {
        WhyNotCompletedDescriptionFragment fragment = new WhyNotCompletedDescriptionFragment();

        fragment.setArguments(extras.getExtras());

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Restored only when a date was saved, so a fresh screen keeps mSelectedDate null.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_LONG_SELECTED_DATE))
        {
            mSelectedDate = GregorianCalendar.getInstance();
            mSelectedDate.setTimeInMillis(savedInstanceState.getLong(STATE_LONG_SELECTED_DATE));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (mSelectedDate != null)
        {
            outState.putLong(STATE_LONG_SELECTED_DATE, mSelectedDate.getTimeInMillis());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.frg_why_not_completed, container, false);

        mEditTextWyNotCompletedDescription = (EditText) view.findViewById(R.id.frg_edittext_why_not_completed_description);
        mButtonNewDate = (Button) view.findViewById(R.id.frg_button_select_new_date);

        mButtonNewDate.setOnClickListener(this);

        // Puts a date restored in onCreate on the new button, since the views are rebuilt after
        // re-creation.
        updateUI();

        return view;
    }

    private void updateUI()
    {
        // Without a date, the button keeps the text from the layout.
        if(mSelectedDate != null)
        {
            mButtonNewDate.setText(new FsDate(mSelectedDate.getTime()).toUsString());
        }
    }

    @Override
    public void onClick(View v)
    {
        showDatePickerDialog();
    }

    private void showDatePickerLegacyFragment()
    {
        FragmentManager    fm       = getFragmentManager();
        // The picker starts from the chosen date, or from now when none was chosen; its result
        // returns through onActivityResult with REQUEST_DATE.
        DateTimePickerFragment.DatePickerDialogFragment fragment = DateTimePickerFragment.DatePickerDialogFragment.newInstance(mSelectedDate != null ? mSelectedDate.getTimeInMillis() : System.currentTimeMillis());

        fragment.setTargetFragment(this, REQUEST_DATE);
        fragment.show(fm, "select_date");
    }

    public void showDatePickerDialog() {
        FsDatePickerDialog.OnDateSetListener dateSetListener = new FsDatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(FsDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                // The year, month and day go straight into GregorianCalendar, which reads the
                // month as zero-based and sets the time to midnight local time. The stored millis
                // therefore mark the start of the picked day.
                Date date = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
                onDatePicked(date.getTime());
            }
        };

        Calendar date;
        if(mSelectedDate == null) {
            date = Calendar.getInstance();
        } else {
            date = mSelectedDate;
        }

        FsDatePickerDialog dialog = new FsDatePickerDialog(getActivity(), dateSetListener, date);
        dialog.setTitle(getResources().getString(R.string.pick_date));

        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_DATE)
        {
            // If the extra is absent the value is 0, which would be taken as time 0.
            long timeMillis = data.getLongExtra("time_millis", 0);
            onDatePicked(timeMillis);
        }
    }

    private void onDatePicked(long timeMillis)
    {
        // An existing Calendar is updated in place, otherwise a new one is made, so after this
        // call mSelectedDate is never null.
        if(mSelectedDate != null)
        {
            mSelectedDate.setTimeInMillis(timeMillis);
        }
        else
        {
            mSelectedDate = GregorianCalendar.getInstance();
            mSelectedDate.setTimeInMillis(timeMillis);
        }

        updateUI();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        menuInflater.inflate(R.menu.stop_timer, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // Finishes without setting a result, so the caller receives the default
                // RESULT_CANCELED.
                getActivity().finish();
                return true;
            }
            case R.id.mi_frg_save_changes:
            {
                String message = mEditTextWyNotCompletedDescription.getText().toString();

                // TextUtils.isEmpty rejects only empty text; a reason made of spaces passes.
                if (!TextUtils.isEmpty(message))
                {
                    mEditTextWyNotCompletedDescription.setError(null);

                    // Both extras are set together, so a caller that gets RESULT_OK from here
                    // always finds EXTRA_LONG_NEW_JOB_DATE.
                    if(mSelectedDate != null)
                    {
                        getActivity().setResult(Activity.RESULT_OK, new Intent()
                                .putExtra(WorkOrderTimerStopActivity.EXTRA_STRING_WHY_NOT_COMPLETED, message)
                                .putExtra(WorkOrderTimerStopActivity.EXTRA_LONG_NEW_JOB_DATE, mSelectedDate.getTimeInMillis()));
                        getActivity().finish();
                    }
                    else
                    {
                        // Hides the keyboard before the toast that asks for a resume date; the
                        // screen stays open.
                        InputMethodManager imm = ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE));
                        imm.hideSoftInputFromWindow(mEditTextWyNotCompletedDescription.getWindowToken(), 0);
                        Toast.makeText(getActivity(), getResources().getString(R.string.select_when_you_will_resume_work), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    // Shows the error on the text field and stays on the screen.
                    mEditTextWyNotCompletedDescription.setError(getResources().getString(R.string.why_stopped_timer));
                }

                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }
}
