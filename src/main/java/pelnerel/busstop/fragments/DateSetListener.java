/*
 * Takes the date picked in the dialog, writes it into the tapped field as text, and saves it
 * through the owning builder using the question context kept by the DateClickListener that opened
 * the dialog.
 */
package pelnerel.busstop.fragments;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

class DateSetListener implements DatePickerDialog.OnDateSetListener {

    final Calendar myCalendar;
    final TextView editText;
    final DateClickListener parent;

    DateSetListener(DateClickListener dateClickListener, Calendar myCalendar, TextView editText) {
        parent = dateClickListener;
        this.myCalendar = myCalendar;
        this.editText = editText;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {

        String myFormat = "dd-MMM-yyyy";
        // Locale.US keeps the three-letter month name in English whatever the device language; the
        // pattern gives a two-digit day, that month name and a four-digit year, joined by hyphens.
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        myCalendar.set(Calendar.YEAR, year);
        myCalendar.set(Calendar.MONTH, monthOfYear);
        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        editText.setText(sdf.format(myCalendar.getTime()));
        // The field text is set first because saveDateAnswer reads the answer back from the field,
        // not from the Calendar.
        parent.owner.saveDateAnswer(parent.context, parent.options, parent.formQuestions, parent.questionIndex, parent.dateOptions, editText);
    }
}
