/*
 * Arms the daily alarm that fires AutoReciever and lets the user pick its time. showTimePicker
 * seeds a 12-hour TimePickerDialog from the saved hour, minute and AM/PM, stores the chosen time
 * in 12-hour form and calls scheduleAlarm; AutoReciever calls scheduleAlarm again with the saved
 * values to arm the next day. One instance keeps the context from the first getInstance call and
 * the default shared preferences.
 */
package pelnerel.busstop.autoservice;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TimePicker;
import android.widget.Toast;

import com.busstop.manage.R;

import java.util.Calendar;

import pelnerel.busstop.utilities.Util;

public class UpdateScheduler {
    private static UpdateScheduler instance;
    private Context context;
    private AlarmManager alarmManager;
    private SharedPreferences preferences;
    public static String ACTION_START_UPDATE = "ACTION_START_APP_UPDATE";
    public static String ACTION_UPDATE_COMPLETED = "ACTION_APP_UPDATE_COMPLETED";


    /**
     * Only the context of the first call is stored; contexts passed later are ignored.
     */
    public static UpdateScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateScheduler();
            instance.context = context;
            instance.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return instance;
    }

    /**
     * True for the large and xlarge size classes; showTimePicker then shows the longer note.
     */
    public boolean isLargeScreen(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        if (xlarge || large)
            return true;
        else
            return false;
    }

    /**
     * Expects hour as Calendar.HOUR, 0 to 11, and amPm as Calendar.AM or Calendar.PM.
     */
    public void scheduleAlarm(int hour, int minute, int amPm) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar alarmcal = Calendar.getInstance();
        Calendar currentCalendar = Calendar.getInstance();

        // Calendar.HOUR is the 12-hour field, 0 to 11, and AM_PM picks the half of the day.
        // Example: hour 11, minute 55, Calendar.PM gives 23:55 today.
        alarmcal.set(Calendar.HOUR, hour); // At the hour you wanna fire
        alarmcal.set(Calendar.MINUTE, minute); // Particular minute
        alarmcal.set(Calendar.SECOND, 0);
        alarmcal.set(Calendar.AM_PM, amPm);

        // Moves a time already past today to tomorrow. Example: at 23:58 a target of 23:55 becomes
        // 23:55 the next day.
        while (currentCalendar.after(alarmcal)) {
            alarmcal.add(Calendar.DATE, 1);
        }

        try {
            Log.e("Scheduled-->", "" + alarmcal.getTimeInMillis());
            Intent intent = new Intent(context, AutoReciever.class);
            intent.setAction("pelnerel.busstop.autoservice.AutoReciever");

            // Same request code, component and action each time, so the previous PendingIntent is
            // replaced and cancel clears any alarm set with it, leaving one armed alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 17017, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            alarmManager.cancel(pendingIntent);

            // From M the alarm fires exactly even in Doze; from KitKat set became inexact, so
            // setExact is used; earlier set is already exact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmcal.getTimeInMillis(), pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmcal.getTimeInMillis(), pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmcal.getTimeInMillis(), pendingIntent);
            }
        } catch (Exception e) {
            // On any exception the error is reported and no alarm is set.
            Util.POST_EXCEPTION(e);
        }
    }

    public void showTimePicker(final Activity activity, final StatusCallback callback) {
        Calendar c = Calendar.getInstance();
        // Seeds the dialog with the saved time, default 11:55 PM; the dialog reads it back as
        // HOUR_OF_DAY.
        c.set(Calendar.HOUR, preferences.getInt("KEY_HOUR", 11));
        c.set(Calendar.MINUTE, preferences.getInt("KEY_MINUTE", 55));
        c.set(Calendar.SECOND, 0);
        if (preferences.getString("KEY_AM_PM", "PM").equals("PM")) {
            c.set(Calendar.AM_PM, Calendar.PM);
        } else {
            c.set(Calendar.AM_PM, Calendar.AM);
        }

        final TimePickerDialog dialog = new TimePickerDialog(activity, R.style.DialogTheme, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                // The dialog gives 0 to 23. Example: 23 gives PM and hour 11, 12 gives PM and hour
                // 0, 0 gives AM and hour 0.
                boolean isPM = selectedHour > 11;
                String am_pm;

                if (isPM)
                    am_pm = "PM";
                else
                    am_pm = "AM";

                if (selectedHour > 11)
                    selectedHour -= 12;

                preferences.edit().putInt("KEY_HOUR", selectedHour).apply();
                preferences.edit().putInt("KEY_MINUTE", selectedMinute).apply();
                preferences.edit().putString("KEY_AM_PM", am_pm).apply();

                // Hour is unpadded, minute padded. Example: 23:05 gives "11:05PM", noon gives
                // "0:00PM".
                String status = selectedHour + ":" + (selectedMinute > 9 ? selectedMinute : ("0" + selectedMinute)) + am_pm;
                callback.onStatus(status);

                // Passes the converted 0 to 11 hour, which matches the Calendar.HOUR field
                // scheduleAlarm sets.
                scheduleAlarm(selectedHour, selectedMinute, (isPM ? Calendar.PM : Calendar.AM));
            }
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Reopens the dialog only when no AM/PM value has ever been saved, that is, before
                // any time has been chosen.
                if (preferences.getString("KEY_AM_PM", "").length() == 0) {
                    dialog.show();
                    Toast.makeText(activity, "please select time.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.setTitle(activity.getString(R.string.automaticallyUpdateTime));
        if (isLargeScreen(activity))
            dialog.setMessage(activity.getString(R.string.noteTime));
        else
            dialog.setMessage(activity.getString(R.string.smallerNote));

        // Back key and outside taps do not close the dialog, so it ends through its own buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Receives the formatted time, such as "11:05PM", after the user picks one.
     */
    public interface StatusCallback {
        void onStatus(String status);
    }

}
