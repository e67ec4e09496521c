package au.com.renrorex.certifiedlocal;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Suppressed because of the constructor that takes arguments. A fragment recreated through the
 * no-argument constructor has main set to null, so the picked date goes to the activity it is
 * attached to.
 */
@SuppressLint("ValidFragment")
public class TimePickerFragment extends DialogFragment
                            implements DatePickerDialog.OnDateSetListener {
	static final String TAG = "TimePickerFragment";
	MainActivity main;
	public TimePickerFragment(){
		
	}
	public TimePickerFragment(MainActivity main){
		this.main = main;
	}
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default values for the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    }
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // DatePicker months start at 0, so 1 is added. For example, day 9 with month 11 gives
        // "9/12/" followed by the year.
        ((MainActivity) getActivity()).setBirth((dayOfMonth + "/" + (month + 1) + "/" + year));
    }
}
