package pelnerel.busstop.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;
import android.widget.TimePicker;

import com.busstop.manage.R;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements
        TimePickerDialog.OnTimeSetListener {

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Use the current time as the default values for the picker
    final Calendar c = Calendar.getInstance();
    int hour = c.get(Calendar.HOUR_OF_DAY);
    int minute = c.get(Calendar.MINUTE);

    // Create a new instance of TimePickerDialog and return it
    return new TimePickerDialog(getActivity(), this, hour, minute,
        DateFormat.is24HourFormat(getActivity()));
  }

  /**
   * Shows the time as 12-hour "hh : mm AM/PM" in the activity's tv_time, if present.
   */
  @Override
  public void onTimeSet(TimePicker view, int hour, int minute) {
    // Do something with the time chosen by the user
	  String am_pm="PM";
	  TextView tv_time = (TextView) getActivity().findViewById(R.id.tv_time);
	  // Hours 13 to 23 drop by 12 and stay PM, so 15:05 shows "03 : 05 PM"; midnight, hour 0,
	  // shows "12 : ... AM".
	  if(hour>12){
		  hour=hour-12;  
	  }else if(hour==12){
		  am_pm="PM";
	  }else{
		  am_pm="AM";  
		  if(hour==0)
			  hour=12;
	  }
	  
	  if (tv_time != null) {
		  // Hours and minutes under 10 get a leading zero.
		  if(hour>=10){
			  if(minute<10)
		  tv_time.setText(hour+" : 0"+minute+" "+am_pm);
			  else
				  tv_time.setText(hour+" : "+minute+" "+am_pm);  
		  }else {  
			  if(minute<10)
		  tv_time.setText("0"+hour+" : 0"+minute+" "+am_pm); 
		  else
			  tv_time.setText("0"+hour+" : "+minute+" "+am_pm);
		  }
		  }
  }
}
